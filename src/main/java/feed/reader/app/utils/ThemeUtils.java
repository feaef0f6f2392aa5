/*
 * Gathers the theme, menu, navigation and YouTube helpers the screens use. applyTheme records in
 * appliedThemes which theme each activity was created with. applyOnResume compares that record
 * with the current preference and recreates an activity whose preference changed. For videos,
 * buildVideoListUrl gives a page URL, fetchJsonObject fetches it, and fetchVideos turns its items
 * into VideoItem objects after one batched request for durations and view counts. Links either
 * reach playVideo, which follows the player mode, or open in the browser.
 */
package feed.reader.app.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MenuItem;

import com.djchokamusic.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import feed.reader.app.AppSettings;
import feed.reader.app.model.VideoItem;
import feed.reader.app.util.DateFormatter;
import feed.reader.app.ui.SearchActivity;
import feed.reader.app.ui.SettingsActivity;
import timber.log.Timber;

public class ThemeUtils {

    /**
     * Videos fetched per page of a channel, playlist or search.
     */
    private static final int VIDEOS_PER_PAGE = 10;

    /**
     * Groups 1 to 3 capture hours, minutes and seconds. A day part is matched but not captured,
     * and each part may be absent, so "PT1H" fills only group 1.
     */
    private static final Pattern ISO_DURATION = Pattern.compile("P(?:\\d+D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?");

    private static final Pattern YOUTUBE_VIDEO_URL = Pattern.compile(
            "^https?://(?:www\\.|m\\.)?(?:youtube\\.com/watch\\?(?:.*&)?v=|youtu\\.be/)([A-Za-z0-9_-]+).*");

    /**
     * The theme each live activity was created with: true for dark.
     */
    private static final Map<Activity, Boolean> appliedThemes = new WeakHashMap<>();

    private static int resumedActivities = 0;

    public static boolean isDarkTheme(Context context) {
        return PreferenceUtils.isDarkTheme(context);
    }

    /**
     * Sets the light or dark theme (before super.onCreate). With recreate true the activity is
     * recreated instead when the preference changed since its theme was set.
     */
    public static void applyTheme(Activity activity, boolean recreate) {
        boolean dark = isDarkTheme(activity);
        Boolean applied = appliedThemes.get(activity);
        if (recreate) {
            // applied is unboxed for the comparison, so the null check must come first. An
            // activity never themed here is never recreated.
            if (applied != null && applied != dark) {
                // The new instance that recreate builds has no entry until this method runs for it
                // with recreate false.
                activity.recreate();
            }
            return;
        }
        appliedThemes.put(activity, dark);
        activity.setTheme(dark ? R.style.AppTheme_Dark : R.style.AppTheme_Light);
    }

    public static void applyOnResume(Context context) {
        if (context instanceof Activity) {
            applyTheme((Activity) context, true);
        }
    }

    public static void onActivityResumed() {
        resumedActivities++;
    }

    public static void onActivityPaused() {
        resumedActivities--;
    }

    public static int getPlaceholderImage(Context context) {
        return isDarkTheme(context) ? R.drawable.placeholder_dark : R.drawable.placeholder_light;
    }

    /**
     * The colour resource of the refresh spinner (foreground) or of its circle (background).
     */
    public static int getSwipeRefreshColor(Context context, boolean foreground) {
        if (foreground) {
            return isDarkTheme(context) ? R.color.dark_accent : R.color.light_accent;
        }
        // The light theme's circle is plain white.
        return isDarkTheme(context) ? R.color.dark_primary : android.R.color.white;
    }

    /**
     * Menu icons sit on the coloured toolbar: they are tinted white.
     */
    public static void tintMenuItem(Context context, MenuItem item) {
        tint(item, ContextCompat.getColor(context, android.R.color.white));
    }

    /**
     * Marks a menu item whose option is on with the accent colour.
     */
    public static void applyMenuItemTheme(Context context, MenuItem item) {
        tint(item, ContextCompat.getColor(context, isDarkTheme(context) ? R.color.dark_accent : R.color.light_accent));
    }

    private static void tint(MenuItem item, int color) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            // mutate gives this icon its own state, so the tint does not spread to other drawables
            // loaded from the same resource. wrap lets DrawableCompat tint it on older releases.
            icon = DrawableCompat.wrap(icon.mutate());
            DrawableCompat.setTint(icon, color);
            item.setIcon(icon);
        }
    }

    public static void setupSearchView(Activity activity, MenuItem item) {
        item.setTitle(R.string.search_hint);
        tintMenuItem(activity, item);
    }

    public static boolean isTablet(Context context) {
        // The mask keeps only the size bits, so both large and xlarge screens count.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean canUseImmersiveMode() {
        // Immersive mode needs API 19 (KitKat) or later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static String getLocaleId() {
        // Language only, for example "en" rather than "en_US".
        return Locale.getDefault().getLanguage();
    }

    public static void openSettings(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    public static void openSearch(Activity activity) {
        activity.startActivity(new Intent(activity, SearchActivity.class));
    }

    /**
     * A YouTube video URL plays as the player mode says; any other URL opens in the browser.
     */
    public static void openUrl(Activity activity, String url) {
        Matcher matcher = YOUTUBE_VIDEO_URL.matcher(url);
        // matches needs the whole URL to fit, which the trailing .* allows for any extra
        // parameters.
        if (matcher.matches()) {
            playVideo(activity, matcher.group(1));
        } else {
            openInBrowser(activity, url);
        }
    }

    /**
     * Player mode "0" hands the video to the YouTube app (the browser when none is installed),
     * any other mode to the browser.
     */
    public static void playVideo(Activity activity, String videoId) {
        if ("0".equals(PreferenceUtils.getPlayerMode(activity))) {
            // When no app handles the vnd.youtube scheme, the exception is logged and control
            // falls through to the browser.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId)));
                return;
            } catch (ActivityNotFoundException e) {
                Timber.d("playVideo() no YouTube app, opening the browser");
            }
        }
        // Any mode other than "0", and a failed app launch, end here with the watch URL.
        openInBrowser(activity, videoUrl(videoId));
    }

    private static String videoUrl(String videoId) {
        return "https://www.youtube.com/watch?v=" + videoId;
    }

    /**
     * The long-press options of a video: share its link, or open it in the browser.
     */
    public static void showVideoOptions(final Activity activity, final String videoId, final String title) {
        String[] options = {activity.getString(R.string.action_share), activity.getString(R.string.action_open_in_browser)};
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into options: 0 shares, 1 opens the browser.
                        if (which == 0) {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_SUBJECT, title);
                            // The text carries the title, a line break, then the watch URL.
                            intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + videoUrl(videoId));
                            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_via)));
                        } else {
                            openInBrowser(activity, videoUrl(videoId));
                        }
                    }
                })
                .show();
    }

    private static void openInBrowser(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // When nothing can open the URL the failure is only logged, and the user sees no
            // message.
            Timber.e("openUrl() error= %s", e.getMessage());
        }
    }

    public static String buildPrimarySearchUrl(String query) {
        // The query is percent-encoded before it is put into the configured format, so "lo fi"
        // becomes "lo%20fi".
        return String.format(AppSettings.getPrimarySearchUrl(), Uri.encode(query));
    }

    public static String buildSecondarySearchUrl(String query) {
        return String.format(AppSettings.getSecondarySearchUrl(), Uri.encode(query));
    }

    public static String buildChannelUrl(String ids) {
        // Allowing "," in the encoding keeps a comma-separated id list intact while other
        // characters are escaped: "a,b" stays "a,b".
        return AppSettings.getYouTubeApiUrl() + "channels?part=snippet,contentDetails&id=" + Uri.encode(ids, ",")
                + "&key=" + AppSettings.getYouTubeApiKey();
    }

    public static String buildPlaylistUrl(String ids) {
        return AppSettings.getYouTubeApiUrl() + "playlists?part=snippet&id=" + Uri.encode(ids, ",")
                + "&key=" + AppSettings.getYouTubeApiKey();
    }

    /**
     * A page of a channel's uploads (newest first) or of a playlist; pageToken null for the first.
     */
    public static String buildVideoListUrl(boolean isChannel, String uniqueId, String pageToken) {
        // A channel's videos come from the search endpoint, ordered by date; a playlist's come
        // from playlistItems in playlist order.
        String url = AppSettings.getYouTubeApiUrl() + (isChannel
                ? "search?part=snippet&type=video&order=date&channelId=" + Uri.encode(uniqueId)
                : "playlistItems?part=snippet&playlistId=" + Uri.encode(uniqueId));
        // A null or empty token asks for the first page.
        if (!TextUtils.isEmpty(pageToken)) {
            url += "&pageToken=" + Uri.encode(pageToken);
        }
        // For example, playlist PL1 with token T2 gives
        // ...playlistItems?part=snippet&playlistId=PL1&pageToken=T2&maxResults=10&key=...
        return url + "&maxResults=" + VIDEOS_PER_PAGE + "&key=" + AppSettings.getYouTubeApiKey();
    }

    public static String buildVideoSearchUrl(String query) {
        return AppSettings.getYouTubeApiUrl() + "search?part=snippet&type=video&q=" + Uri.encode(query)
                + "&maxResults=" + VIDEOS_PER_PAGE + "&key=" + AppSettings.getYouTubeApiKey();
    }

    /**
     * The videos of a search or playlistItems page, with their durations and view counts fetched
     * from the videos API. Items without a video id are skipped.
     */
    public static List<VideoItem> fetchVideos(JSONObject page, int typeId) {
        List<VideoItem> videos = new ArrayList<>();
        JSONArray items = page.optJSONArray("items");
        // First pass: collect the ids, so that durations and view counts come from a single videos
        // request.
        List<String> ids = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            if (!TextUtils.isEmpty(videoId(items.optJSONObject(i)))) {
                ids.add(videoId(items.optJSONObject(i)));
            }
        }
        // The request is skipped when no id was found. When it fails, details is null and every
        // video gets "" for duration and views.
        JSONObject details = ids.isEmpty() ? null : fetchJsonObject(AppSettings.getYouTubeApiUrl()
                + "videos?part=contentDetails,statistics&id=" + Uri.encode(TextUtils.join(",", ids), ",")
                + "&key=" + AppSettings.getYouTubeApiKey());

        // Second pass: build one VideoItem for each item that has an id, in page order.
        for (int i = 0; items != null && i < items.length(); i++) {
            String videoId = videoId(items.optJSONObject(i));
            if (TextUtils.isEmpty(videoId)) {
                continue;
            }
            JSONObject snippet = items.optJSONObject(i).optJSONObject("snippet");
            JSONObject detail = findItem(details, videoId);
            JSONObject thumbnails = snippet.optJSONObject("thumbnails");
            // Prefers the medium thumbnail, then the default one, and otherwise no URL.
            JSONObject thumbnail = thumbnails == null ? null
                    : thumbnails.optJSONObject("medium") != null ? thumbnails.optJSONObject("medium") : thumbnails.optJSONObject("default");
            String published = snippet.optString("publishedAt");
            String views = detail == null ? "" : detail.optJSONObject("statistics").optString("viewCount");

            // An unreadable publish date becomes 0. The view count is grouped in the device
            // locale, so "1234567" shows as 1,234,567 under US English.
            videos.add(new VideoItem(typeId, videoId, snippet.optString("title"), snippet.optString("channelTitle"),
                    published, DateFormatter.parse(published, false),
                    detail == null ? "" : formatDuration(detail.optJSONObject("contentDetails").optString("duration")),
                    TextUtils.isEmpty(views) ? "" : NumberFormat.getInstance().format(Long.parseLong(views)),
                    thumbnail == null ? "" : thumbnail.optString("url")));
        }
        return videos;
    }

    /**
     * A search item names its video in id.videoId, a playlist item in snippet.resourceId.videoId.
     */
    private static String videoId(JSONObject item) {
        // Search items carry id as an object. In playlistItems id is a string, so optJSONObject
        // returns null and the resourceId path is taken.
        JSONObject id = item.optJSONObject("id");
        if (id == null && item.optJSONObject("snippet") != null) {
            id = item.optJSONObject("snippet").optJSONObject("resourceId");
        }
        return id != null ? id.optString("videoId") : "";
    }

    private static JSONObject findItem(JSONObject answer, String id) {
        JSONArray items = answer != null ? answer.optJSONArray("items") : null;
        for (int i = 0; items != null && i < items.length(); i++) {
            // Items of the videos API name their video with a plain string id.
            if (id.equals(items.optJSONObject(i).optString("id"))) {
                return items.optJSONObject(i);
            }
        }
        return null;
    }

    /**
     * An ISO 8601 duration as a clock: "PT4M13S" is "4:13", "PT1H2M3S" is "1:02:03".
     */
    public static String formatDuration(String isoDuration) {
        Matcher matcher = ISO_DURATION.matcher(isoDuration);
        // An empty or non-matching value gives "".
        if (TextUtils.isEmpty(isoDuration) || !matcher.matches()) {
            return "";
        }
        // A missing part counts as 0.
        int hours = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) : 0;
        int minutes = matcher.group(2) != null ? Integer.parseInt(matcher.group(2)) : 0;
        int seconds = matcher.group(3) != null ? Integer.parseInt(matcher.group(3)) : 0;
        // The hour part appears only when hours are non-zero. Minutes are padded only after an
        // hour part, seconds always: "PT45S" gives "0:45" and "PT1H" gives "1:00:00".
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * The JSON object at the url, or null when it can't be fetched or parsed.
     */
    public static JSONObject fetchJsonObject(String url) {
        try {
            // Does network I/O through HttpClientFactory, so callers must be off the main thread,
            // as YoutubeTypeFragment's fetch thread is.
            String json = HttpClientFactory.fetchString(url);
            // An empty body gives null without any attempt to parse it.
            return TextUtils.isEmpty(json) ? null : new JSONObject(json);
        } catch (Exception e) {
            // Any failure, whether HTTP, I/O or JSON, is logged and turned into null, so callers
            // only ever see null.
            Timber.e("fetchJsonObject() error= %s url= %s", e.getMessage(), url);
            return null;
        }
    }
}
