/*
 * Shows one stored entry, whose id comes from the "entry_id" argument. refresh queries the entry
 * joined with its feed and fills the title, feed name, date and a WebView with the content. It
 * also caches title and url, which the share and open-in-browser menu actions use. refresh runs
 * when the view is created and again after a granted permission, and it does nothing without a
 * view and an activity.
 */
package feed.reader.app.ui.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.djchokamusic.app.R;

import feed.reader.app.database.FeedDatabase;
import feed.reader.app.util.DateFormatter;
import feed.reader.app.utils.PreferenceUtils;
import feed.reader.app.utils.ThemeUtils;

/**
 * One page of the entry detail: the entry's title, feed, date and content.
 */
public class EntryDetailFragment extends Fragment {

    /**
     * Content font sizes, indexed like pref_font_size_titles.
     */
    private static final int[] FONT_SIZES = {14, 16, 20, 24};

    /**
     * Set by refresh. Both are null until a row is found, so until then the menu actions fall
     * through to super.
     */
    private String title;
    private String url;

    public static EntryDetailFragment newInstance(int entryId) {
        EntryDetailFragment fragment = new EntryDetailFragment();
        Bundle args = new Bundle();
        // The key must match the read in refresh.
        args.putInt("entry_id", entryId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so this fragment receives the share and open-in-browser items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_entry_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh();
    }

    /**
     * Shows the entry as it is stored now.
     */
    public void refresh() {
        View view = getView();
        // Called before the view exists or after detach, it leaves everything unchanged.
        if (view == null || getActivity() == null) {
            return;
        }
        // The LEFT JOIN keeps the entry even when its feed row is missing, in which case the feed
        // title is null. The result columns 0 to 5 are read by index below.
        Cursor cursor = FeedDatabase.getInstance(getActivity()).getDatabase().rawQuery(
                "SELECT entries.title, feed.title, entries.date, entries.date_millis, entries.content, entries.url"
                        + " FROM entries LEFT JOIN feed ON (entries.feed_id = feed._id) WHERE entries._id = ?",
                new String[]{String.valueOf(getArguments().getInt("entry_id"))});
        try {
            // If no row matches the id, the views keep whatever they showed before.
            if (!cursor.moveToFirst()) {
                return;
            }
            title = cursor.getString(0);
            url = cursor.getString(5);
            // A date_millis of 0 means there is no parsed time, so the text date column is
            // formatted with DateFormatter instead.
            long dateMillis = cursor.getLong(3);

            ((TextView) view.findViewById(R.id.entry_title)).setText(title);
            ((TextView) view.findViewById(R.id.entry_feed)).setText(cursor.getString(1));
            ((TextView) view.findViewById(R.id.entry_date)).setText(dateMillis != 0
                    ? DateUtils.formatDateTime(getActivity(), dateMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)
                    : DateFormatter.formatDate(cursor.getString(2)));

            WebView contentView = view.findViewById(R.id.entry_content);
            // The clamped preference index picks the WebView's default font size.
            contentView.getSettings().setDefaultFontSize(FONT_SIZES[getFontSizeIndex()]);
            // Null or empty content loads an empty page. The entry URL serves as the base, so
            // relative links in the content resolve against it.
            contentView.loadDataWithBaseURL(url, TextUtils.isEmpty(cursor.getString(4)) ? "" : cursor.getString(4),
                    "text/html", "UTF-8", null);
        } finally {
            // Runs on the early return too, so the cursor is always closed.
            cursor.close();
        }
    }

    private int getFontSizeIndex() {
        try {
            int index = Integer.parseInt(PreferenceUtils.getDetailFontSize(getActivity()));
            // Out-of-range values are clamped to the array: "7" gives index 3, which is size 24,
            // and "-1" gives index 0, which is size 14.
            return Math.max(0, Math.min(FONT_SIZES.length - 1, index));
        } catch (NumberFormatException e) {
            // A non-numeric or null preference falls back to index 1, which is size 16.
            return 1;
        }
    }

    /**
     * The answer to the permission request that the page's content made; granted shows it again.
     */
    public void onPermissionResult(boolean granted) {
        if (granted) {
            refresh();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without a URL from a successful refresh, neither action is handled here.
        if (TextUtils.isEmpty(url) || getActivity() == null) {
            return super.onOptionsItemSelected(item);
        }
        switch (item.getItemId()) {
            case R.id.menu_share:
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                // The shared text is the title, a newline, then the URL.
                intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + url);
                startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
                return true;
            case R.id.menu_open_in_browser:
                ThemeUtils.openUrl(getActivity(), url);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
