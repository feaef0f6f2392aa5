/*
 * Checks the entry list's actions on MainActivity's All items view: mark all read, the context
 * menu, the unread filter, sort order, layout toggle, the list limit, local and site search, and
 * header banners. store writes entries of feed 1 a minute apart, newest first. rows lays out the
 * list and reads each title, and the drawer's first item carries the All items unread count. Tests
 * that need network answers start a StubServer with the sample stubs; tearDown stops it and
 * restores the search and parser flags before resetting.
 */
package feed.reader.app.ui.fragments;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.asksira.loopingviewpager.LoopingViewPager;
import com.djchokamusic.app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import feed.reader.app.AppLauncher;
import feed.reader.app.AppSettings;
import feed.reader.app.database.FeedDatabase;
import feed.reader.app.model.Article;
import feed.reader.app.utils.PreferenceUtils;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The entry list's actions, through All items as MainActivity shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryListFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final FeedDatabase db = FeedDatabase.getInstance(app);
    /**
     * Set only by tests that need network answers, hence the null check in tearDown.
     */
    private StubServer server;

    @After
    public void tearDown() throws Exception {
        // Undoes the flags siteSearchStoresAndShowsTheApiResults sets.
        AppLauncher.configure("{\"uses_primary_search_api\": false, \"use_json_parser\": true}");
        if (server != null) {
            server.stop();
        }
        AppLauncher.reset();
    }

    /**
     * Stores the titles as entries of feed 1, the first one newest.
     */
    private void store(String... titles) {
        long now = System.currentTimeMillis();
        for (int i = 0; i < titles.length; i++) {
            db.insertEntry(app, new Article(1, 4, titles[i], "", "", now - i * 60000L,
                    "http://www.example.com/e/" + i, "", "<p>" + titles[i] + "</p>", titles[i]));
        }
    }

    private static List<String> rows(Activity activity) {
        // rowTexts lays the rows out, which can also trigger loading near the end of the list, as
        // scrollingToTheEndRaisesTheListLimit relies on.
        return AppLauncher.rowTexts((RecyclerView) activity.findViewById(R.id.entry_list), R.id.titleTextView);
    }

    private static String unreadCountOfAllItems(Activity activity) {
        ListView navigation = activity.findViewById(R.id.navigation_list);
        // Passing a null convertView builds the All items row anew from the adapter, so the count
        // is current without laying out the drawer.
        View item = navigation.getAdapter().getView(0, null, navigation);
        return ((TextView) item.findViewById(android.R.id.text2)).getText().toString();
    }

    private static void search(Activity activity, String query) throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, true);
        // Submitting with true fires the query; idle lets the filtered list load.
        AppLauncher.idle();
    }

    @Test
    public void markAllAsReadClearsTheUnreadCounts() throws Exception {
        store("First", "Second");
        Activity activity = AppLauncher.launch();
        // Both stored entries start unread.
        assertEquals("2", unreadCountOfAllItems(activity));

        shadowOf(activity).clickMenuItem(R.id.action_mark_all_as_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Nothing changes until the confirmation dialog's positive button is clicked.
        AppLauncher.idle();

        assertEquals(0, db.getAllUnreadEntriesCount(false));
        assertEquals("0", unreadCountOfAllItems(activity));
    }

    @Test
    public void contextMenuTogglesBookmarkAndReadState() throws Exception {
        store("First", "Second");
        Activity activity = AppLauncher.launch();
        // The long click opens the context menu for Second, so both items below act on that entry;
        // toggling unread marks it read.
        AppLauncher.row(activity, "Second").performLongClick();

        activity.onContextItemSelected(new RoboMenuItem(R.id.context_selection_toggle_favorite));
        activity.onContextItemSelected(new RoboMenuItem(R.id.context_selection_toggle_unread));
        AppLauncher.idle();

        Article entry = db.getEntryByUrl("http://www.example.com/e/1");
        assertTrue(entry.isBookmark() && !entry.isUnread());
        // Only the bookmarked row shows the bookmark icon.
        assertEquals(View.VISIBLE, AppLauncher.row(activity, "Second").findViewById(R.id.bookmark).getVisibility());
        assertEquals(View.GONE, AppLauncher.row(activity, "First").findViewById(R.id.bookmark).getVisibility());
    }

    @Test
    public void unreadFilterHidesReadEntriesAndShowsTheEmptyView() throws Exception {
        store("Unread", "Read");
        // Second is marked read before launch, so only Unread passes the filter.
        db.updateEntryUnreadByUrl("http://www.example.com/e/1", false, false);
        Activity activity = AppLauncher.launch();

        shadowOf(activity).clickMenuItem(R.id.action_toggle_unread);
        AppLauncher.idle();
        assertEquals(Collections.singletonList("Unread"), rows(activity));

        db.updateEntryUnreadByUrl("http://www.example.com/e/0", false, false);
        // notifyGlobalRefresh makes the list reload; with both entries read the filter leaves no
        // rows and the empty view shows.
        PreferenceUtils.notifyGlobalRefresh(app);
        AppLauncher.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void oldestFirstReversesTheRows() throws Exception {
        store("Newest", "Middle", "Oldest");
        Activity activity = AppLauncher.launch();

        shadowOf(activity).clickMenuItem(R.id.action_sort_by_date);
        AppLauncher.idle();

        assertEquals(Arrays.asList("Oldest", "Middle", "Newest"), rows(activity));
    }

    @Test
    public void layoutToggleSwitchesToTheCompactList() throws Exception {
        store("First");
        Activity activity = AppLauncher.launch();
        RecyclerView list = activity.findViewById(R.id.entry_list);
        // The default layout is a two-column grid.
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        shadowOf(activity).clickMenuItem(R.id.action_toggle_layout);
        AppLauncher.idle();

        // The toggle rebuilds the list, so the view is looked up again before checking the single
        // column.
        list = activity.findViewById(R.id.entry_list);
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(Collections.singletonList("First"), rows(activity));
    }

    @Test
    public void scrollingToTheEndRaisesTheListLimit() throws Exception {
        String[] titles = new String[45];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = "Entry " + i;
        }
        store(titles);
        // A limit of 20 with 45 stored entries means the first load shows fewer rows than exist.
        PreferenceUtils.setEntryListLimit(app, 20);
        Activity activity = AppLauncher.launch();
        RecyclerView list = activity.findViewById(R.id.entry_list);
        int shown = list.getAdapter().getItemCount();

        // Scrolling to the last shown row and laying the rows out reaches the end of the list,
        // which raises the stored limit by AppSettings' increment.
        list.scrollToPosition(shown - 1);
        AppLauncher.rowTexts(list, R.id.titleTextView);
        AppLauncher.idle();

        assertEquals(20 + AppSettings.getEntryListLimitIncrement(), PreferenceUtils.getEntryListLimit(app));
        // Of 45 stored entries, 20 are shown first; the test expects the remaining 25 to be added.
        assertEquals(shown + 25, list.getAdapter().getItemCount());
    }

    @Test
    public void localSearchFiltersTitlesAndContent() throws Exception {
        store("Library opens", "Weather report");
        Activity activity = AppLauncher.launch();

        // The padded query is trimmed, as the subtitle shows, and it matches Library opens despite
        // the capital L.
        search(activity, " library ");

        assertEquals(Collections.singletonList("Library opens"), rows(activity));
        assertEquals("library", ((Toolbar) activity.findViewById(R.id.toolbar)).getSubtitle().toString());
    }

    @Test
    public void siteSearchStoresAndShowsTheApiResults() throws Exception {
        // Turns the primary search API on and the JSON parser off for the stub's search answer.
        AppLauncher.configure("{\"uses_primary_search_api\": true, \"use_json_parser\": false}");
        server = AppLauncher.startStubServer("stubs/sample");
        store("Weather report");
        Activity activity = AppLauncher.launch();

        search(activity, "library");

        // Only the result served by the stub is listed; the stored Weather report does not match
        // library.
        assertEquals(Collections.singletonList("Library opening hours"), rows(activity));

        // a failed request ends the refresh and the stored matches show
        server.stop();
        search(activity, "weather");
        // The failing request finishes asynchronously, so the looper runs until the locally stored
        // match shows.
        AppLauncher.idleUntil(() -> rows(activity).equals(Collections.singletonList("Weather report")));
        assertEquals(Collections.singletonList("Weather report"), rows(activity));
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
    }

    @Test
    public void headerBannersShowAboveTheRowsAndOpenTheirUrl() throws Exception {
        server = AppLauncher.startStubServer("stubs/sample");
        Activity activity = AppLauncher.launch();
        // The banners come from a scheduled job, which is run here by hand.
        AppLauncher.runScheduledJobs();

        LoopingViewPager banners = activity.findViewById(R.id.bullet_view_pager);
        assertEquals(1, banners.getIndicatorCount());
        RecyclerView list = activity.findViewById(R.id.entry_list);
        AppLauncher.rowTexts(list, R.id.titleTextView);
        // The list's second child holds the banner pager itself, so the banners scroll with the
        // rows.
        assertTrue(list.getChildAt(1).findViewById(R.id.bullet_view_pager) == banners);

        // Clicking the first banner opens its URL in a view intent.
        banners.getChildAt(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://www.example.com/sale", opened.getDataString());
    }
}
