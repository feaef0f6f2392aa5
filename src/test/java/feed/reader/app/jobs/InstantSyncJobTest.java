/*
 * Checks the refresh that each start schedules against the served sample feeds. It copies the stub
 * tree into a temporary folder, so the feeds can be edited without touching the originals. After
 * the first run it checks the stored rows, the start and finish broadcasts, and that no refresh is
 * left in progress. It then leaves the app, adds an item to one feed and relaunches, expecting a
 * single pending job whose run brings the new item in.
 */
package feed.reader.app.jobs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.djchokamusic.app.R;
import com.evernote.android.job.JobManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import feed.reader.app.AppLauncher;
import feed.reader.app.utils.PreferenceUtils;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InstantSyncJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;

    @After
    public void tearDown() {
        // The server is stopped before the reset, so no request can reach the closed database.
        server.stop();
        AppLauncher.reset();
    }

    @Test
    public void refreshOnEachStartStoresTheServedFeedsAsRows() throws Exception {
        Path sample = Paths.get("stubs/sample");
        // The walk visits each directory before its contents, and Files.copy of a directory
        // creates an empty one, so the tree is rebuilt in order.
        for (Path path : (Iterable<Path>) Files.walk(sample)::iterator) {
            Files.copy(path, folder.getRoot().toPath().resolve(sample.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        server = AppLauncher.startStubServer(folder.getRoot().getPath());
        Activity activity = AppLauncher.launch();
        AppLauncher.runScheduledJobs();

        RecyclerView list = activity.findViewById(R.id.entry_list);
        List<String> expected = new ArrayList<>();
        expected.add("New album out today");                // Atom
        expected.add("Town hall opens a new library");      // RSS 2.0
        expected.add("Rain expected this weekend");
        expected.add("Concert tickets on sale");
        expected.add("\u041d\u043e\u0432\u044b\u0439 \u044d\u0444\u0438\u0440 \u0432 \u043f\u044f\u0442\u043d\u0438\u0446\u0443"); // windows-1251
        expected.add("Street festival");                    // JSON feed
        // The expected titles are compared in row order, and each one comes from a feed of a
        // different format or encoding.
        assertEquals(expected, AppLauncher.rowTexts(list, R.id.titleTextView));

        Application app = RuntimeEnvironment.getApplication();
        List<String> broadcasts = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // A missing id shows as -100, which keeps it apart from any real feed id.
            broadcasts.add(intent.getAction() + " " + intent.getLongExtra("id", -100L));
        }
        // Exactly one start and one finish broadcast, both carrying id 1, must have been sent for
        // the whole run.
        assertEquals("[SYNC_START 1, SYNC_FINISH 1]", broadcasts.toString());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        assertFalse(PreferenceUtils.isSyncInProgress(app));

        // Leave, add an item to the served feed and start again from the launcher.
        AppLauncher.controller.pause().stop().destroy();
        Path news = folder.getRoot().toPath().resolve("feeds/news.xml");
        // The new item is inserted in front of the first existing item of the served news feed.
        Files.write(news, new String(Files.readAllBytes(news), "UTF-8").replaceFirst("<item>",
                "<item><title>Late edition</title><link>http://www.example.com/news/late</link></item><item>").getBytes("UTF-8"));
        activity = AppLauncher.launch();
        // The second launch must leave a single request under InstantSyncJob.TAG, not one per
        // start.
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(InstantSyncJob.TAG).size());
        AppLauncher.runScheduledJobs();
        // Only membership is checked here, because the new item's position depends on how the feed
        // is stored.
        assertTrue(AppLauncher.rowTexts(activity.findViewById(R.id.entry_list), R.id.titleTextView).contains("Late edition"));
    }
}
