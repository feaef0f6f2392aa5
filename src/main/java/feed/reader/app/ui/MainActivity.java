/*
 * Runs the main screen: a drawer list bound to a category cursor from FeedDatabase, where each row
 * shows a title and an unread count, and a content frame holding the chosen category's screen. A
 * drawer click replaces the frame with YoutubeFragment for id 3 or with an EntryListPagerFragment
 * for any other id. The counts are requeried on create, on resume and when certain preference keys
 * change. The context-menu toggles and the back key act on the entry list of the page currently
 * shown inside that pager. drawerLayout and navigationAdapter are set in onCreate, and every other
 * method relies on them.
 */
package feed.reader.app.ui;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.djchokamusic.app.R;

import java.util.Arrays;

import feed.reader.app.database.FeedDatabase;
import feed.reader.app.database.FeedRepository;
import feed.reader.app.interfaces.TabsEventListener;
import feed.reader.app.model.Article;
import feed.reader.app.ui.fragments.EntryListFragment;
import feed.reader.app.ui.fragments.EntryListPagerFragment;
import feed.reader.app.ui.fragments.YoutubeFragment;
import feed.reader.app.utils.PreferenceUtils;
import feed.reader.app.utils.ThemeUtils;

/**
 * The main screen: the navigation (All items, Bookmarks, YouTube with their unread counts) and the
 * screen of the chosen item.
 */
public class MainActivity extends CommonActivity implements TabsEventListener {

    /**
     * Drawer row id that shows YoutubeFragment instead of an entry list pager.
     */
    private static final long CATEGORY_YOUTUBE = 3L;

    private DrawerLayout drawerLayout;
    /**
     * Owns the current navigation cursor. Each changeCursor call closes the previous cursor, so
     * onDestroy passes null to close the last one.
     */
    private SimpleCursorAdapter navigationAdapter;

    /**
     * Reloads the unread counts when entries or their states change.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // Either key may mean unread counts changed. Any other key is ignored.
                    String[] countKeys = {"global_refresh", "last_unread_entries_count"};
                    // Skips the requery while the activity is closing.
                    if (Arrays.asList(countKeys).contains(key) && !isFinishing()) {
                        reloadNavigation();
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // pick it up.
        ThemeUtils.applyTheme(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceUtils.onToolbarClicked(MainActivity.this);
            }
        });
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        drawerLayout = findViewById(R.id.drawer_layout);
        ListView navigationList = findViewById(R.id.navigation_list);
        // Starts with no cursor; reloadNavigation below supplies the first one. The "title" column
        // goes to text1 and "unread" goes to text2.
        navigationAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"title", "unread"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        navigationAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Only text2 is bound here, with the count from getUnreadCount. Returning false
                // lets the adapter bind text1 the default way. Column 0 is read as the row id.
                if (view.getId() == android.R.id.text2) {
                    ((TextView) view).setText(String.valueOf(getUnreadCount(cursor.getLong(0), cursor.getInt(columnIndex))));
                    return true;
                }
                return false;
            }
        });
        navigationList.setAdapter(navigationAdapter);
        navigationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For a cursor adapter, id is the row id, so the category id goes straight to
                // showCategory.
                showCategory(id);
                drawerLayout.closeDrawers();
            }
        });
        reloadNavigation();
        // Registered after the adapter exists, since the callback calls reloadNavigation.
        PreferenceUtils.registerListener(this, preferenceListener);

        // On recreation the fragment manager restores the shown fragment, so category 1 is only
        // shown on a first start.
        if (savedInstanceState == null) {
            showCategory(1L);
        }
    }

    /**
     * All items and Bookmarks count over every feed; the other categories over their feeds.
     */
    private int getUnreadCount(long id, int categoryUnread) {
        // Rows 1 and 2 ignore the cursor value and count over every feed. Row 2 passes true and
        // row 1 passes false. Any other id, for example 5, returns the cursor's "unread" column
        // unchanged.
        if (1L == id || 2L == id) {
            return FeedDatabase.getInstance(this).getAllUnreadEntriesCount(2L == id);
        }
        return categoryUnread;
    }

    private void reloadNavigation() {
        // Each call runs a new query; the adapter closes the cursor it replaces.
        navigationAdapter.changeCursor(FeedDatabase.getInstance(this).getUnreadCategoriesCursor());
    }

    private void showCategory(long id) {
        // Any id other than 3 becomes a pager with listType (int) id, itemId id and isCategory
        // true, e.g. id 5 gives newInstance(5, 5, true).
        Fragment fragment = CATEGORY_YOUTUBE == id
                ? YoutubeFragment.newInstance()
                : EntryListPagerFragment.newInstance((int) id, id, true);
        // replace removes the previous screen, and with no back-stack entry, back does not return
        // to the earlier category.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    /**
     * The entry list on the page that is shown, or null.
     */
    private EntryListFragment getShownEntryList() {
        Fragment pager = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The pager's child fragment manager holds its pages. The one whose user-visible hint is
        // true is the page on screen, and the first match is returned.
        if (pager instanceof EntryListPagerFragment && pager.isAdded()) {
            for (Fragment fragment : pager.getChildFragmentManager().getFragments()) {
                if (fragment instanceof EntryListFragment && fragment.getUserVisibleHint()) {
                    return (EntryListFragment) fragment;
                }
            }
        }
        return null;
    }

    /**
     * An empty title keeps the one shown.
     */
    public void setActionBarTitle(String title, String subtitle) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!TextUtils.isEmpty(title)) {
                actionBar.setTitle(title);
            }
            // The subtitle is always set, so passing "" clears any earlier subtitle.
            actionBar.setSubtitle(subtitle);
        }
    }

    /**
     * A tab selected again scrolls its list to the top.
     */
    @Override
    public void onTabSelected(int position, boolean reselected) {
        // Both arguments are ignored; a tab reselect is handled the same way as a toolbar click.
        PreferenceUtils.onToolbarClicked(this);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        EntryListFragment entryList = getShownEntryList();
        if (entryList != null) {
            FeedDatabase db = FeedDatabase.getInstance(this);
            // Uses the id the list recorded at its last click. A missing entry falls through to
            // super.
            Article entry = db.getEntryById(entryList.getLastClickedEntryId());
            if (entry != null) {
                switch (item.getItemId()) {
                    case R.id.context_selection_toggle_favorite:
                        // Writes the negation of the stored bookmark flag, keyed by URL, then
                        // notifies listeners so lists and counts update.
                        db.updateEntryBookmarkByUrl(entry.getUrl(), !entry.isBookmark());
                        FeedRepository.notifyDataChanged(this);
                        return true;
                    case R.id.context_selection_toggle_unread:
                        // Flips the stored unread flag, keyed by URL, then sends the same change
                        // notice.
                        db.updateEntryUnreadByUrl(entry.getUrl(), !entry.isUnread(), false);
                        FeedRepository.notifyDataChanged(this);
                        return true;
                    default:
                        break;
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button, enabled as up in onCreate, opens the drawer instead of
                // navigating up.
                drawerLayout.openDrawer(GravityCompat.START);
                return true;
            case R.id.menu_settings:
                ThemeUtils.openSettings(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Back closes the drawer, then clears a search, then leaves.
     */
    @Override
    public void onBackPressed() {
        EntryListFragment entryList = getShownEntryList();
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else if (entryList != null && !TextUtils.isEmpty(entryList.getSearchQuery())) {
            entryList.clearSearch();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Counts may have changed while the activity was paused.
        reloadNavigation();
    }

    @Override
    protected void onDestroy() {
        // Closes the last navigation cursor before the activity is torn down.
        navigationAdapter.changeCursor(null);
        super.onDestroy();
    }
}
