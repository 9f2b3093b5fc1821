package android.support.v7.f;

import android.support.v7.widget.RecyclerView;

/**
 * Forwards each call unchanged to the wrapped object's matching notify method, so positions and
 * counts must already be in its coordinates.
 */
public final class a implements d {
    private final RecyclerView.a a;

    public a(RecyclerView.a adapter) {
        this.a = adapter;
    }

    @Override // android.support.v7.f.d
    public void a(int position, int count) {
        this.a.notifyItemRangeInserted(position, count);
    }

    @Override // android.support.v7.f.d
    public void b(int position, int count) {
        this.a.notifyItemRangeRemoved(position, count);
    }

    @Override // android.support.v7.f.d
    public void c(int fromPosition, int toPosition) {
        this.a.notifyItemMoved(fromPosition, toPosition);
    }

    @Override // android.support.v7.f.d
    public void a(int position, int count, Object payload) {
        this.a.notifyItemRangeChanged(position, count, payload);
    }
}
