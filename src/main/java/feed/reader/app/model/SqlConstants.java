/*
 * Holds SQL statements as string constants.
 */
package feed.reader.app.model;

/**
 * IF NOT EXISTS makes running the statement on an existing database a no-op. Booleans are INTEGER
 * 0 or 1, and AUTOINCREMENT keeps _id from reusing deleted values.
 */
public class SqlConstants {

    /**
     * New feeds update automatically and show thumbnails unless their row says otherwise.
     */
    public static final String CREATE_FEED_TABLE = "CREATE TABLE IF NOT EXISTS feed (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
            + "category_id INTEGER, title TEXT, url TEXT, site_url TEXT, icon_url TEXT, auto_update INTEGER DEFAULT 1, "
            + "has_icon INTEGER DEFAULT 0, show_thumbnails INTEGER DEFAULT 1)";
}
