/*
 * Exercises the entry detail pager, its menu actions, volume-key paging, and settings changes as
 * MainActivity shows them. launchWithEntries stores three entries of feed 1 a minute apart and
 * launches. openEntry clicks a row and follows the started intent by hand. The pager's pages are
 * fragments, so currentPage asks the adapter for the current item's fragment and reads its view.
 * Settings are toggled on a SettingsActivity built from main's started intent, and their effect is
 * checked back on main after the looper runs.
 */
package feed.reader.app.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.djchokamusic.app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import feed.reader.app.AppLauncher;
import feed.reader.app.database.FeedDatabase;
import feed.reader.app.model.Article;
import feed.reader.app.utils.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The entry detail opened from All items, the settings screen and the theme.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryDetailActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same database that the launched activities read and write.
     */
    private final FeedDatabase db = FeedDatabase.getInstance(app);

    @After
    public void tearDown() {
        AppLauncher.reset();
    }

    private Activity launchWithEntries() throws Exception {
        long now = System.currentTimeMillis();
        String[] titles = {"First", "Second", "Third"};
        for (int i = 0; i < titles.length; i++) {
            // Entry i is i minutes older and its URL ends in /e/i, so First is e/0 and the newest.
            db.insertEntry(app, new Article(1, 4, titles[i], "", "", now - i * 60000L,
                    "http://www.example.com/e/" + i, "", "<p>" + titles[i] + " text</p>", titles[i]));
        }
        return AppLauncher.launch();
    }

    private Activity openEntry(Activity main, String title) throws Exception {
        AppLauncher.row(main, title).performClick();
        return AppLauncher.follow(shadowOf(main).getNextStartedActivity());
    }

    private static View currentPage(Activity detail) {
        ViewPager pager = detail.findViewById(R.id.view_pager);
        // Gives null while the pager has no children yet; otherwise takes the view of the fragment
        // the adapter returns for the current item.
        return pager.getChildAt(0) == null ? null
                : ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    private static String currentTitle(Activity detail) {
        return ((TextView) currentPage(detail).findViewById(R.id.entry_title)).getText().toString();
    }

    private static int color(Activity activity, int attr) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so value.data holds the final colour.
        activity.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    @Test
    public void pagingMarksTheShownEntriesReadAndTheListShowsIt() throws Exception {
        Activity main = launchWithEntries();
        Activity detail = openEntry(main, "Second");
        assertEquals("Second", currentTitle(detail));

        ((ViewPager) detail.findViewById(R.id.view_pager)).setCurrentItem(2);
        AppLauncher.idle();
        assertEquals("Third", currentTitle(detail));
        // Second, shown on open, and Third, shown after paging, are now read; First was never
        // shown and stays unread.
        assertFalse(db.getEntryByUrl("http://www.example.com/e/1").isUnread());
        assertFalse(db.getEntryByUrl("http://www.example.com/e/2").isUnread());
        assertTrue(db.getEntryByUrl("http://www.example.com/e/0").isUnread());
        // The saved entry id for feed 1 follows the last page shown.
        assertEquals(db.getEntryByUrl("http://www.example.com/e/2").getId(), PreferenceUtils.getSavedEntryId(app, 1));

        detail.onBackPressed();
        AppLauncher.idle();
        // Back on the list, read rows take the secondary text colour and unread rows the primary.
        int secondary = color(main, R.attr.appTextColorSecondary);
        assertEquals(secondary, ((TextView) AppLauncher.row(main, "Third").findViewById(R.id.titleTextView)).getCurrentTextColor());
        assertEquals(color(main, R.attr.appTextColorPrimary),
                ((TextView) AppLauncher.row(main, "First").findViewById(R.id.titleTextView)).getCurrentTextColor());
    }

    @Test
    public void fontSizeDialogResizesTheContent() throws Exception {
        Activity detail = openEntry(launchWithEntries(), "First");

        shadowOf(detail).clickMenuItem(R.id.menu_font_size);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking item 3 of the font size dialog stores "3" and sets the WebView default font size
        // to 24.
        dialog.getListView().performItemClick(null, 3, 3);
        AppLauncher.idle();

        assertEquals("3", PreferenceUtils.getDetailFontSize(app));
        assertEquals(24, ((WebView) currentPage(detail).findViewById(R.id.entry_content)).getSettings().getDefaultFontSize());
    }

    @Test
    public void shareSendsTheTitleAndUrl() throws Exception {
        Activity detail = openEntry(launchWithEntries(), "First");

        shadowOf(detail).clickMenuItem(R.id.menu_share);

        Intent chooser = shadowOf(detail).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the title and the URL, separated by a newline.
        assertEquals("First\nhttp://www.example.com/e/0", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void volumeKeysPageThroughTheEntries() throws Exception {
        // The volume_keys preference has to be set before the detail opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("volume_keys", true).commit();
        Activity detail = openEntry(launchWithEntries(), "First");

        // onKeyDown returns true when it handles the key; volume down moves to the next, older
        // entry and volume up moves back.
        assertTrue(detail.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        AppLauncher.idle();
        assertEquals("Second", currentTitle(detail));

        detail.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        AppLauncher.idle();
        assertEquals("First", currentTitle(detail));
    }

    private CheckBoxPreference setting(Activity main, String key) throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        // Builds the settings activity main asked for; its preference fragment sits in
        // android.R.id.content.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        return (CheckBoxPreference) fragment.findPreference(key);
    }

    @Test
    public void aSettingsChangeReachesTheList() throws Exception {
        Activity main = launchWithEntries();

        // Checking oldest_first in settings reverses the order on main once the looper runs.
        setting(main, "oldest_first").setChecked(true);
        AppLauncher.idle();

        assertEquals(Arrays.asList("Third", "Second", "First"),
                AppLauncher.rowTexts((RecyclerView) main.findViewById(R.id.entry_list), R.id.titleTextView));
    }

    @Test
    public void darkThemeIsAppliedWhenTheScreenComesBack() throws Exception {
        Activity main = launchWithEntries();
        int lightText = color(main, R.attr.appTextColorPrimary);

        setting(main, "dark_theme").setChecked(true);
        // Pausing and resuming main after the theme change gives a new activity instance, which
        // the controller now holds.
        AppLauncher.controller.pause().resume();
        AppLauncher.idle();
        Activity recreated = AppLauncher.controller.get();
        assertTrue(recreated != main);

        int darkText = color(recreated, R.attr.appTextColorPrimary);
        // The dark theme resolves a different primary text colour, and the recreated list rows use
        // it.
        assertTrue(darkText != lightText);
        assertEquals(darkText, ((TextView) AppLauncher.row(recreated, "First").findViewById(R.id.titleTextView)).getCurrentTextColor());
    }
}
