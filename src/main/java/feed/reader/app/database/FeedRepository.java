/*
 * Static helpers over the app's SQLite database, reached through FeedDatabase, for drawer
 * categories, feeds, YouTube types and videos, and the read and bookmark state of entries.
 * initializeDatabase runs only while a preference flag asks for it. It inserts the three drawer
 * categories and clears the flag only if all three inserts succeed, then loads the default feeds
 * and YouTube types for the current locale from a bundled JSON asset. Insert helpers check for an
 * existing row first and fall back to an update, so rerunning the defaults upserts by url or
 * uniqueId. Several public operations run on a new background thread and report through
 * PreferenceUtils, and errors are caught, logged through Timber and turned into fallback values.
 */
package feed.reader.app.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.djchokamusic.app.R;

import timber.log.Timber;

import feed.reader.app.model.Article;
import feed.reader.app.model.VideoItem;
import feed.reader.app.model.YouTubeType;
import feed.reader.app.utils.PreferenceUtils;
import feed.reader.app.utils.ThemeUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state of its own; every method is static and gets the database from FeedDatabase,
 * either passed in or fetched with getInstance(context).
 */
public class FeedRepository {

    /**
     * Returns the row ID of the newly created category; returns -1 if the row was not created.
     */
    private static long insertCategory(String category_title, FeedDatabase dao) {
        // insertOrThrow raises on a constraint or SQL failure instead of returning quietly, so the
        // catch logs the message and execution falls through to the -1 return; isExpanded always
        // starts false.
        try {
            ContentValues values = new ContentValues();
            values.put("title", category_title);
            values.put("isExpanded", false);
            return dao.getDatabase().insertOrThrow("category", null, values);
        } catch (Exception e) {
            Timber.e("insertCategory() error= %s", e.getMessage());
        }
        return -1;
    }

    /**
     * The DESC order and the limit of "1" make this return at most the single row with the highest
     * _id. An empty table gives an empty list, while a query error gives null, which
     * truncateYoutubeVideoTable handles separately from empty.
     */
    private static synchronized List<VideoItem> getOneVideo(FeedDatabase dao) {
        List<VideoItem> videoList = new ArrayList<>();
        Cursor c = null;
        try {
            c = dao.getDatabase().query("youtube_video",
                    new String[]{"_id"},
                    null,
                    null,
                    null,
                    null,
                    "_id DESC",
                    "1");
            // Written as a loop, but the query limit means it runs at most once.
            if (c.moveToFirst()) {
                do {
                    VideoItem videoItem = new VideoItem();
                    videoItem.setId(c.getInt(0));
                    videoList.add(videoItem);
                } while (c.moveToNext());
            }
            return videoList;
        } catch (Exception e) {
            Timber.e("getOneVideo() error= %s", e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    private static synchronized boolean isFeedExists(FeedDatabase dao, String url) {
        try {
            // The url is bound as a selection argument and counted with queryNumEntries; a failed
            // count returns false, so insertFeed then attempts a plain insert.
            return DatabaseUtils.queryNumEntries(dao.getDatabase(), "feed", "url = ?", new String[]{url}) > 0;
        } catch (Exception e) {
            Timber.e("isFeedExists() error= %s", e.getMessage());
            return false;
        }
    }

    private static synchronized boolean isYoutubeTypeExists(FeedDatabase dao, YouTubeType youTube) {
        try {
            // Matches on uniqueId, the external id, not on the local _id that deleteYoutubeType
            // uses.
            return DatabaseUtils.queryNumEntries(dao.getDatabase(), "youtube_type", "uniqueId = ?",
                    new String[]{String.valueOf(youTube.getUniqueId())}) > 0;
        } catch (Exception e) {
            Timber.e("isYoutubeTypeExists() error= %s", e.getMessage());
            return false;
        }
    }

    /**
     * Overwrites title and isChannel on every row whose uniqueId matches; nothing changes when no
     * row matches, and the affected-row count is discarded.
     */
    public static synchronized void updateYouTubeType(FeedDatabase dao, YouTubeType youTube) {
        try {
            ContentValues val = new ContentValues();
            val.put("uniqueId", youTube.getUniqueId());
            val.put("title", youTube.getTitle());
            val.put("isChannel", youTube.isChannel());
            String whereClause = "uniqueId = ?";
            String[] whereArgs = new String[]{youTube.getUniqueId()};
            dao.getDatabase().update("youtube_type", val, whereClause, whereArgs);
        } catch (Exception e) {
            Timber.e("updateYouTubeType() error= %s", e.getMessage());
        }
    }

    /**
     * Keys the update on url, so the url value itself never changes; category_id is not in the
     * values, so an existing feed keeps its category.
     */
    private static synchronized void updateFeed(SQLiteDatabase db, String title, String feedUrl, String siteUrl) {
        try {
            ContentValues val = new ContentValues();
            val.put("title", title);
            val.put("url", feedUrl);
            val.put("site_url", siteUrl);
            String whereClause = "url = ?";
            String[] whereArgs = new String[]{feedUrl};
            db.update("feed", val, whereClause, whereArgs);
        } catch (Exception e) {
            Timber.e("updateFeed() error= %s", e.getMessage());
        }
    }

    /**
     * Upsert by uniqueId. The existence check and the insert both run under the class lock, and
     * any error from insertOrThrow is only logged.
     */
    public static synchronized void insertYouTubeType(FeedDatabase dao, YouTubeType youTube) {
        try {
            ContentValues values = new ContentValues();
            values.put("uniqueId", youTube.getUniqueId());
            values.put("title", youTube.getTitle());
            values.put("isChannel", youTube.isChannel());
            if (!isYoutubeTypeExists(dao, youTube)) {
                dao.getDatabase().insertOrThrow("youtube_type", null, values);
            } else {
                updateYouTubeType(dao, youTube);
            }
        } catch (Exception e) {
            Timber.e("insertYouTubeType() error= %s", e.getMessage());
        }
    }

    /**
     * When the url already exists, only title and site_url are refreshed through updateFeed, and
     * the passed category_id is ignored.
     */
    private static synchronized void insertFeed(FeedDatabase dao, int category_id, String title, String feedUrl, String siteUrl) {
        try {
            ContentValues values = new ContentValues();
            values.put("category_id", category_id);
            values.put("title", title);
            values.put("url", feedUrl);
            values.put("site_url", siteUrl);
            if (!isFeedExists(dao, feedUrl)) {
                dao.getDatabase().insertOrThrow("feed", null, values);
            } else {
                updateFeed(dao.getDatabase(), title, feedUrl, siteUrl);
            }
        } catch (Exception e) {
            Timber.e("insertFeed() error= %s", e.getMessage());
        }
    }

    /**
     * Does nothing once the flag is cleared. On any exception setupDatabase is retried once with a
     * fresh getInstance, the retry's own failure is swallowed, and only the first error is logged,
     * after the retry.
     */
    public static void initializeDatabase(final Context context) {
        if (!PreferenceUtils.needsDatabaseInit(context)) {
            return;
        }
        try {
            setupDatabase(context, FeedDatabase.getInstance(context));
        } catch (Exception e) {
            try {
                setupDatabase(context, FeedDatabase.getInstance(context));
            } catch (Exception ignored) {
            }
            Timber.e("initializeDatabase() error= %s", e.getMessage());
        }
    }

    /**
     * The flag is set to the negation of all three succeeding, so a single failed insert keeps it
     * true. For example, if only the bookmarks insert returns -1, the value is !(true && false &&
     * true) = true, and the next initializeDatabase call runs setup again.
     */
    private static void updateDrawerState(Context context, FeedDatabase dao) {
        //Insert the navigation drawer categories: all items, bookmarks and youtube
        boolean allItemsInserted = -1 != FeedRepository.insertCategory(context.getString(R.string.nav_drawer_all_items), dao);

        boolean bookmarksInserted = -1 != FeedRepository.insertCategory(context.getString(R.string.nav_drawer_bookmarks), dao);

        boolean youTubeInserted = -1 != FeedRepository.insertCategory(context.getString(R.string.nav_drawer_youtube), dao);

        PreferenceUtils.setNeedsDatabaseInit(context, !(allItemsInserted && bookmarksInserted && youTubeInserted));
    }

    /**
     * The work runs on a new thread so the caller returns at once; the outer catch only covers
     * creating and starting that thread.
     */
    public static void deleteYouTubeTypeFromDatabase(final Context context, final YouTubeType youTubeType) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        FeedDatabase dao = FeedDatabase.getInstance(context);
                        int count = dao.deleteYoutubeTypeVideos(youTubeType.getId());
                        if (count > 0 || !hasVideos(youTubeType.getId(), dao)) { //delete type only when its videos were deleted or no videos exist for this type
                            int deleted = deleteYoutubeType(youTubeType, dao);
                            // Both per-type preference keys are removed once the delete has been
                            // attempted, even when it removed no row.
                            PreferenceUtils.removeKey(context, "is_video_type_refreshed_" + youTubeType.getId());
                            PreferenceUtils.removeKey(context, "youtube_next_page_token" + youTubeType.getId());
                            if (deleted > 0) {
                                try {
                                    // Waits one second before
                                    // PreferenceUtils.onYouTubeTypeDeleted; an interruption only
                                    // cuts the wait short, and the notification still follows.
                                    Thread.sleep(1000);
                                } catch (Exception ignored) {
                                }
                                PreferenceUtils.onYouTubeTypeDeleted(context);
                            }
                        }
                    } catch (Exception e) {
                        Timber.e("deleteYouTubeTypeFromDatabase() run() error= %s", e.getMessage());
                    }
                }
            }).start();
        } catch (Exception e) {
            Timber.e("deleteYouTubeTypeFromDatabase() error= %s", e.getMessage());
        }
    }

    /**
     * SELECT 1 yields one row per video of the type, and getCount counts them. A query error
     * returns false, which the caller reads as "no videos", so the type row is then deleted.
     */
    private static synchronized boolean hasVideos(int typeId, FeedDatabase dao) {
        Cursor c = null;
        try {
            c = dao.getDatabase().rawQuery("SELECT 1 FROM youtube_video WHERE type_id = ?", new String[]{String.valueOf(typeId)});
            return c.getCount() > 0;
        } catch (Exception e) {
            Timber.e("hasVideos() error= %s", e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    /**
     * Deletes by the local _id, not by uniqueId. It returns the number of rows removed, or 0 when
     * none matched or the delete failed.
     */
    private static synchronized int deleteYoutubeType(YouTubeType youTubeType, FeedDatabase dao) {
        try {
            String whereClause = "_id = ?";
            String[] whereArgs = new String[]{String.valueOf(youTubeType.getId())}; //_id
            return dao.getDatabase().delete("youtube_type", whereClause, whereArgs);
        } catch (Exception e) {
            Timber.e("deleteYoutubeType() error= %s", e.getMessage());
        }
        return 0;
    }

    /**
     * checkBookmarks selects the filter: true takes bookmark = 1 rows, false takes read rows
     * (unread = 0). Only _id and url are filled in on each Article, and null is returned on error.
     */
    private static synchronized List<Article> getReadAndBookmarkedEntriesUrls(FeedDatabase dao, boolean checkBookmarks) {
        List<Article> idUrls = new ArrayList<>();
        Cursor c = null;
        try {
            c = dao.getDatabase().query("entries",
                    new String[]{"_id", "url"},
                    checkBookmarks ? "bookmark = 1" : "unread = 0",
                    null,
                    null,
                    null,
                    null);
            if (c.moveToFirst()) {
                do {
                    Article item = new Article();
                    item.setId(c.getInt(0));
                    item.setUrl(c.getString(1));
                    idUrls.add(item);
                } while (c.moveToNext());
            }
            return idUrls;
        } catch (Exception e) {
            Timber.e("getReadAndBookmarkedEntriesUrls() error= %s", e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * The lock taken by synchronized is released as soon as the thread starts, so the background
     * passes below are not covered by it. Each listed url is passed back to FeedDatabase with the
     * read or bookmarked state, so every entry stored under that url gets the same state.
     */
    public static synchronized void updateReadAndBookmarkedEntries(final Context context) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        FeedDatabase dao = FeedDatabase.getInstance(context);
                        //re-apply the read state to entries(urls) that are marked read
                        List<Article> urls = getReadAndBookmarkedEntriesUrls(dao, false);
                        // A null list means the query failed; that pass is skipped and the
                        // bookmark pass still runs.
                        if (urls != null) {
                            for (Article item : urls) {
                                dao.updateEntryUnreadByUrl(item.getUrl(), false, false);
                            }
                        }
                        //re-apply the bookmark state to entries(urls) that are bookmarked
                        List<Article> bookmarkedUrls = getReadAndBookmarkedEntriesUrls(dao, true);
                        if (bookmarkedUrls != null) {
                            for (Article item : bookmarkedUrls) {
                                dao.updateEntryBookmarkByUrl(item.getUrl(), true);
                            }
                        }
                    } catch (Exception e) {
                        Timber.e("updateReadAndBookmarkedEntries(0) error= %s", e.getMessage());
                    }
                }
            }).start();
        } catch (Exception e) {
            Timber.e("updateReadAndBookmarkedEntries() error= %s", e.getMessage());
        }
    }

    /**
     * Counts unread entries on a background thread and stores the number in preferences; a failure
     * leaves the stored value as it was.
     */
    public static void setLastUnreadEntriesCount(final Context context) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        FeedDatabase dao = FeedDatabase.getInstance(context);
                        int count = dao.getAllUnreadEntriesCount(false);
                        PreferenceUtils.setLastUnreadEntriesCount(context, count);
                    } catch (Exception e) {
                        Timber.e("setLastUnreadEntriesCount(0) error= %s", e.getMessage());
                    }
                }
            }).start();
        } catch (Exception e) {
            Timber.e("setLastUnreadEntriesCount() error= %s", e.getMessage());
        }
    }

    /**
     * Drawer categories are inserted before the defaults, and each step handles its own errors.
     */
    private static void setupDatabase(Context context, FeedDatabase dao) {
        updateDrawerState(context, dao);
        insertDefaults(context, dao);
    }

    /**
     * If the asset cannot be opened or read, json stays null. Building a JSONObject from it then
     * throws into the outer catch below, so no defaults are inserted.
     */
    private static void insertDefaults(Context context, FeedDatabase dao) {
        InputStream input = null;
        String json = null;
        try {
            input = context.getAssets().open("default_feeds.json");
            json = IOUtils.toString(input, "UTF-8");
        } catch (Exception e) {
            Timber.e("insertDefaults() error= %s", e.getMessage());
        } finally {
            try {
                IOUtils.closeQuietly(input);
            } catch (Exception ignored) {
            }
        }
        try {
            JSONArray parent = new JSONObject(json).getJSONArray("defaults");
            // isNull(0) is also true for an empty array, so an empty or null-led "defaults" list
            // ends here with nothing inserted.
            if (parent.isNull(0) || parent.length() <= 0) return;
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < parent.length(); i++) {
                ids.add(parent.getJSONObject(i).getString("id"));
            }
            // Picks the block whose id equals the locale id, and otherwise the first block. For
            // example, ids ["en","fr"] with locale "fr" gives index 1, while locale "de" gives
            // index 0.
            String locale = ThemeUtils.getLocaleId();
            int index = 0;
            if (ids.contains(locale)) {
                index = ids.indexOf(locale);
            }
            JSONObject localeObject = parent.getJSONObject(index);
            JSONArray feedsArray = localeObject.getJSONArray("feeds");
            // A null first element skips the whole feeds list.
            if (!feedsArray.isNull(0) && feedsArray.length() > 0) {
                for (int i = 0; i < feedsArray.length(); i++) {
                    // Each item has its own try, so a malformed entry skips only itself and the
                    // loop continues.
                    try {
                        JSONObject item = feedsArray.getJSONObject(i);
                        String title = item.getString("name");
                        String url = item.getString("url");
                        String web = item.getString("web");
                        // A web value that does not start with "http" is treated as a short path
                        // and prefixed with a fixed base address.
                        if (!web.startsWith("http")) {
                            web = "http://goo.gl/" + web;
                        }
                        // Each default feed gets its own category named after the feed, and the
                        // long row id is narrowed to int for insertFeed.
                        long category_id = FeedRepository.insertCategory(title, dao);
                        FeedRepository.insertFeed(dao, (int) category_id, title, url, web);
                    } catch (Exception e) {
                        Timber.e("feedsArray error= %s", e.getMessage());
                    }
                }
            }
            // getJSONArray throws when the "youtube" key is absent; that lands in the outer catch
            // after the feeds have already been inserted.
            JSONArray youtubeArray = localeObject.getJSONArray("youtube");
            if (!youtubeArray.isNull(0) && youtubeArray.length() > 0) {
                for (int i = 0; i < youtubeArray.length(); i++) {
                    try {
                        JSONObject item = youtubeArray.getJSONObject(i);
                        String id = item.getString("id");
                        String title = item.getString("name");
                        // Ids beginning with "PL" are stored with isChannel false, and every other
                        // id is stored as a channel.
                        boolean isChannel = !id.startsWith("PL");
                        YouTubeType youTubeType = new YouTubeType();
                        youTubeType.setUniqueId(id);
                        youTubeType.setTitle(title);
                        youTubeType.setChannel(isChannel);
                        FeedRepository.insertYouTubeType(dao, youTubeType);
                    } catch (Exception e) {
                        Timber.e("youtubeArray error= %s", e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            Timber.e("insertDefaults(1) error= %s", e.getMessage());
        }
    }

    /**
     * Reads the newest video row. If its _id is above 150000, the table is dropped and recreated
     * empty with the same columns, discarding every stored video.
     */
    public static void truncateYoutubeVideoTable(Context context) {
        try {
            FeedDatabase dao = FeedDatabase.getInstance(context);
            List<VideoItem> list_videos = getOneVideo(dao);
            if (list_videos != null && !list_videos.isEmpty()) {
                for (VideoItem videoItem : list_videos) {
                    // recreate the table once the latest video id grows past the limit
                    if (videoItem.getId() > 150000) {
                        dao.getDatabase().execSQL("DROP TABLE IF EXISTS youtube_video;");
                        dao.getDatabase().execSQL("CREATE TABLE IF NOT EXISTS youtube_video (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, type_id INTEGER NOT NULL,videoId TEXT,title TEXT,channel_title TEXT,date TEXT,date_millis LONG,duration TEXT,views TEXT,thumb TEXT)");
                    }
                }
            } else if (list_videos == null) {
                dao.getDatabase().execSQL("CREATE TABLE IF NOT EXISTS youtube_video (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, type_id INTEGER NOT NULL,videoId TEXT,title TEXT,channel_title TEXT,date TEXT,date_millis LONG,duration TEXT,views TEXT,thumb TEXT)");
            }
        } catch (Exception e) {
            Timber.e("truncateYoutubeVideoTable() error= %s", e.getMessage());
            // After any error, including a failed drop or create, another attempt is made to
            // ensure the table exists; a failure here is ignored.
            try {
                FeedDatabase dao = FeedDatabase.getInstance(context);
                dao.getDatabase().execSQL("CREATE TABLE IF NOT EXISTS youtube_video (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, type_id INTEGER NOT NULL,videoId TEXT,title TEXT,channel_title TEXT,date TEXT,date_millis LONG,duration TEXT,views TEXT,thumb TEXT)");
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Tells the entry lists that stored entries changed, so that they reload.
     */
    public static void notifyDataChanged(Context context) {
        PreferenceUtils.notifyGlobalRefresh(context);
    }

    /**
     * Leaving the entry detail: the list it came from reloads to show the read states.
     */
    public static void handleBackPressed(Activity activity) {
        // RESULT_OK is set before the refresh is signalled, so the calling activity receives it
        // when this one finishes.
        activity.setResult(Activity.RESULT_OK);
        notifyDataChanged(activity);
    }
}
