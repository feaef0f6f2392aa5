/*
 * Checks a cold start with two entries written straight into the database. The launcher must land
 * on the main screen titled for all items, list the entries newest first, and show a count of 2
 * both for all items and for the last navigation category. After a click on that category, the
 * screen must show its title while keeping the same two rows.
 */
package feed.reader.app;

import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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

import feed.reader.app.database.FeedDatabase;
import feed.reader.app.model.Article;
import feed.reader.app.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() {
        // Every test gets a fresh application, so the shared singletons must be cleared, or the
        // next test would reach a closed database.
        AppLauncher.reset();
    }

    @Test
    public void launcherOpensAllItemsWithStoredEntriesAndUnreadCount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FeedDatabase db = FeedDatabase.getInstance(app);
        // The two timestamps are a minute apart, which fixes the expected order: the entry at now
        // comes first.
        long now = System.currentTimeMillis();
        db.insertEntry(app, new Article(1, 4, "Older entry", "", "", now - 60000, "http://www.example.com/a", "", "<p>a</p>", "a"));
        db.insertEntry(app, new Article(1, 4, "Newer entry", "", "", now, "http://www.example.com/b", "", "<p>b</p>", "b"));

        Activity activity = AppLauncher.launch();

        assertTrue(activity instanceof MainActivity);
        assertEquals("All items", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.entry_list);
        assertEquals(Arrays.asList("Newer entry", "Older entry"), AppLauncher.rowTexts(list, R.id.titleTextView));

        ListView navigation = activity.findViewById(R.id.navigation_list);
        View allItems = navigation.getAdapter().getView(0, null, navigation);
        assertEquals("All items", ((TextView) allItems.findViewById(android.R.id.text1)).getText().toString());
        // Both inserted entries are unread, which gives the count of 2.
        assertEquals("2", ((TextView) allItems.findViewById(android.R.id.text2)).getText().toString());

        // the first default feed's category comes last
        int last = navigation.getCount() - 1;
        View news = navigation.getAdapter().getView(last, null, navigation);
        assertEquals("News", ((TextView) news.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("2", ((TextView) news.findViewById(android.R.id.text2)).getText().toString());
        // The click goes through the list's listener with a null view, choosing the last position
        // by its adapter id.
        navigation.performItemClick(null, last, navigation.getAdapter().getItemId(last));
        // Idling lets the list reload for the chosen category before the title and rows are read.
        AppLauncher.idle();
        assertEquals("News", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(Arrays.asList("Newer entry", "Older entry"),
                AppLauncher.rowTexts((RecyclerView) activity.findViewById(R.id.entry_list), R.id.titleTextView));
    }
}
