package android.support.v7.f;

import android.support.v7.util.ListUpdateCallback;
import android.support.v7.widget.RecyclerView;

/**
 * Forwards each call unchanged to the wrapped object's matching notify method, so positions and
 * counts must already be in its coordinates.
 */
public final class a implements ListUpdateCallback {
    private final RecyclerView.Adapter a;

    public a(RecyclerView.Adapter adapter) {
        this.a = adapter;
    }

    @Override // android.support.v7.util.ListUpdateCallback
    public void onInserted(int position, int count) {
        this.a.notifyItemRangeInserted(position, count);
    }

    @Override // android.support.v7.util.ListUpdateCallback
    public void onRemoved(int position, int count) {
        this.a.notifyItemRangeRemoved(position, count);
    }

    @Override // android.support.v7.util.ListUpdateCallback
    public void onMoved(int fromPosition, int toPosition) {
        this.a.notifyItemMoved(fromPosition, toPosition);
    }

    @Override // android.support.v7.util.ListUpdateCallback
    public void onChanged(int position, int count, Object payload) {
        this.a.notifyItemRangeChanged(position, count, payload);
    }
}
