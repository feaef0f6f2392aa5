/*
 * Runs as a JUnit test so that Robolectric builds the application. It starts the stub server
 * before the launch, so the app's first refresh has feeds to fetch. After the jobs have run, it
 * reads the toolbar, the navigation adapter, the tabs and the laid-out rows, and prints them as
 * plain text, stopping the server at the end.
 */
package feed.reader.app;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.djchokamusic.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.StubServer;

/**
 * The start command (see README): serves the sample feeds of stubs/sample, starts the app from its
 * launcher activity under Robolectric, runs the refresh that the app schedules on open and prints
 * what the main screen shows. Not one of the tests (surefire runs *Test classes).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        StubServer server = AppLauncher.startStubServer("stubs/sample");
        Activity activity = AppLauncher.launch();
        // The scheduled jobs run only after the launch, because opening the app is what schedules
        // the refresh.
        AppLauncher.runScheduledJobs();

        System.out.println("Screen: " + activity.getClass().getSimpleName());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // A subtitle is appended after a dash only when it is non-empty.
        System.out.println("Title: " + toolbar.getTitle()
                + (toolbar.getSubtitle() != null && toolbar.getSubtitle().length() > 0 ? " - " + toolbar.getSubtitle() : ""));

        ListView navigation = activity.findViewById(R.id.navigation_list);
        System.out.println("Navigation:");
        for (int i = 0; i < navigation.getAdapter().getCount(); i++) {
            View item = navigation.getAdapter().getView(i, null, navigation);
            System.out.println("  " + ((TextView) item.findViewById(android.R.id.text1)).getText()
                    + " (" + ((TextView) item.findViewById(android.R.id.text2)).getText() + " unread)");
        }

        TabLayout tabs = activity.findViewById(R.id.tabs);
        StringBuilder tabTitles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The selected tab is bracketed, giving output such as " A [B] C".
            tabTitles.append(i == tabs.getSelectedTabPosition() ? " [" : " ").append(tabs.getTabAt(i).getText())
                    .append(i == tabs.getSelectedTabPosition() ? "]" : "");
        }
        System.out.println("Tabs:" + (tabs.getVisibility() == View.VISIBLE ? tabTitles : " (hidden)"));

        RecyclerView list = activity.findViewById(R.id.entry_list);
        // The three lists are read in separate passes and joined by index, so each row is assumed
        // to hold all three text views.
        List<String> titles = AppLauncher.rowTexts(list, R.id.titleTextView);
        List<String> feeds = AppLauncher.rowTexts(list, R.id.feedTitleTextView);
        List<String> dates = AppLauncher.rowTexts(list, R.id.dateTextView);
        System.out.println("Rows:" + (titles.isEmpty() ? " (none)" : ""));
        for (int i = 0; i < titles.size(); i++) {
            System.out.println("  " + titles.get(i) + " | " + feeds.get(i) + " | " + dates.get(i));
        }
        server.stop();
    }
}
