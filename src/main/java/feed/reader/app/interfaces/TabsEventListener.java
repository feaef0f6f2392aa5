/*
 * Callback with the position of the chosen tab and whether it was already selected.
 */
package feed.reader.app.interfaces;

public interface TabsEventListener {

    void onTabSelected(int position, boolean reselected);
}
