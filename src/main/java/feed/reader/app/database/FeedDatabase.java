/*
 * Keeps the app's feeds, categories, articles and video items in one local SQLite database,
 * reached through a single shared helper object. Every query goes through getDatabase, which opens
 * one writable handle, keeps it in a static field, and reopens it after close() has released it.
 * Incoming articles and videos go through insertEntry and insertVideo: they look for an existing
 * row by key and either overwrite its content columns or insert a new row. Read state is held in
 * the unread, recent_read and bookmark integer columns of entries, and two views total unread per
 * feed and per category. Most methods are synchronized on the instance and catch exceptions, log
 * them, and return 0, false or null instead.
 */
package feed.reader.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import timber.log.Timber;
import feed.reader.app.model.Article;
import feed.reader.app.model.Category;
import feed.reader.app.model.Feed;
import feed.reader.app.model.SqlConstants;
import feed.reader.app.model.VideoItem;
import feed.reader.app.model.YouTubeType;
import feed.reader.app.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

public class FeedDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "MyFeedReader.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade. onUpgrade ends by running
     * onCreate, which drops and rebuilds every table, so all stored feeds, entries and videos are
     * lost.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Handle shared by every caller through getDatabase. It is static, so it belongs to the class
     * rather than the instance, and only close() clears it back to null.
     */
    private static SQLiteDatabase database;
    /**
     * Created on first use inside the synchronized getInstance, so two threads cannot create two
     * helpers.
     */
    private static FeedDatabase instance;

    /**
     * Private, so the only way to get an instance is getInstance. A null CursorFactory selects the
     * default cursor.
     */
    private FeedDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    /**
     * The singleton stores the application context instead of the caller's. Only the first call's
     * context is used, and later arguments are ignored.
     */
    public static synchronized FeedDatabase getInstance(Context context) {

        if(instance == null){
            instance = new FeedDatabase(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Counts rows with the same feed_id and url, so an equal url stored under a different feed
     * does not count. Any exception is logged and reported as false, and insertEntry then moves on
     * to the title and date check.
     */
    private synchronized boolean isEntryUrlExists(Article item) {

        try{
            SQLiteDatabase db = getDatabase();
            String selection = "feed_id = ? AND "
                    + "url = ?";
            String[] selectionArgs = { String.valueOf(item.getFeedId()), item.getUrl() };
            return DatabaseUtils.queryNumEntries(db, "entries",
                    selection, selectionArgs) > 0;
        }catch (Exception e){
            Timber.e("isEntryUrlExists() error= %s", e.getMessage());
        }
        return false;
    }

    /**
     * Overwrites the content columns of rows matching feed_id and url. unread, recent_read and
     * bookmark are not in the values, so a refresh keeps the user's read and bookmark state. An
     * empty title is replaced just as in insertEntry: the platform untitled string with angle
     * brackets removed, or the literal "untitled" if looking up the resource throws.
     */
    private synchronized void updateEntryList(Context context, Article article) {

        try {
            // check title is empty
            String entryTitle = article.getTitle();
            if(TextUtils.isEmpty(entryTitle)) {
                try{
                    entryTitle = context.getString(android.R.string.untitled).replaceAll("<", "").replaceAll(">", "");
                }catch (Exception e){
                    entryTitle = "untitled";
                }
            }

            ContentValues values = new ContentValues();
            values.put("feed_id", article.getFeedId());
            values.put("_cat_id", article.getCategoryId());
            values.put("title", entryTitle);
            values.put("author", article.getAuthor());
            values.put("date", article.getDate());
            values.put("date_millis", article.getDateMillis());
            values.put("url", article.getUrl());
            values.put("image_url", article.getImageUrl());
            values.put("content", article.getContent());
            values.put("excerpt", article.getExcerpt());

            // Zero matched rows is not an error here; update simply returns 0, and that value is
            // discarded.
            getDatabase().update("entries", values, "feed_id = ? AND url = ?", new String[]{String.valueOf(article.getFeedId()), article.getUrl()});

        } catch (Exception e) {
            Timber.e("updateEntryList() error= %s", e.getMessage());
        }
    }

    /**
     * Video counterpart of updateEntryList. It rewrites every stored column of rows keyed by
     * type_id and videoId, and leaves _id unchanged.
     */
    private synchronized void updateVideo(VideoItem video) {

        try {
            ContentValues values = new ContentValues();
            values.put("type_id", video.getTypeId());
            values.put("videoId", video.getVideoId());
            values.put("title", video.getTitle());
            values.put("channel_title", video.getChannelTitle());
            values.put("date", video.getDate());
            values.put("date_millis", video.getDateMillis());
            values.put("duration", video.getDuration());
            values.put("views", video.getViews());
            values.put("thumb", video.getThumbnailUrl());

            getDatabase().update("youtube_video", values, "type_id = ? AND videoId = ?", new String[]{String.valueOf(video.getTypeId()), video.getVideoId()});

        } catch (Exception e) {
            Timber.e("updateVideo() error= %s", e.getMessage());
        }
    }

    /**
     * Second duplicate test used by insertEntry. It matches an entry in the same feed with the
     * same title and date_millis, even when the url differs. It compares the article's raw title,
     * before any untitled substitution. date_millis is bound as text; the LONG column has numeric
     * affinity, so the text is compared as a number.
     */
    private synchronized boolean isEntryTitleDateExists(Article item) {

        try{
            SQLiteDatabase db = getDatabase();
            String selection = "feed_id = ? AND "
                    + "title = ? AND "
                    + "date_millis = ?";
            String[] selectionArgs = { String.valueOf(item.getFeedId()), item.getTitle(), String.valueOf(item.getDateMillis()) };

            return DatabaseUtils.queryNumEntries(db, "entries", selection, selectionArgs) > 0;
        }catch (Exception e){
            Timber.e("isEntryTitleDateExists() error= %s", e.getMessage());
        }
        return false;
    }
    
    /**
     * Existence test for videos, keyed by list type and video id. The same videoId under another
     * type_id counts as a separate row.
     */
    private synchronized boolean isVideoExists(VideoItem item) {
        try{
            SQLiteDatabase db = getDatabase();
            String selection = "type_id = ? AND "
                    + "videoId = ?";
            String[] selectionArgs = {String.valueOf(item.getTypeId()), item.getVideoId()};
            return DatabaseUtils.queryNumEntries(db, "youtube_video", selection, selectionArgs) > 0;

        }catch (Exception e){
            Timber.e("isVideoExists() error= %s", e.getMessage());
        }
        return false;
    }

    /**
     * Deletes by primary key, one statement per call. deleteExcessEntries calls it once for each
     * row it removes.
     */
    private synchronized void deleteEntry(int entryId) {

        try{
            getDatabase().delete("entries", "_id = ?", new String[]{String.valueOf(entryId)});

        }catch (Exception e){
            Timber.e("deleteEntry() error= %s", e.getMessage());
        }
    }

    /**
     * Loads only _id, so every other Article field keeps its default value. Returns null rather
     * than an empty list when the query fails, and callers must treat the two cases differently.
     */
    private synchronized List<Article> getAllEntries() {

        List<Article> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            List<String> conditions = new ArrayList<>();

            // Order By
            conditions.add("date_millis DESC, _id");

            // Sorts newest first by date_millis, with ties broken by ascending _id. For example,
            // rows (id 5, 2000), (id 3, 1000) and (id 4, 1000) come back in the order 5, 3, 4.
            cursor = getDatabase().query("entries",
                    new String[]{"_id"}, null, null, null, null, TextUtils.join(" ", conditions));
            if(cursor.moveToFirst()){
                do{
                    Article entry = new Article();

                    entry.setId(cursor.getInt(0));
                    list.add(entry);

                }while(cursor.moveToNext());
            }

        }catch (Exception e){
            Timber.e("getAllEntries() error= %s", e.getMessage());
            list = null;
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }

        return list;
    }

    /*
        Id 1 = Unread Items, Id 2 = Bookmark Items
    */
    public synchronized int getUnreadEntryCount(long feedId, boolean isCat) {

        int count = 0;
        Cursor cursor = null;
        try{
            String whereClause = null;
            String[] whereArgs = null;

            // For a category request, id 1 leaves whereClause null, so every entry is summed. Id 2
            // limits the sum to bookmarked rows. Any other id is treated as a category id and
            // resolved through the feeds in that category. A non-category request filters by a
            // single feed_id.
            if(isCat){
                if(1L == feedId || 2L == feedId){
                    if(2L == feedId){
                        // Bookmark Items
                        whereClause = "bookmark = 1";
                    }
                }else{
                    whereClause = "feed_id IN (SELECT _id FROM feed WHERE category_id = ?)";
                    whereArgs = new String[]{String.valueOf(feedId)};
                }
                cursor = getDatabase().query("entries", new String[]{"SUM(unread)"}, whereClause, whereArgs, null, null, null);
            }else{
                whereClause = "feed_id = ?";
                whereArgs = new String[]{String.valueOf(feedId)};
                cursor = getDatabase().query("entries", new String[]{"SUM(unread)"}, whereClause, whereArgs, null, null, null);
            }
            // unread holds 0 or 1, so SUM gives the number of unread rows; for example, 2 unread
            // out of 3 entries gives 2. With no matching rows SQL returns NULL for SUM. Any
            // exception leaves count at 0.
            cursor.moveToFirst();
            count = (cursor.getInt(0));
        }catch (Exception e){
            Timber.e("getUnreadEntryCount() error= %s", e.getMessage());
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Returns the number of rows changed, or 0 on error. Id 1 with isCat runs the update with a
     * null where clause and touches every entry. This method clears recent_read, while
     * markAboveEntriesRead sets it.
     */
    public synchronized int markEntriesRead(long id, boolean isCat) {
        String whereClause = null;
        String[] whereArgs = null;

        ContentValues values = new ContentValues();
        try {
            if(isCat){
                values.put("unread", false);
                values.put("recent_read", false);

                if(1L == id || 2L == id){
                    if(2L == id){
                        // Bookmark Items
                        whereClause = "bookmark = 1";
                    }

                }else{
                    whereClause = "feed_id IN (SELECT _id FROM feed WHERE category_id = ?)";
                    whereArgs = new String[]{String.valueOf(id)};
                }
                return getDatabase().update("entries", values, whereClause, whereArgs);

            }else{
                values.put("unread", false);
                values.put("recent_read", false);
                
                whereClause = "feed_id = ?";
                whereArgs = new String[]{String.valueOf(id)};
                return getDatabase().update("entries", values, whereClause, whereArgs);
            }
        } catch (Exception e) {
            Timber.e("markEntriesRead() error= %s", e.getMessage());
        }
        return 0;
    }

    /**
     * Marks unread entries on one side of the anchor entry's date as read. With oldest-first
     * sorting the sign is "<". For an anchor whose date_millis is 1000, unread rows at 900 and 950
     * are marked, but the row at 1000 is not, because the comparison is strict. Newest-first
     * sorting flips the sign to ">". Marked rows get recent_read = 1. Returns the number of rows
     * changed.
     */
    public synchronized int markAboveEntriesRead(Context context, int entryId, long id, boolean isCat) {
        String whereClause;
        String[] whereArgs;

        ContentValues values = new ContentValues();
        String sign = PreferenceUtils.isOldestFirst(context) ? "<" : ">";
        try {
            if(isCat){
                values.put("unread", false);
                values.put("recent_read", true);

                if(1L == id || 2L == id){
                    // For category ids 1 and 2 no feed filter is added, so unread entries from
                    // every feed are affected; id 2 limits them to bookmarked rows, as
                    // markEntriesRead does. If entryId matches no row, the subquery gives NULL
                    // and no row is updated.
                    whereClause = "date_millis" + sign + " (SELECT date_millis FROM entries WHERE _id = ?)" + " AND unread = 1"
                            + (2L == id ? " AND bookmark = 1" : "");
                    return getDatabase().update("entries", values, whereClause, new String[]{String.valueOf(entryId)});
                }else{
                    whereClause = "date_millis" + sign + " (SELECT date_millis FROM entries WHERE _id = ?)" + " AND unread = 1" +  " AND feed_id IN (SELECT _id FROM feed WHERE category_id = ?)";
                    whereArgs = new String[]{String.valueOf(entryId), String.valueOf(id)};
                    return getDatabase().update("entries", values, whereClause, whereArgs);
                }
            }else{
                values.put("unread", false);
                values.put("recent_read", true);

                // Argument order must follow the placeholders: entryId fills the subquery first,
                // then the feed id.
                whereClause = "date_millis" + sign + " (SELECT date_millis FROM entries WHERE _id = ?)" + " AND unread = 1" +  " AND feed_id = ?";
                whereArgs = new String[]{String.valueOf(entryId), String.valueOf(id)};
                return getDatabase().update("entries", values, whereClause, whereArgs);
            }
        } catch (Exception e) {
            Timber.e("markAboveEntriesRead() error= %s", e.getMessage());
        }
        return 0;
    }

    /**
     * Matches by url alone, so every row with that url in any feed changes together. Boolean
     * values are stored as 1 or 0, which is what the "bookmark = 1" filters elsewhere expect.
     */
    public synchronized int updateEntryBookmarkByUrl(String entryUrl, boolean saveState) {

        try{
            ContentValues values = new ContentValues();
            values.put("bookmark", saveState);

            return getDatabase().update("entries", values, "url = ?", new String[]{entryUrl});

        }catch (Exception e){
            Timber.e("updateEntryBookmarkByUrl() error= %s", e.getMessage());
        }
        return 0;
    }

    /**
     * Sets both flags on every row sharing the url, across all feeds. Returns the row count, or 0
     * if the update throws.
     */
    public synchronized int updateEntryUnreadByUrl(String url, boolean unread, boolean recentRead){

        try{
            ContentValues values = new ContentValues();
            values.put("unread", unread);
            values.put("recent_read", recentRead);
            return getDatabase().update("entries", values, "url = ?", new String[]{url});

        }catch (Exception e){
            Timber.e("updateEntryUnreadByUrl() error= %s", e.getMessage());
        }
        return 0;
    }

    /**
     * The leading "1" is always true, so rows are filtered by category_id alone. Results are
     * sorted by title, ignoring case. There is no try here, so errors reach the caller, and the
     * caller must close the returned Cursor.
     */
    public synchronized Cursor getUnreadFeedsByCategory(int id) {

        return getDatabase().query("unread_feeds", null, "1 AND category_id = ?", new String[]{String.valueOf(id)}, null, null, "LOWER(title)");
    }

    /**
     * Column positions 0 to 7 follow the projection array. After the constructor, the setters
     * assign the id and reassign the same columns. Returns null when no row has that id or when
     * the query fails.
     */
    public synchronized Feed getFeed(long id) {

        Cursor cursor = null;
        try{
            cursor = getDatabase().query("feed", new String[]{"_id", "category_id", "title", "url", "site_url", "auto_update", "has_icon", "show_thumbnails"},
                    "_id = ? ", new String[]{String.valueOf(id)}, null, null, null, null);
            if(cursor.moveToNext()){
                Feed f = new Feed(cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getInt(5) == 1,
                        cursor.getInt(6) == 1, cursor.getInt(7) == 1);
                f.setId(cursor.getInt(0));
                f.setCategoryId(cursor.getInt(1));
                f.setTitle(cursor.getString(2));
                f.setUrl(cursor.getString(3));
                f.setSiteUrl(cursor.getString(4));
                f.setAutoUpdate(cursor.getInt(5) == 1);
                f.setHasIcon(cursor.getInt(6) == 1);
                f.setShowThumbnails(cursor.getInt(7) == 1);

                return f;
            }

        }catch (Exception e){
            Timber.e("getFeed() error= %s", e.getMessage());
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return null;
    }
    
    /**
     * Reopens through getWritableDatabase when the cached handle is missing or has been closed. On
     * the first open this can trigger onCreate or onUpgrade.
     */
    public synchronized SQLiteDatabase getDatabase(){
        if(database == null || !database.isOpen()){
            database = getWritableDatabase();
        }
        return database;
    }

    /**
     * COUNT(DISTINCT url) counts a url once even if it is stored under several feeds. For example,
     * one article unread in two feeds adds 1, not 2. Rows with a NULL url are not counted. Returns
     * 0 on error.
     */
    public synchronized int getAllUnreadEntriesCount(boolean bookmark) {

        Cursor cursor = null;
        try{
            if(bookmark){
                cursor = getDatabase().query("entries", new String[]{"COUNT(DISTINCT url)"}, "unread = 1 AND bookmark = 1", new String[]{}, null, null, null);
            }else{
                cursor = getDatabase().query("entries", new String[]{"COUNT(DISTINCT url)"}, "unread = 1", new String[]{}, null, null, null);
            }
            cursor.moveToFirst();

            return cursor.getInt(0);

        }catch (Exception e){
            Timber.e("getAllUnreadEntriesCount() error= %s", e.getMessage());
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Runs the caller's SQL as it is given. The result must have id, title and autoUpdate in
     * columns 0, 1 and 2. Returns null on error.
     */
    public List<Category> getCategoriesByQuery(String query) {

        List<Category> list = new ArrayList<>();
        Cursor cursor = null;
        try {

            cursor = getDatabase().rawQuery(query, null);
            if(cursor.moveToFirst()){
                do{
                    Category element = new Category();

                    element.setId(cursor.getInt(0));
                    element.setTitle(cursor.getString(1));
                    element.setAutoUpdate(cursor.getInt(2) == 1);

                    list.add(element);

                }while(cursor.moveToNext());
            }

        } catch (Exception e) {
            Timber.e("getCategories() error= %s", e.getMessage());
            list = null;
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Builds insert values with the same title fallback as updateEntryList. The values map is used
     * only when no duplicate is found, because updateEntryList builds its own.
     */
    public synchronized void insertEntry(Context context, Article article) {
        try {

            // check title is empty
            String entryTitle = article.getTitle();
            if(TextUtils.isEmpty(entryTitle)) {
                try{
                    entryTitle = context.getString(android.R.string.untitled).replaceAll("<", "").replaceAll(">", "");
                }catch (Exception e){
                    entryTitle = "untitled";
                }
            }

            final ContentValues values = new ContentValues();
            values.put("feed_id", article.getFeedId());
            values.put("_cat_id", article.getCategoryId());
            values.put("title", entryTitle);
            values.put("author", article.getAuthor());
            values.put("date", article.getDate());
            values.put("date_millis", article.getDateMillis());
            values.put("url", article.getUrl());
            values.put("image_url", article.getImageUrl());
            values.put("content", article.getContent());
            values.put("excerpt", article.getExcerpt());

            // The url check runs first and short-circuits the title and date query. A row found by
            // either test goes to an update instead of a new insert, which keeps the existing
            // unread and bookmark flags. insertOrThrow reports a failed insert as an exception,
            // and the outer catch logs it.
            if(isEntryUrlExists(article) || isEntryTitleDateExists(article)){
                updateEntryList(context, article);
            }else{
                getDatabase().insertOrThrow("entries", null, values);
            }

        }catch (Exception e){
            Timber.e("insertEntry() error= %s", e.getMessage());
        }
    }

    /**
     * Inserts a new row or refreshes the existing one with the same type_id and videoId. If the
     * existence check throws, it reports false, so the code attempts an insert.
     */
    public synchronized void insertVideo(VideoItem video) {
        try {
            final ContentValues values = new ContentValues();
            values.put("type_id", video.getTypeId());
            values.put("videoId", video.getVideoId());
            values.put("title", video.getTitle());
            values.put("channel_title", video.getChannelTitle());
            values.put("date", video.getDate());
            values.put("date_millis", video.getDateMillis());
            values.put("duration", video.getDuration());
            values.put("views", video.getViews());
            values.put("thumb", video.getThumbnailUrl());

            if(!isVideoExists(video)){
                getDatabase().insertOrThrow("youtube_video", null, values);
            }else{
                updateVideo(video);
            }

        }catch (Exception e){
            Timber.e("insertVideo() error= %s", e.getMessage());
        }
    }

    /**
     * Example of the order: rows with _id 1, 2 and 3 sort first, in that order. Every other id
     * gets rank 3 and is sorted by title among its peers. Id 4 gets rank 100000 and always comes
     * last.
     */
    public synchronized Cursor getUnreadCategoriesCursor() {

        // Fixed positions for categories 1 to 4, the rest ordered by title
        String colOrder = "CASE _id WHEN 1 THEN 0 WHEN 2 THEN 1 WHEN 3 THEN 2 WHEN " + String.valueOf(4) + " THEN 100000 ELSE 3 END, title";
        // Every category is listed. The caller must close the returned Cursor.
        return getDatabase().query("unread_categories", null, null, null, null, null, colOrder);
    }

    /**
     * Loads only the listed columns, so author, date, content and excerpt are left unset. Returns
     * null when the id is absent or the query fails.
     */
    public synchronized Article getEntryById(int id) {

        Cursor cursor = null;
        try{

            cursor = getDatabase().query("entries", new String[]{"_id",
                    "feed_id", "_cat_id", "title",
                    "url", "image_url", "unread",
                    "bookmark"}, "_id = ?",
                    new String[]{String.valueOf(id)}, null, null, null, null);

            if(cursor.moveToNext()){
                Article model = new Article(cursor.getInt(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4),
                        cursor.getString(5), cursor.getInt(6) == 1, cursor.getInt(7) == 1);
                model.setId(cursor.getInt(0));
                model.setFeedId(cursor.getInt(1));
                model.setCategoryId(cursor.getInt(2));
                model.setTitle(cursor.getString(3));
                model.setUrl(cursor.getString(4));
                model.setImageUrl(cursor.getString(5));
                model.setUnread(cursor.getInt(6) == 1);
                model.setBookmark(cursor.getInt(7) == 1);

                return model;
            }

        }catch (Exception e){
            Timber.e("getEntry(entryId) error= %s", e.getMessage());
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Several feeds can hold the same url, and with no ORDER BY the row returned is simply the
     * first one the query yields.
     */
    public synchronized Article getEntryByUrl(String url) {

        Cursor cursor = null;
        try{

            cursor = getDatabase().query("entries", new String[]{"_id",
                    "feed_id", "_cat_id", "title",
                    "url", "image_url", "unread",
                    "bookmark"}, "url = ?", new String[]{url}, null, null, null, null);

            if(cursor.moveToNext()){
                Article model = new Article(cursor.getInt(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4),
                        cursor.getString(5), cursor.getInt(6) == 1, cursor.getInt(7) == 1);
                model.setId(cursor.getInt(0));
                model.setFeedId(cursor.getInt(1));
                model.setCategoryId(cursor.getInt(2));
                model.setTitle(cursor.getString(3));
                model.setUrl(cursor.getString(4));
                model.setImageUrl(cursor.getString(5));
                model.setUnread(cursor.getInt(6) == 1);
                model.setBookmark(cursor.getInt(7) == 1);

                return model;
            }

        }catch (Exception e){
            Timber.e("getEntry(entryUrl) error= %s", e.getMessage());
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns an empty list when the category has no feeds, and null when the query fails.
     */
    public synchronized List<Feed> getAllFeedsByCategory(long categoryId) {

        List<Feed> list = new ArrayList<>();
        Cursor cursor = null;
        try{

            cursor = getDatabase().query("feed", new String[]{"_id",
                    "category_id", "title", "url",
                    "site_url", "auto_update", "has_icon",
                    "show_thumbnails"}, "category_id = ?",
                    new String[]{String.valueOf(categoryId)}, null, null, null, null);

            if(cursor.moveToFirst()){
                do{
                    Feed feed = new Feed();
                    feed.setId(cursor.getInt(0));
                    feed.setCategoryId(cursor.getInt(1));
                    feed.setTitle(cursor.getString(2));
                    feed.setUrl(cursor.getString(3));
                    feed.setSiteUrl(cursor.getString(4));
                    feed.setAutoUpdate(cursor.getInt(5) == 1);
                    feed.setHasIcon(cursor.getInt(6) == 1);
                    feed.setShowThumbnails(cursor.getInt(7) == 1);

                    list.add(feed);

                }while(cursor.moveToNext());
            }
        }catch (Exception e){
            Timber.e("getAllFeedsByCategory() error= %s", e.getMessage());
            list = null;
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return list;
    }

    // Delete Excess Entries
    public synchronized void deleteExcessEntries(Context context) {

        // Runs before the try block, so a preference value that is not a number throws
        // NumberFormatException out to the caller.
        int maxEntries = Integer.parseInt(PreferenceUtils.getMaxEntries(context));

        try{
            List<Article> entryList = getAllEntries();

            if(entryList != null && (!entryList.isEmpty()) && entryList.size() > maxEntries){
                // Entries are kept at indexes 0 to maxEntries - 1, which are the newest first. For
                // example, with a maximum of 100 and 130 entries, indexes 100 to 129 are deleted,
                // which removes the 30 oldest.
                int diff = (maxEntries - 1);
                for(int i=0; i<entryList.size(); i++){

                    if(i > diff){
                        int entryId = entryList.get(i).getId();
                        deleteEntry(entryId);
                    }
                }
            }
        }catch (Exception e){
            Timber.e("deleteExcessEntries() error= %s", e.getMessage());
        }
    }
    
    /**
     * Removes every video in one list type and returns how many rows were deleted.
     */
    public synchronized int deleteYoutubeTypeVideos(int typeId) {

        try{
            return getDatabase().delete("youtube_video", "type_id = ?", new String[] {String.valueOf(typeId)});

        }catch (Exception e){
            Timber.e("deleteYoutubeTypeVideos() error= %s", e.getMessage());
        }
        return 0;
    }

    /**
     * Unlike getAllCategories, this method also reads isExpanded. Returns null if no row matches.
     */
    public synchronized Category getCategory(long id) {

        Cursor cursor = null;
        try{
            cursor = getDatabase().query("category", new String[]{"_id",
                            "title", "autoUpdate",
                            "isExpanded"},
                    "_id = ? ", new String[]{String.valueOf(id)}, null, null, null, null);
            if(cursor.moveToNext()){
                Category element = new Category(cursor.getString(1), cursor.getInt(2) == 1,
                        cursor.getInt(3) == 1);

                element.setId(cursor.getInt(0));
                element.setTitle(cursor.getString(1));
                element.setAutoUpdate(cursor.getInt(2) == 1);
                element.setExpanded(cursor.getInt(3) == 1);

                return element;
            }

        }catch (Exception e){
            Timber.e("getCategory() error= %s", e.getMessage());
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Same column mapping as getAllFeedsByCategory, but with no filter and no ordering.
     */
    public synchronized List<Feed> getAllFeeds() {

        List<Feed> list = new ArrayList<>();
        Cursor cursor = null;
        try{
            cursor = getDatabase().query("feed", new String[]{"_id",
                    "category_id", "title", "url",
                    "site_url", "auto_update", "has_icon",
                    "show_thumbnails"}, null, null, null, null, null, null);

            if(cursor.moveToFirst()){
                do{
                    Feed element = new Feed();

                    element.setId(cursor.getInt(0));
                    element.setCategoryId(cursor.getInt(1));
                    element.setTitle(cursor.getString(2));
                    element.setUrl(cursor.getString(3));
                    element.setSiteUrl(cursor.getString(4));
                    element.setAutoUpdate(cursor.getInt(5) == 1);
                    element.setHasIcon(cursor.getInt(6) == 1);
                    element.setShowThumbnails(cursor.getInt(7) == 1);

                    list.add(element);

                }while(cursor.moveToNext());
            }
        }catch (Exception e){
            Timber.e("getAllFeeds() error= %s", e.getMessage());
            list = null;
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return list;
    }

    /**
     * The caller's SQL must return the id, unique id, title, channel flag and order in columns 0
     * to 4. isNotify is not read here.
     */
    public synchronized List<YouTubeType> getYouTubeTypesByQuery(String query) {

        List<YouTubeType> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(query, null);
            if(cursor.moveToFirst()){
                do{
                    YouTubeType model = new YouTubeType();

                    model.setId(cursor.getInt(0));
                    model.setUniqueId(cursor.getString(1));
                    model.setTitle(cursor.getString(2));
                    model.setChannel(cursor.getInt(3) == 1);
                    model.setOrder(cursor.getInt(4));

                    list.add(model);

                }while(cursor.moveToNext());
            }

        }catch (Exception e){
            Timber.e("getYouTubeTypes() error= %s", e.getMessage());
            list = null;
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return list;
    }

    @Override
    public synchronized void close() {
        // Closes the helper's own handle first, then the cached static handle if it is still open,
        // and clears it so the next getDatabase call reopens.
        super.close();
        if (database != null && database.isOpen()) {
            database.close();
            database = null;
        }
    }

    /**
     * Column positions follow the projection: 3 is isChannel, 4 is isNotify and 5 is _order.
     * Returns null if the id is not found.
     */
    public synchronized YouTubeType getYouTubeType(long id) {
    	
        Cursor cursor = null;
        try{

            cursor = getDatabase().query("youtube_type", new String[]{"_id",
                            "uniqueId", "title",
                            "isChannel", "isNotify",
                            "_order"},
                    "_id = ? ", new String[]{String.valueOf(id)}, null, null, null, null);

            if(cursor.moveToNext()){
                YouTubeType youTubeType = new YouTubeType(cursor.getString(1),
                        cursor.getString(2), cursor.getInt(3) == 1,
                        cursor.getInt(4) == 1, cursor.getInt(5));

                youTubeType.setId(cursor.getInt(0));
                youTubeType.setUniqueId(cursor.getString(1));
                youTubeType.setTitle(cursor.getString(2));
                youTubeType.setChannel(cursor.getInt(3) == 1);
                youTubeType.setNotify(cursor.getInt(4) == 1);
                youTubeType.setOrder(cursor.getInt(5));

                return youTubeType;
            }

        }catch (Exception e){
            Timber.e("getYouTubeType() error= %s", e.getMessage());
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return null;
    }

    public synchronized List<Category> getAllCategories() {
        List<Category> list = new ArrayList<>();
        Cursor cursor = null;
        try {

            // SELECT * depends on the table's column order from onCreate: _id, title, autoUpdate,
            // isExpanded. Only the first three are read.
            cursor = getDatabase().rawQuery("SELECT * FROM category", null);
            if(cursor.moveToFirst()){
                do{
                    Category element = new Category();

                    element.setId(cursor.getInt(0));
                    element.setTitle(cursor.getString(1));
                    element.setAutoUpdate(cursor.getInt(2) == 1);

                    list.add(element);

                }while(cursor.moveToNext());
            }

        } catch (Exception e) {
            Timber.e("getAllCategories() error= %s", e.getMessage());
            list = null;
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }

        return list;
    }

    // Clears the recent_read flag on all entries
    public synchronized void updateAllRecentRead() {

        try{
            ContentValues values = new ContentValues();
            values.put("recent_read", false);

            // The text argument "1" meets an INTEGER-affinity column, so SQLite compares it as the
            // number 1. Rows already at 0 are not rewritten.
            getDatabase().update("entries", values, "recent_read = ?", new String[]{String.valueOf(1)});

        }catch (Exception e){
            Timber.e("updateAllRecentRead() error= %s", e.getMessage());
        }
    }

    /**
     * Views are dropped before the tables they read from, so it is safe to rerun this from
     * onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // drop tables if exist
        sqLiteDatabase.execSQL("DROP VIEW IF EXISTS unread_feeds;");
        sqLiteDatabase.execSQL("DROP VIEW IF EXISTS unread_categories;");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS category;");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS feed;");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS entries;");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS youtube_video;");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS youtube_type;");

        // create tables
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS category(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL, autoUpdate INTEGER DEFAULT 0, isExpanded INTEGER DEFAULT 0)");
        // The feed table's definition lives in SqlConstants. The views below read its category_id,
        // title, site_url, icon_url and has_icon columns.
        sqLiteDatabase.execSQL(SqlConstants.CREATE_FEED_TABLE);
        // New rows start with unread 1, recent_read 0 and bookmark 0. There is no unique
        // constraint, so duplicate detection rests entirely on insertEntry's two checks.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS entries (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, feed_id INTEGER NOT NULL,_cat_id INTEGER,title TEXT,author TEXT,date TEXT,date_millis LONG,url TEXT,image_url TEXT,content TEXT,excerpt TEXT,unread INTEGER DEFAULT 1,recent_read INTEGER DEFAULT 0,bookmark INTEGER DEFAULT 0)");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS youtube_video (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, type_id INTEGER NOT NULL,videoId TEXT,title TEXT,channel_title TEXT,date TEXT,date_millis LONG,duration TEXT,views TEXT,thumb TEXT)");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS youtube_type (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, uniqueId TEXT NOT NULL,title TEXT NOT NULL,isChannel INTEGER NOT NULL,isNotify INTEGER DEFAULT 0,_order INTEGER NOT NULL DEFAULT -1)");

        // The LEFT JOIN keeps feeds that have no entries; their unread SUM is NULL rather than 0.
        sqLiteDatabase.execSQL("CREATE VIEW unread_feeds AS SELECT feed._id AS _id, "
                + "category_id, feed.title AS title, "
                + "site_url, " +
                "icon_url, has_icon, SUM("
                + "entries.unread) AS unread" +
                " FROM feed LEFT JOIN entries ON (entries.feed_id = feed._id)" +
                " GROUP BY feed._id, feed.title;");

        // Totals unread per category across all of its feeds. A category with no feeds or no
        // entries still appears, with a NULL total.
        sqLiteDatabase.execSQL("CREATE VIEW unread_categories AS SELECT category._id AS _id, "
                + "category.title AS title, category.isExpanded AS isExpanded, "
                + "SUM(entries.unread) AS unread FROM category LEFT JOIN feed ON (feed.category_id = category._id)" +
                " LEFT JOIN entries ON (entries.feed_id = feed._id) GROUP BY category._id, category.title;");

    }

    /**
     * From version 1 the code first drops objects not used by the current schema, and errors there
     * are only printed. Every upgrade path then calls onCreate, which drops and rebuilds all
     * current tables and views.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldV, int newV) {	
    	if(oldV == 1){
    		try{
    			sqLiteDatabase.execSQL("DROP VIEW IF EXISTS cats_unread;");
                sqLiteDatabase.execSQL("DROP VIEW IF EXISTS feeds_unread;");
        		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS categories;");
        		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS articles;");
        		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS countries;");
        		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS suggestions;");
    		}catch (Exception e){
    			e.printStackTrace();
    		}            
    	}
        onCreate(sqLiteDatabase);
    }
}
