/*
 * Checks that AdapterListUpdateCallback turns each list-update call into the matching adapter
 * notification with the same positions, count and payload. A bare adapter reporting ten items is
 * watched by an observer that writes each notification as a string, and the strings are compared
 * in call order.
 */
package eu.ralnevia.apps.android.mlb;

import static org.junit.Assert.assertEquals;

import android.support.v7.util.AdapterListUpdateCallback;
import android.support.v7.util.ListUpdateCallback;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListUpdateCallbackTest {

    @Test
    public void forwardsRangesToTheWrappedAdapter() {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // No view holder is built, as the adapter is attached to no RecyclerView.
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 10;
            }
        };
        List<String> calls = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                calls.add("inserted " + start + " " + count);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                calls.add("removed " + start + " " + count);
            }

            @Override
            public void onItemRangeMoved(int from, int to, int count) {
                // The count is left out since a move notification covers a single item.
                calls.add("moved " + from + " " + to);
            }

            @Override
            public void onItemRangeChanged(int start, int count, Object payload) {
                calls.add("changed " + start + " " + count + " " + payload);
            }
        });

        ListUpdateCallback callback = new AdapterListUpdateCallback(adapter);
        callback.onInserted(1, 2);
        callback.onRemoved(3, 4);
        // Forwarded as notifyItemMoved, so the observer records "moved 5 6".
        callback.onMoved(5, 6);
        // The payload must reach the observer unchanged, giving "changed 7 1 note".
        callback.onChanged(7, 1, "note");
        assertEquals(List.of("inserted 1 2", "removed 3 4", "moved 5 6", "changed 7 1 note"), calls);
    }
}
