package feed.reader.app.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.MenuItem;

import com.djchokamusic.app.R;

import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import feed.reader.app.AppSettings;
import feed.reader.app.ui.SearchActivity;
import feed.reader.app.ui.SettingsActivity;
import timber.log.Timber;

public class ThemeUtils {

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
            if (applied != null && applied != dark) {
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
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean canUseImmersiveMode() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static String getLocaleId() {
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
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId)));
                return;
            } catch (ActivityNotFoundException e) {
                Timber.d("playVideo() no YouTube app, opening the browser");
            }
        }
        openInBrowser(activity, "https://www.youtube.com/watch?v=" + videoId);
    }

    private static void openInBrowser(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Timber.e("openUrl() error= %s", e.getMessage());
        }
    }

    public static String buildPrimarySearchUrl(String query) {
        return String.format(AppSettings.getPrimarySearchUrl(), Uri.encode(query));
    }

    public static String buildSecondarySearchUrl(String query) {
        return String.format(AppSettings.getSecondarySearchUrl(), Uri.encode(query));
    }

    public static String buildChannelUrl(String ids) {
        return AppSettings.getYouTubeApiUrl() + "channels?part=snippet,contentDetails&id=" + Uri.encode(ids, ",")
                + "&key=" + AppSettings.getYouTubeApiKey();
    }

    public static String buildPlaylistUrl(String ids) {
        return AppSettings.getYouTubeApiUrl() + "playlists?part=snippet&id=" + Uri.encode(ids, ",")
                + "&key=" + AppSettings.getYouTubeApiKey();
    }

    /**
     * The JSON object at the url, or null when it can't be fetched or parsed.
     */
    public static JSONObject fetchJsonObject(String url) {
        try {
            String json = HttpClientFactory.fetchString(url);
            return TextUtils.isEmpty(json) ? null : new JSONObject(json);
        } catch (Exception e) {
            Timber.e("fetchJsonObject() error= %s url= %s", e.getMessage(), url);
            return null;
        }
    }
}
