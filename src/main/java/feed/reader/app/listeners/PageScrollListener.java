/*
 * Reports the current page position together with the number of pages.
 */
package feed.reader.app.listeners;

public interface PageScrollListener {

    void onPositionChanged(int position, int size);
}
