/*
 * Callbacks for picking an entry by its id, with an overload that also carries a pushState flag,
 * and for long-pressing an entry.
 */
package feed.reader.app.listeners;

public interface EntryClickListener {

    void onEntrySelected(int entryId);

    void onEntrySelected(int entryId, boolean pushState);

    /**
     * The entry whose row was long-pressed, before its context menu is built.
     */
    void onEntryContextMenu(int entryId);
}
