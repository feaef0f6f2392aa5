/*
 * Holds every app setting in one static map, seeded with defaults when the class loads and read
 * through typed getters. startRemoteConfiguration fetches a JSON object on a new thread, and
 * applyConfiguration copies over only keys that already exist with a value of the same class, so
 * the map never gains keys and a key's type never changes. That invariant is what lets bool, text
 * and number cast without checks. Reads and the remote update both lock the class, so a getter
 * never sees the map halfway through an update. Until a fetch finishes, or if it fails, callers
 * get the defaults.
 */
package feed.reader.app;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import feed.reader.app.utils.ThemeUtils;
import timber.log.Timber;

/**
 * The app's switches and endpoints. startRemoteConfiguration() replaces the values that the
 * remote configuration JSON names (same keys, same types); anything else keeps its default.
 */
public class AppSettings {

    /**
     * Used only to build the default URLs below; a remote base_url changes getBaseUrl but not
     * these derived strings, which are fixed once the static block runs.
     */
    private static final String BASE_URL = "http://www.example.com/";

    /**
     * Each value's class (String, Boolean or Integer) is fixed by its default, and a remote value
     * must have exactly that class to replace it.
     */
    private static final Map<String, Object> values = new HashMap<>();

    static {
        values.put("app_name", "Feed Reader");
        values.put("all_entries_title", "All items");
        values.put("base_url", BASE_URL);
        values.put("remote_config_url", BASE_URL + "app/config.json");
        values.put("header_banner_url", BASE_URL + "app/banners.json");
        values.put("primary_search_url", BASE_URL + "?json=get_search_results&search=%s");
        values.put("secondary_search_url", BASE_URL + "search/feed.json?q=%s");
        values.put("uses_primary_search_api", false);
        values.put("uses_secondary_search_api", false);
        values.put("youtube_api_url", "https://www.googleapis.com/youtube/v3/");
        values.put("youtube_api_key", "");
        values.put("use_json_parser", true);
        values.put("categories_enabled", true);
        values.put("header_banner_enabled", true);
        values.put("nested_layout", false);
        values.put("show_empty_entry_page", true);
        // Both numbers are stored as Integer, so the remote value must be a plain JSON whole
        // number such as 20; "20" as text or 20.0 (a Double) keeps the current value.
        values.put("entry_list_limit_increment", 50);
        values.put("page_step", 10);
        values.put("ads_enabled", true);
        values.put("facebook_ads_enabled", false);
        values.put("interstitial_enabled", true);
        values.put("facebook_interstitial", false);
        values.put("interstitial_on_back", true);
        values.put("mopub_enabled", true);
        values.put("video_ads_enabled", true);
        values.put("native_ads", true);
        values.put("mopub_native_renderers", true);
        values.put("mopub_native_ad_unit_id", "");
        values.put("native_ad_unit_id", "");
        values.put("banner_ad_unit_id", "");
        values.put("interstitial_ad_unit_id", "");
    }

    /**
     * Returns null only for a key that was never seeded; every getter below uses a seeded key, so
     * the unboxing casts never meet null.
     */
    private static synchronized Object get(String key) {
        return values.get(key);
    }

    private static boolean bool(String key) {
        return (Boolean) get(key);
    }

    private static String text(String key) {
        return (String) get(key);
    }

    private static int number(String key) {
        return (Integer) get(key);
    }

    /**
     * Fetches the remote configuration on a background thread. A failed fetch or a value of
     * another type than the default's leaves the setting as it was.
     */
    public static void startRemoteConfiguration() {
        // Each call starts a new thread that nothing joins, so settings change silently whenever
        // the response arrives.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The URL is read when the thread runs, so a remote_config_url delivered by an
                // earlier fetch is the one used next time.
                JSONObject config = ThemeUtils.fetchJsonObject(getRemoteConfigUrl());
                // On null nothing is applied and the current values stay.
                if (config != null) {
                    applyConfiguration(config);
                }
            }
        }).start();
    }

    /**
     * Works key by key. With {"page_step": 20, "ads_enabled": "no", "colour": 1}, page_step
     * becomes 20, ads_enabled is skipped because a String isn't a Boolean, and colour is skipped
     * because it has no default. JSON null arrives as JSONObject.NULL, whose class never matches,
     * so it can't clear a value.
     */
    private static synchronized void applyConfiguration(JSONObject config) {
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object current = values.get(key);
            Object value = config.opt(key);
            // Comparing exact classes rather than using instanceof keeps each key's type fixed.
            if (current != null && value != null && current.getClass() == value.getClass()) {
                values.put(key, value);
            } else {
                Timber.d("applyConfiguration() skipped key= %s", key);
            }
        }
    }

    public static String getAppName() {
        return text("app_name");
    }

    public static String getAllEntriesTitle() {
        return text("all_entries_title");
    }

    public static String getBaseUrl() {
        return text("base_url");
    }

    public static String getRemoteConfigUrl() {
        return text("remote_config_url");
    }

    public static String getHeaderBannerUrl() {
        return text("header_banner_url");
    }

    public static String getPrimarySearchUrl() {
        return text("primary_search_url");
    }

    public static String getSecondarySearchUrl() {
        return text("secondary_search_url");
    }

    public static boolean usesPrimarySearchApi() {
        return bool("uses_primary_search_api");
    }

    public static boolean usesSecondarySearchApi() {
        return bool("uses_secondary_search_api");
    }

    public static String getYouTubeApiUrl() {
        return text("youtube_api_url");
    }

    public static String getYouTubeApiKey() {
        return text("youtube_api_key");
    }

    /**
     * True reads JSON documents as feeds with an "items" array, false as site posts ("posts").
     */
    public static boolean isUseJsonParser() {
        return bool("use_json_parser");
    }

    public static boolean isCategoriesEnabled() {
        return bool("categories_enabled");
    }

    public static boolean isHeaderBannerEnabled() {
        return bool("header_banner_enabled");
    }

    public static boolean useNestedLayout() {
        return bool("nested_layout");
    }

    public static boolean showEmptyEntryPage() {
        return bool("show_empty_entry_page");
    }

    public static int getEntryListLimitIncrement() {
        return number("entry_list_limit_increment");
    }

    public static int getPageStep() {
        return number("page_step");
    }

    public static boolean isAdsEnabled() {
        return bool("ads_enabled");
    }

    public static boolean isFacebookAdsEnabled() {
        return bool("facebook_ads_enabled");
    }

    public static boolean isInterstitialEnabled() {
        return bool("interstitial_enabled");
    }

    public static boolean useFacebookInterstitial() {
        return bool("facebook_interstitial");
    }

    public static boolean showInterstitialOnBack() {
        return bool("interstitial_on_back");
    }

    /**
     * Native ads in the entry list.
     */
    public static boolean isMoPubEnabled() {
        return bool("mopub_enabled");
    }

    public static boolean isVideoAdsEnabled() {
        return bool("video_ads_enabled");
    }

    /**
     * Native ad pages in the entry detail pager.
     */
    public static boolean showNativeAds() {
        return bool("native_ads");
    }

    public static boolean useMoPubNativeRenderers() {
        return bool("mopub_native_renderers");
    }

    public static String getMoPubNativeAdUnitId() {
        return text("mopub_native_ad_unit_id");
    }

    public static String getNativeAdUnitId() {
        return text("native_ad_unit_id");
    }

    public static String getBannerAdUnitId() {
        return text("banner_ad_unit_id");
    }

    public static String getInterstitialAdUnitId() {
        return text("interstitial_ad_unit_id");
    }
}
