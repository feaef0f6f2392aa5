/*
 * Asks the subclass for more rows when the last visible row comes within five of the end. loading
 * blocks further calls until the adapter's count grows or shrinks. previousTotalItemCount
 * remembers the count seen on the last scroll so that change can be detected.
 */
package feed.reader.app.listeners;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore once each time the last rows come into view, until the list grows again.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;

    private final GridLayoutManager layoutManager;
    private int page = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = false;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
        }
        // A shorter list, for example after a reset, also clears loading so loading can start
        // again; page keeps counting up.
        if (totalItemCount < previousTotalItemCount) {
            loading = false;
        }
        previousTotalItemCount = totalItemCount;

        // Example: with 50 rows and row 45 last visible, 45 + 5 >= 50, so onLoadMore(1, 50) runs
        // and loading turns true. Further scrolling at 50 rows does nothing. Once the count
        // reaches 100, the next call comes at row 95 with page 2. totalItemCount > 0 keeps an
        // empty list from asking for more.
        if (!loading && totalItemCount > 0
                && lastVisibleItemPosition + VISIBLE_THRESHOLD >= totalItemCount) {
            page++;
            loading = true;
            onLoadMore(page, totalItemCount);
        }
    }

    public abstract void onLoadMore(int page, int totalItemCount);
}
