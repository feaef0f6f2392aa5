/*
 * Runs MainActivity through four ad configurations and checks that in each one the entry list, the
 * entry detail and the YouTube section still work. Two entries are stored and the terms accepted
 * once, before the loop. Each pass reapplies DEFAULTS, layers one override on top and launches. It
 * then opens the older entry, backs out and picks YouTube in the navigation drawer. tearDown
 * restores DEFAULTS so every ad flag ends as this class started.
 */
package feed.reader.app.ui;

import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.djchokamusic.app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import feed.reader.app.AppLauncher;
import feed.reader.app.AppSettings;
import feed.reader.app.database.FeedDatabase;
import feed.reader.app.model.Article;
import feed.reader.app.utils.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every ad path that AppSettings chooses leaves the list, the entry detail and the YouTube screen
 * working.
 */
@RunWith(RobolectricTestRunner.class)
public class AdPathsTest {

    /**
     * Baseline flags for every pass: all ad kinds on except the two Facebook ones. Each path lists
     * only the keys it changes, so it has to be applied on top of these.
     */
    private static final String DEFAULTS = "{\"ads_enabled\": true, \"facebook_ads_enabled\": false,"
            + " \"interstitial_enabled\": true, \"facebook_interstitial\": false, \"interstitial_on_back\": true,"
            + " \"mopub_enabled\": true, \"video_ads_enabled\": true, \"native_ads\": true, \"mopub_native_renderers\": true}";

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        AppLauncher.configure(DEFAULTS);
        AppLauncher.reset();
    }

    @Test
    public void everyAdPathLeavesItsScreenWorking() throws Exception {
        long now = System.currentTimeMillis();
        FeedDatabase db = FeedDatabase.getInstance(app);
        // The second entry is a minute older, so the newest-first list shows First, then Second.
        db.insertEntry(app, new Article(1, 4, "First", "", "", now, "http://www.example.com/e/0", "", "<p>a</p>", "a"));
        db.insertEntry(app, new Article(1, 4, "Second", "", "", now - 60000, "http://www.example.com/e/1", "", "<p>b</p>", "b"));
        // Accepting the terms up front keeps the YouTube terms dialog from opening in each pass.
        PreferenceUtils.setLegalAccepted(app, true);
        // this device has no Google Play services, whose advertising id the Facebook SDK asks for
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");

        String[] paths = {
                DEFAULTS,
                "{\"facebook_ads_enabled\": true, \"facebook_interstitial\": true}",
                "{\"interstitial_on_back\": false, \"video_ads_enabled\": false, \"mopub_native_renderers\": false}",
                "{\"ads_enabled\": false, \"interstitial_enabled\": false, \"mopub_enabled\": false, \"native_ads\": false}"
        };
        for (String path : paths) {
            // DEFAULTS is applied first so one path's overrides never carry into the next; the
            // last path turns every ad kind off.
            AppLauncher.configure(DEFAULTS);
            AppLauncher.configure(path);

            Activity main = AppLauncher.launch();
            RecyclerView list = main.findViewById(R.id.entry_list);
            // The path string is the assertion message, so a failure names the configuration that
            // broke.
            assertEquals(path, Arrays.asList("First", "Second"), AppLauncher.rowTexts(list, R.id.titleTextView));

            // The last attached child is expected to be the Second row, which the title check
            // below confirms.
            list.getChildAt(list.getChildCount() - 1).performClick();
            // Robolectric only records activity starts, so the started intent is driven by hand
            // with follow.
            Activity detail = AppLauncher.follow(shadowOf(main).getNextStartedActivity());
            AppLauncher.idle();
            assertEquals(path, "Second", ((TextView) detail.findViewById(R.id.entry_title)).getText().toString());
            detail.onBackPressed();
            // Back has to finish the detail even when interstitial_on_back is on.
            assertTrue(path, detail.isFinishing());

            ListView navigation = main.findViewById(R.id.navigation_list);
            // Position 2 with id 3 is the YouTube item, the same click YoutubeFragmentTest makes;
            // the visible tab strip shows the section loaded.
            navigation.performItemClick(null, 2, 3L);
            AppLauncher.idle();
            assertEquals(path, View.VISIBLE, main.findViewById(R.id.tabs).getVisibility());
        }
    }
}
