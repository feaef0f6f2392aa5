/*
 * Drives DeepLinkActivity, the launcher, under Robolectric in three cases: a YouTube-scheme link,
 * a launch with no link, and a launch that fetches its configuration from a stub server. Each test
 * starts the activity, runs the looper with AppLauncher.idle and inspects the intents it started.
 * tearDown restores categories_enabled, stops any server and then resets the launcher.
 */
package feed.reader.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;

import com.djchokamusic.app.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import feed.reader.app.AppLauncher;
import feed.reader.app.AppSettings;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher: deep links and the remote configuration that it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {

    /**
     * A new folder for each test; servedConfigurationChangesWhatTheScreenShows serves it as the
     * stub server's root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set only by the test that starts a server, so tearDown checks for null.
     */
    private StubServer server;

    @After
    public void tearDown() throws Exception {
        AppLauncher.configure("{\"categories_enabled\": true}");
        if (server != null) {
            server.stop();
        }
        AppLauncher.reset();
    }

    private static Intent link(String uri) {
        // setClass aims the VIEW intent straight at DeepLinkActivity while keeping the link as its
        // data.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(RuntimeEnvironment.getApplication(), DeepLinkActivity.class);
    }

    @Test
    public void youtubeSchemeLinkOpensItsHttpUrl() throws Exception {
        Activity activity = Robolectric.buildActivity(DeepLinkActivity.class,
                link("vnd.youtube://www.youtube.com/channel/UCexamplechannel0000001")).setup().get();
        AppLauncher.idle();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The vnd.youtube scheme becomes http, and the host and path are kept.
        assertEquals("http://www.youtube.com/channel/UCexamplechannel0000001", opened.getDataString());
    }

    @Test
    public void noLinkOpensTheSplashAndTheMainScreen() throws Exception {
        Activity link = Robolectric.buildActivity(DeepLinkActivity.class).setup().get();
        AppLauncher.idle();
        Intent splash = shadowOf(link).getNextStartedActivity();
        // Both NEW_TASK and CLEAR_TASK must be set, so the splash starts a fresh task.
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(newTask, splash.getFlags() & newTask);

        assertTrue(AppLauncher.follow(splash) instanceof MainActivity);
    }

    @Test
    public void servedConfigurationChangesWhatTheScreenShows() throws Exception {
        // The file sits at app/config.json under the served root; the extra unknown_key must not
        // stop the known key from applying.
        File config = new File(folder.newFolder("app"), "config.json");
        Files.write(config.toPath(), "{\"categories_enabled\": false, \"unknown_key\": 1}".getBytes("UTF-8"));
        server = AppLauncher.startStubServer(folder.getRoot().getPath());

        Activity main = AppLauncher.launch();
        // The configuration arrives asynchronously, so the looper runs until the flag flips.
        AppLauncher.idleUntil(() -> !AppSettings.isCategoriesEnabled());
        assertFalse(AppSettings.isCategoriesEnabled());

        ListView navigation = main.findViewById(R.id.navigation_list);
        // Position 0 with id 1 is All items; with categories off it has a single tab and hides the
        // tab strip.
        navigation.performItemClick(null, 0, 1L);
        AppLauncher.idle();
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(View.GONE, tabs.getVisibility());
        assertEquals(1, tabs.getTabCount());
    }
}
