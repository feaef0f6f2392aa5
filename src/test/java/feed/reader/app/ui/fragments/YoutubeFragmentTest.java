/*
 * Tests the YouTube section of MainActivity, its type manager and the video search against a
 * StubServer that serves sample API answers. setUp points youtube_api_url at the stub host and
 * starts the server; tearDown points the URL back, stops the server and resets the launcher.
 * openYouTube optionally accepts the terms, launches, picks YouTube in the drawer and runs the
 * looper until at least ten videos are listed. list and rows tolerate the list not existing yet,
 * so idleUntil conditions can poll them early.
 */
package feed.reader.app.ui.fragments;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.MatrixCursor;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.djchokamusic.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import feed.reader.app.AppLauncher;
import feed.reader.app.adapter.VideoAdapter;
import feed.reader.app.adapter.VideoCursorAdapter;
import feed.reader.app.database.FeedDatabase;
import feed.reader.app.model.VideoItem;
import feed.reader.app.ui.SearchActivity;
import feed.reader.app.ui.YoutubeTypeManagerActivity;
import feed.reader.app.utils.PreferenceUtils;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The YouTube screen as MainActivity shows it, against the YouTube API of the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubeFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Set before launch, so every request from the YouTube screen goes to the stub host.
        AppLauncher.configure("{\"youtube_api_url\": \"http://www.example.com/youtube/v3/\"}");
        server = AppLauncher.startStubServer("stubs/sample");
    }

    @After
    public void tearDown() throws Exception {
        // server may have been replaced during the test; only the last instance is stopped here.
        AppLauncher.configure("{\"youtube_api_url\": \"https://www.googleapis.com/youtube/v3/\"}");
        server.stop();
        AppLauncher.reset();
    }

    private Activity openYouTube(boolean acceptTerms) throws Exception {
        if (acceptTerms) {
            PreferenceUtils.setLegalAccepted(app, true);
        }
        Activity main = AppLauncher.launch();
        ListView navigation = main.findViewById(R.id.navigation_list);
        // Position 2 with id 3 selects YouTube in the drawer.
        navigation.performItemClick(null, 2, 3L);
        // The list exists only once the YouTube fragment is shown, so it is checked for null
        // before its count.
        AppLauncher.idleUntil(() -> list(main) != null && list(main).getAdapter().getItemCount() >= 10);
        return main;
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.entry_list);
    }

    private static List<String> rows(Activity activity, int textViewId) {
        // Gives an empty list while the RecyclerView is absent rather than failing.
        return list(activity) == null ? Arrays.<String>asList() : AppLauncher.rowTexts(list(activity), textViewId);
    }

    @Test
    public void channelTabShowsItsVideosPageByPage() throws Exception {
        Activity main = openYouTube(true);
        // The stub's first page holds 10 videos, and its next page token, saved for type 1, is
        // "10".
        assertEquals(10, list(main).getAdapter().getItemCount());
        assertEquals("10", PreferenceUtils.getYouTubeNextPageToken(app, 1));

        // laying the rows out reaches the end of the list, which fetches the next page
        assertEquals("Town channel video 12", rows(main, R.id.title).get(0));
        // Duration and view count are shown as the stub serves them.
        assertEquals("12:36", rows(main, R.id.duration).get(0));
        assertEquals("1,200", rows(main, R.id.views).get(0));
        // The second page adds two videos and has no further token, so the saved token becomes
        // empty.
        AppLauncher.idleUntil(() -> list(main).getAdapter().getItemCount() == 12);
        assertEquals(12, list(main).getAdapter().getItemCount());
        assertEquals("", PreferenceUtils.getYouTubeNextPageToken(app, 1));

        // With type 1's stored videos deleted, onRefresh on that type's fragment must fetch the
        // first page again.
        FeedDatabase.getInstance(app).deleteYoutubeTypeVideos(1);
        Fragment youtube = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        int refreshed = 0;
        for (Fragment fragment : youtube.getChildFragmentManager().getFragments()) {
            // Exactly one child fragment has type_id 1; refreshed counts how many were refreshed.
            if (fragment instanceof YoutubeTypeFragment && fragment.getArguments().getInt("type_id") == 1) {
                ((YoutubeTypeFragment) fragment).onRefresh();
                refreshed++;
            }
        }
        assertEquals(1, refreshed);
        AppLauncher.idleUntil(() -> list(main).getAdapter().getItemCount() >= 10);
        assertTrue(list(main).getAdapter().getItemCount() >= 10);
    }

    @Test
    public void videosPlayAsThePlayerModeSaysAndOfferShare() throws Exception {
        Activity main = openYouTube(true);
        View firstVideo = list(main).getChildAt(0);

        // In the default player mode the click starts a vnd.youtube intent with the video id,
        // which no activity in the test environment resolves.
        firstVideo.findViewById(R.id.viewRoot).performClick();
        Intent played = shadowOf(main).getNextStartedActivity();
        assertEquals("vnd.youtube:chvideo12", played.getDataString());
        assertTrue(app.getPackageManager().queryIntentActivities(played, 0).isEmpty());

        shadowOf(main).clickMenuItem(R.id.menu_player_options);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // After item 1 is chosen in the player options dialog, the same row click opens the watch
        // page URL instead.
        firstVideo.findViewById(R.id.viewRoot).performClick();
        assertEquals("https://www.youtube.com/watch?v=chvideo12", shadowOf(main).getNextStartedActivity().getDataString());

        // The long-click dialog's first item shares the title and watch URL through a chooser.
        firstVideo.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Town channel video 12\nhttps://www.youtube.com/watch?v=chvideo12", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void typeTitlesAreUpdatedFromTheApiOnceItAnswers() throws Exception {
        // With the server stopped, the YouTube setup cannot finish and stays not done.
        server.stop();
        PreferenceUtils.setLegalAccepted(app, true);
        Activity main = AppLauncher.launch();
        ListView navigation = main.findViewById(R.id.navigation_list);
        navigation.performItemClick(null, 2, 3L);
        AppLauncher.idle();
        assertFalse(PreferenceUtils.isYouTubeSetupDone(app));

        server = AppLauncher.startStubServer("stubs/sample");
        // Leaving for All items and coming back retries the setup now that the server answers; the
        // type titles then come from the API.
        navigation.performItemClick(null, 0, 1L);
        AppLauncher.idle();
        navigation.performItemClick(null, 2, 3L);
        AppLauncher.idleUntil(() -> PreferenceUtils.isYouTubeSetupDone(app));
        FeedDatabase db = FeedDatabase.getInstance(app);
        assertEquals("Town Channel", db.getYouTubeType(1).getTitle());
        assertEquals("Concert Playlist", db.getYouTubeType(2).getTitle());
    }

    @Test
    public void typeManagerDeletesATypeAndThePagesFollow() throws Exception {
        Activity main = openYouTube(true);
        ListView navigation = main.findViewById(R.id.navigation_list);
        navigation.performItemClick(null, 0, 1L);
        AppLauncher.idle();
        navigation.performItemClick(null, 2, 3L);
        // Switching away and back reloads the pages, so the channel's video shows.
        AppLauncher.idleUntil(() -> rows(main, R.id.title).contains("Town channel video 12"));
        assertTrue(rows(main, R.id.title).contains("Town channel video 12"));

        shadowOf(main).clickMenuItem(R.id.menu_preference);
        // The request is kept so that a result can be delivered to main for it later.
        Intent request = shadowOf(main).peekNextStartedActivity();
        Activity manager = AppLauncher.follow(shadowOf(main).getNextStartedActivity());
        assertTrue(manager instanceof YoutubeTypeManagerActivity);
        assertEquals(manager.getString(R.string.action_manage_youtube), ((Toolbar) manager.findViewById(R.id.toolbar)).getTitle().toString());
        ListView types = manager.findViewById(R.id.list);
        // The sample has two types, the channel and the playlist.
        assertEquals(2, types.getAdapter().getCount());

        // Clicking a type asks for confirmation; the positive button deletes it asynchronously.
        types.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.idleUntil(() -> types.getAdapter().getCount() == 1);
        assertEquals(1, types.getAdapter().getCount());

        // Even a cancelled result makes main rebuild its pages; only the playlist remains, as a
        // single tab.
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        AppLauncher.idleUntil(() -> rows(main, R.id.title).contains("Winter concert live"));
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(1, tabs.getTabCount());
        // The playlist's videos in the order the stub serves them.
        assertEquals(Arrays.asList("Town channel video 3", "Choir rehearsal", "Winter concert live"), rows(main, R.id.title));
    }

    @Test
    public void termsShowUntilAcceptedAndFromTheMenu() throws Exception {
        Activity main = openYouTube(false);
        // Without accepted terms, opening YouTube shows the terms dialog.
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());

        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.idle();
        assertTrue(PreferenceUtils.isLegalAccepted(app));

        shadowOf(main).clickMenuItem(R.id.menu_youtube_terms);
        AppLauncher.idle();
        // The menu opens a new terms dialog even after the terms were accepted.
        assertTrue(ShadowDialog.getLatestDialog() != terms && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void videoSearchShowsTheResultsWithTheirChannels() throws Exception {
        Activity main = openYouTube(true);
        shadowOf(main).clickMenuItem(R.id.action_search);
        Activity search = AppLauncher.follow(shadowOf(main).getNextStartedActivity());
        assertTrue(search instanceof SearchActivity);

        Toolbar toolbar = search.findViewById(R.id.toolbar);
        SearchView searchView = null;
        // The SearchView is found among the toolbar's children; if several matched, the last would
        // win.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof SearchView) {
                searchView = (SearchView) toolbar.getChildAt(i);
            }
        }
        searchView.setQuery("concert", true);
        RecyclerView results = search.findViewById(R.id.search_results);
        // Results arrive asynchronously; the stub has one match for concert.
        AppLauncher.idleUntil(() -> results.getAdapter().getItemCount() == 1);

        assertEquals(Arrays.asList("Winter concert live"), AppLauncher.rowTexts(results, R.id.title));
        assertEquals(Arrays.asList("Concert Hall"), AppLauncher.rowTexts(results, R.id.channel));
    }

    @Test
    public void aReboundVideoRowShowsOnlyItsOwnDurationChannelAndViews() throws Exception {
        // The SearchActivity only serves as the context the adapters need.
        Activity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The second video has empty duration, channel and views, so binding it must hide those
        // fields.
        List<VideoItem> videos = Arrays.asList(new VideoItem(2, "concert01", "Winter concert live", "Concert Hall", "", 0, "1:02:03", "98,765", ""),
                new VideoItem(2, "upcoming01", "Upcoming premiere", "", "", 0, "", "", ""));
        // The cursor holds the same two videos, so the list-backed and cursor-backed adapters are
        // checked on equal data.
        MatrixCursor rows = new MatrixCursor(new String[]{"videoId", "title", "channel_title", "date", "date_millis", "duration", "views", "thumb"});
        for (VideoItem video : videos) {
            rows.addRow(new Object[]{video.getVideoId(), video.getTitle(), video.getChannelTitle(), "", 0, video.getDuration(), video.getViews(), ""});
        }
        VideoAdapter listAdapter = new VideoAdapter(search, videos);
        VideoCursorAdapter cursorAdapter = new VideoCursorAdapter(search, R.layout.list_item_video, rows);
        listAdapter.setHideChannel(false);
        cursorAdapter.setHideChannel(false);
        for (RecyclerView.Adapter adapter : Arrays.<RecyclerView.Adapter>asList(listAdapter, cursorAdapter)) {
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(search), 0);
            // Binding position 0, then 1, then 0 again on one holder checks that a reused row
            // hides the empty fields and shows them again rather than keeping the last state.
            for (int position : new int[]{0, 1, 0}) {
                adapter.onBindViewHolder(holder, position);
                int shown = position == 0 ? View.VISIBLE : View.GONE;
                assertEquals(shown, holder.itemView.findViewById(R.id.duration).getVisibility());
                assertEquals(shown, holder.itemView.findViewById(R.id.channel).getVisibility());
                assertEquals(shown, holder.itemView.findViewById(R.id.viewContainer).getVisibility());
            }
        }
    }
}
