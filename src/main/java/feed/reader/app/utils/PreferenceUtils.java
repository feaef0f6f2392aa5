/*
 * Wraps the default SharedPreferences with one getter and setter per setting, each getter
 * supplying the value used when the key is unset. Setters write with apply, so a new value can be
 * read at once while the disk write finishes in the background. A few methods carry events rather
 * than settings: touch stores a fresh value under a key so that registered listeners react.
 * Per-item settings append the id to a key prefix, and clearUpdatedFlags finds them again by that
 * prefix.
 */
package feed.reader.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's preferences. The keys of the settings screen (res/xml/preferences.xml) are the ones
 * read here; the screens watch these keys through registerListener.
 */
public class PreferenceUtils {

    /**
     * Every accessor goes through this, so all keys live in the app's default preferences file,
     * the same file the settings screen writes.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The preferences keep listeners only weakly, so a caller must hold its own reference or the
     * listener can stop being called.
     */
    public static void registerListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs(context).registerOnSharedPreferenceChangeListener(listener);
    }

    public static void removeKey(Context context, String key) {
        // After a removal, the getters fall back to their defaults.
        prefs(context).edit().remove(key).apply();
    }

    /**
     * Writes a new value under the key, so that every listener watching it runs.
     */
    private static void touch(Context context, String key) {
        // nanoTime differs from call to call, so each write stores a value unlike the previous one
        // and counts as a change.
        prefs(context).edit().putLong(key, System.nanoTime()).apply();
    }

    /**
     * The entry lists reload on this key.
     */
    public static void notifyGlobalRefresh(Context context) {
        // The stored number means nothing; only the change is watched.
        touch(context, "global_refresh");
    }

    public static void onEntriesMarkedRead(Context context) {
        // Marking entries read reuses the global refresh key, so the lists reload.
        notifyGlobalRefresh(context);
    }

    public static void onYouTubeTypeDeleted(Context context) {
        // Uses its own key rather than global_refresh, so only its own watchers react.
        touch(context, "youtube_type_deleted");
    }

    /**
     * The entry lists scroll to the top on this key.
     */
    public static void onToolbarClicked(Context context) {
        touch(context, "toolbar_clicked");
    }

    public static boolean needsDatabaseInit(Context context) {
        // Defaults to true: a fresh install reports that the database needs its initial setup
        // until false is written.
        return prefs(context).getBoolean("needs_database_init", true);
    }

    public static void setNeedsDatabaseInit(Context context, boolean needsInit) {
        prefs(context).edit().putBoolean("needs_database_init", needsInit).apply();
    }

    public static String getDetailFontSize(Context context) {
        return prefs(context).getString("entry_detail_font_size", "1");
    }

    public static void setDetailFontSize(Context context, String fontSize) {
        prefs(context).edit().putString("entry_detail_font_size", fontSize).apply();
    }

    /**
     * "unread" or "all_entries".
     */
    public static String getEntryFilter(Context context) {
        return prefs(context).getString("view_mode", "all_entries");
    }

    public static void setEntryFilter(Context context, String filter) {
        // Expects "unread" or "all_entries"; any other string is stored as given.
        prefs(context).edit().putString("view_mode", filter).apply();
    }

    public static boolean isOldestFirst(Context context) {
        return prefs(context).getBoolean("oldest_first", false);
    }

    public static void setOldestFirst(Context context, boolean oldestFirst) {
        prefs(context).edit().putBoolean("oldest_first", oldestFirst).apply();
    }

    public static boolean isCompactLayout(Context context) {
        return prefs(context).getBoolean("compact_layout", false);
    }

    public static void setCompactLayout(Context context, boolean compact) {
        prefs(context).edit().putBoolean("compact_layout", compact).apply();
    }

    public static int getEntryListLimit(Context context) {
        return prefs(context).getInt("entry_list_limit", 50);
    }

    public static void setEntryListLimit(Context context, int limit) {
        prefs(context).edit().putInt("entry_list_limit", limit).apply();
    }

    public static String getMaxEntries(Context context) {
        // Stored as a string, unlike the int list limit; the default is "500".
        return prefs(context).getString("max_entries", "500");
    }

    public static String getHeaderBannerData(Context context) {
        return prefs(context).getString("header_banner_data", "");
    }

    public static void setHeaderBannerData(Context context, String json) {
        prefs(context).edit().putString("header_banner_data", json).apply();
    }

    public static int getPageThreshold(Context context) {
        return prefs(context).getInt("page_threshold", 10);
    }

    public static void setPageThreshold(Context context, int threshold) {
        prefs(context).edit().putInt("page_threshold", threshold).apply();
    }

    /**
     * An index into pref_youtube_player_modes_entries: "0" the YouTube app, "1" the browser.
     */
    public static String getPlayerMode(Context context) {
        // Stored as a string, so it is compared as "0" rather than as a number.
        return prefs(context).getString("player_mode", "0");
    }

    public static void setPlayerMode(Context context, String mode) {
        prefs(context).edit().putString("player_mode", mode).apply();
    }

    /**
     * The entry of the source that was shown last; 0 means none.
     */
    public static int getSavedEntryId(Context context, long sourceId) {
        // One key per source: source 7 reads saved_entry_id_7.
        return prefs(context).getInt("saved_entry_id_" + sourceId, 0);
    }

    public static void setSavedEntryId(Context context, long sourceId, int entryId) {
        // An id of 0 reads the same as no saved entry.
        prefs(context).edit().putInt("saved_entry_id_" + sourceId, entryId).apply();
    }

    public static boolean isAutoRefreshEnabled(Context context) {
        return prefs(context).getBoolean("auto_refresh", true);
    }

    public static boolean isCategoryUpdated(Context context, long categoryId) {
        // Keys look like category_updated_4; an unset key reads as not updated.
        return prefs(context).getBoolean("category_updated_" + categoryId, false);
    }

    public static void setCategoryUpdated(Context context, long categoryId, boolean updated) {
        prefs(context).edit().putBoolean("category_updated_" + categoryId, updated).apply();
    }

    public static boolean isFeedUpdated(Context context, long feedId) {
        return prefs(context).getBoolean("feed_updated_" + feedId, false);
    }

    public static void setFeedUpdated(Context context, long feedId, boolean updated) {
        // One key per feed, for example feed_updated_12.
        prefs(context).edit().putBoolean("feed_updated_" + feedId, updated).apply();
    }

    /**
     * Forgets which categories and feeds were refreshed, so that each start refreshes them again.
     */
    public static void clearUpdatedFlags(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // Gathers every matching key on one editor and removes them in a single apply, so
        // category_updated_4 and feed_updated_12 go while all other keys stay.
        for (String key : prefs(context).getAll().keySet()) {
            if (key.startsWith("category_updated_") || key.startsWith("feed_updated_")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    public static boolean isForceRefresh(Context context) {
        return prefs(context).getBoolean("force_refresh", false);
    }

    public static void setForceRefresh(Context context, boolean forceRefresh) {
        prefs(context).edit().putBoolean("force_refresh", forceRefresh).apply();
    }

    public static boolean isSyncInProgress(Context context) {
        return prefs(context).getBoolean("sync_in_progress", false);
    }

    public static void setSyncInProgress(Context context, boolean inProgress) {
        prefs(context).edit().putBoolean("sync_in_progress", inProgress).apply();
    }

    public static void setLastUnreadEntriesCount(Context context, int count) {
        prefs(context).edit().putInt("last_unread_entries_count", count).apply();
    }

    public static boolean isLegalAccepted(Context context) {
        // LegalDocsFragment's Accept button writes true here.
        return prefs(context).getBoolean("legal_accepted", false);
    }

    public static void setLegalAccepted(Context context, boolean accepted) {
        prefs(context).edit().putBoolean("legal_accepted", accepted).apply();
    }

    public static boolean isYouTubeSetupDone(Context context) {
        return prefs(context).getBoolean("youtube_setup_done", false);
    }

    public static void setYouTubeSetupDone(Context context, boolean done) {
        prefs(context).edit().putBoolean("youtube_setup_done", done).apply();
    }

    public static boolean isShowImagesEnabled(Context context) {
        return prefs(context).getBoolean("show_images", true);
    }

    public static boolean isThumbnailCropEnabled(Context context) {
        return prefs(context).getBoolean("thumbnail_crop", true);
    }

    public static boolean isVolumeKeyNavigationEnabled(Context context) {
        return prefs(context).getBoolean("volume_keys", false);
    }

    public static boolean isDarkTheme(Context context) {
        return prefs(context).getBoolean("dark_theme", false);
    }

    /**
     * True once the videos of the YouTube type were fetched; FeedRepository removes the key with
     * the type.
     */
    public static boolean isVideoTypeRefreshed(Context context, int typeId) {
        // One key per type, for example is_video_type_refreshed_3. YoutubeTypeFragment skips its
        // first automatic fetch while this is true.
        return prefs(context).getBoolean("is_video_type_refreshed_" + typeId, false);
    }

    public static void setVideoTypeRefreshed(Context context, int typeId) {
        // Writes only true; the flag reads false again once the key is removed.
        prefs(context).edit().putBoolean("is_video_type_refreshed_" + typeId, true).apply();
    }

    /**
     * The API's token of the next page of the type's videos; "" when there is none.
     */
    public static String getYouTubeNextPageToken(Context context, int typeId) {
        // Type 3 reads youtube_next_page_token3. The "" default is also what is stored when the
        // last fetch found no token, and it ends the endless scrolling.
        return prefs(context).getString("youtube_next_page_token" + typeId, "");
    }

    public static void setYouTubeNextPageToken(Context context, int typeId, String token) {
        prefs(context).edit().putString("youtube_next_page_token" + typeId, token).apply();
    }
}
