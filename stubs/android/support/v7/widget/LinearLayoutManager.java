/*
 * Stand-in for the support library's android.support.v7.widget.LinearLayoutManager, which no
 * registry serves: only the members this app calls.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/**
 * Lays the rows of a RecyclerView out one under another.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    /** Scrolls the list so the row at the position is at its top. */
    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            // Row goes to the top; the support class only brings it into view.
            recyclerView.list.setSelection(position);
        }
    }

    /** The position of the first row shown whole, or RecyclerView.NO_POSITION when none is. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            for (int i = 0; i < recyclerView.list.getChildCount(); i++) {
                View row = recyclerView.list.getChildAt(i);
                if (row.getTop() >= 0 && row.getBottom() <= recyclerView.list.getHeight()) {
                    return recyclerView.list.getFirstVisiblePosition() + i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
