/*
 * Shows feed entries one per page in a ViewPager, using an SQL query built from the launch extras
 * or restored state (source id, category flag, position, search query) and from the unread-filter
 * and sort preferences. onViewCreated builds the cursor with createCursor, wraps it in one of two
 * pager adapters chosen by AppSettings.showNativeAds(), and moves to the requested entry. With ads
 * on, a MoPubStreamAdPlacer mixes ad pages in, so page indices are mapped to cursor rows through
 * getOriginalPosition and back through getAdjustedPosition. Page changes mark entries read, save
 * the current entry id per source, and send page-number and title-visibility updates to the
 * hosting EntryDetailActivity. A font-size preference change or an ad load or removal rebuilds all
 * pages, and onDestroy closes the cursor.
 */
package feed.reader.app.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.djchokamusic.app.R;
import com.mopub.nativeads.FacebookAdRenderer;
import com.mopub.nativeads.FacebookNative;
import com.mopub.nativeads.MediaViewBinder;
import com.mopub.nativeads.MoPubNativeAdLoadedListener;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.MoPubStreamAdPlacer;
import com.mopub.nativeads.MoPubVideoNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import feed.reader.app.AppSettings;
import feed.reader.app.database.FeedDatabase;
import feed.reader.app.listeners.EntryClickListener;
import feed.reader.app.listeners.PageScrollListener;
import feed.reader.app.ui.EntryDetailActivity;
import feed.reader.app.utils.PreferenceUtils;

import java.util.Arrays;
import java.util.EnumSet;
import timber.log.Timber;

/**
 * Fragment for ViewPager.
 */
public class EntryPagerFragment extends Fragment implements MoPubNativeAdLoadedListener {

    /**
     * onViewCreated builds only one of the two adapters, chosen by AppSettings.showNativeAds().
     * Every later use picks an adapter by the same flag, so the other one stays null.
     */
    private AdPagerAdapter adPagerAdapter;
    private CursorPagerAdapter cursorPagerAdapter;
    private ViewPager viewPager;
    /**
     * Feed id, or category id when isCategory is true. It is also the key under which the current
     * entry id is saved in preferences.
     */
    private long sourceId;
    /**
     * Id of the entry on screen. 0 means no entry was requested, and in that case onViewCreated
     * takes the first row.
     */
    private int entryId;
    /**
     * In category mode, 1 lists entries from all feeds and 2 lists only bookmarked ones. Any other
     * value filters by the category in sourceId. This is not the pager page index.
     */
    private int position;
    private boolean isCategory;
    /**
     * Empty means no text search. A non-empty value adds LIKE clauses and turns off the unread
     * filter.
     */
    private String searchQuery = "";
    private EntryClickListener entryListener;
    private PageScrollListener countListener;
    /**
     * Created in setupNativeAd only when ads are shown and null otherwise, which is why several
     * callers check it.
     */
    private MoPubStreamAdPlacer adPlacer;
    private RequestParameters adParams;

    /**
     * Returns a cursor holding only entries._id, grouped by entries.url so that rows sharing a URL
     * collapse into one. It returns null if the query throws. Example: isCategory true, position 2
     * and search "jazz" give the LIKE clause AND bookmark = 1, with arguments {"jazz","jazz"}.
     */
    private Cursor createCursor(Context context) {
        Cursor cursor = null;

        try {
            FeedDatabase db = FeedDatabase.getInstance(context);
            String selection;
            String[] selectionArgs;

            if (isCategory) {
                // Positions 1 and 2 do not filter by category at all.
                if (1 == position || 2 == position) {
                    if (TextUtils.isEmpty(searchQuery)) {
                        // A null selection with null args selects every entry. The bookmark clause
                        // is added only for position 2 and takes no arguments.
                        selection = null;
                        selectionArgs = null;
                        if (2 == position) {
                            selection = "(bookmark = 1)";
                        }
                    } else {
                        if (2 == position) {
                            // The search term is bound twice, once for the title and once for the
                            // content, so selectionArgs must list it twice in that order.
                            selection = "(entries.title LIKE '%' || ? || '%' OR content LIKE '%' || ? || '%')"
                                    + " AND (bookmark = 1)";
                        } else {
                            selection = "(entries.title LIKE '%' || ? || '%' OR content LIKE '%' || ? || '%')";
                        }
                        selectionArgs = new String[]{searchQuery, searchQuery};
                    }
                } else {
                    // Matches entries of any feed in the category whose id is sourceId. The
                    // category id is bound first, before the search terms.
                    selection = "feed_id IN (SELECT _id FROM feed WHERE category_id = ?)";
                    if (TextUtils.isEmpty(searchQuery)) {
                        selectionArgs = new String[]{String.valueOf(sourceId)};
                    } else {
                        selection += " AND " + "(entries.title LIKE '%' || ? || '%' OR content LIKE '%' || ? || '%')";
                        selectionArgs = new String[]{String.valueOf(sourceId), searchQuery, searchQuery};
                    }
                }
            } else {
                selection = "feed_id = ?";
                if (TextUtils.isEmpty(searchQuery)) {
                    selectionArgs = new String[]{String.valueOf(sourceId)};
                } else {
                    selection += " AND " + "(entries.title LIKE '%' || ? || '%' OR content LIKE '%' || ? || '%')";
                    selectionArgs = new String[]{String.valueOf(sourceId), searchQuery, searchQuery};
                }
            }

            // The unread filter applies only when there is no search and the view is not the
            // bookmarks list. Rows with recent_read = 1 stay in the list alongside the unread
            // ones.
            if ("unread".equals(PreferenceUtils.getEntryFilter(context)) && TextUtils.isEmpty(searchQuery) && 2 != position) {
                // Selection is still null when position 1 had no search, so the clause is used
                // alone instead of being appended.
                if (TextUtils.isEmpty(selection)) {
                    selection = "(unread = 1 OR recent_read = 1)";
                } else {
                    selection += " AND " + "(unread = 1 OR recent_read = 1)";
                }
            }

            String sortOrder;
            // Ties on date_millis are broken by entries._id, descending when the oldest come first
            // and ascending otherwise.
            if (PreferenceUtils.isOldestFirst(context)) {
                sortOrder = "date_millis, entries._id DESC";
            } else {
                sortOrder = "date_millis DESC, entries._id";
            }
            if (TextUtils.isEmpty(searchQuery)) {
                // Only entries._id is selected. The result column is named _id, which is the name
                // the adapters and the lookups read back with getColumnIndex.
                cursor = db.getDatabase().query(true, "entries LEFT JOIN feed ON (feed_id = feed._id)", new String[]{"entries._id"}, selection, selectionArgs,
                        "entries.url", null, sortOrder, null);
            } else {
                cursor = db.getDatabase().query(true, "entries LEFT JOIN feed ON (feed_id = feed._id)", new String[]{"entries._id"}, selection, selectionArgs,
                        "entries.url", null, sortOrder, null);
            }

        } catch (Exception e) {
            // A null cursor yields zero pages: both getCount methods return 0 and onViewCreated
            // skips the entry lookup.
            Timber.e("createCursor() error= %s", e.getMessage());
        }
        return cursor;
    }

    private void setupNativeAd(Activity context) {
        try {
            final EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
                    RequestParameters.NativeAdAsset.TITLE,
                    RequestParameters.NativeAdAsset.TEXT,
                    RequestParameters.NativeAdAsset.ICON_IMAGE,
                    RequestParameters.NativeAdAsset.MAIN_IMAGE,
                    RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT);

            // adParams is reused by every loadAds call in onResume.
            adParams = new RequestParameters.Builder()
                    .location(null)
                    .keywords("")
                    .desiredAssets(desiredAssets)
                    .build();

            // One static layout binder serves both the FacebookAdRenderer and the MoPub static
            // renderer.
            final ViewBinder viewBinderSimple = new ViewBinder.Builder(R.layout.native_ad_static_view_pager)
                    .titleId(R.id.native_title)
                    .textId(R.id.native_text)
                    .mainImageId(R.id.native_main_image)
                    .iconImageId(R.id.native_icon_image)
                    .callToActionId(R.id.native_cta)
                    .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                    .build();

            adPlacer = new MoPubStreamAdPlacer(context);
            final FacebookAdRenderer facebookAdRenderer = new FacebookAdRenderer(viewBinderSimple);
            FacebookNative.setVideoEnabled(true);

            // The Facebook renderer is always registered. The MoPub static and video renderers are
            // added only when AppSettings.useMoPubNativeRenderers() is true.
            adPlacer.registerAdRenderer(facebookAdRenderer);
            if (AppSettings.useMoPubNativeRenderers()) {
                final MoPubVideoNativeAdRenderer moPubVideoNativeAdRenderer = new MoPubVideoNativeAdRenderer(
                        new MediaViewBinder.Builder(R.layout.native_ad_video_view_pager)
                                .titleId(R.id.native_title)
                                .textId(R.id.native_text)
                                .mediaLayoutId(R.id.native_media_layout)
                                .iconImageId(R.id.native_icon_image)
                                .callToActionId(R.id.native_cta)
                                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                                .build());

                final MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(viewBinderSimple);
                adPlacer.registerAdRenderer(moPubStaticNativeAdRenderer);
                adPlacer.registerAdRenderer(moPubVideoNativeAdRenderer);
            }
            // Makes onAdLoaded and onAdRemoved fire below, and each of them rebuilds the pages.
            adPlacer.setAdLoadedListener(this);
        } catch (Exception e) {
            Timber.e("setupNativeAd() error= %s", e.getMessage());
        }
    }

    /**
     * Makes the active adapter report a change. Because both adapters return POSITION_NONE from
     * getItemPosition, every page fragment is recreated.
     */
    private void refreshViewPager() {
        try {
            viewPager.invalidate();
            if (AppSettings.showNativeAds()) {
                adPagerAdapter.notifyDataSetChanged();
            } else {
                cursorPagerAdapter.notifyDataSetChanged();
            }
        } catch (Exception e){
            Timber.e("refreshViewPager() error= %s", e.getMessage());
        }
    }

    /**
     * Records the id first, so selectAdjacentEntry starts from it next time, and then turns the
     * cursor row into a page index. Example: row 3 with one ad page before it becomes page 4.
     */
    private void selectEntry(int entryId) {
        this.entryId = entryId;
        int i = getEntryPosition(entryId);
        if (AppSettings.showNativeAds() && adPlacer != null) {
            // The pager counts the ad pages too, so the cursor row becomes its page index.
            i = adPlacer.getAdjustedPosition(i);
        }

        // When the page actually changes, setCurrentItem fires onPageSelected, which marks the
        // entry read and updates the page number.
        if (getView() != null) {
            ViewPager pager = getView().findViewById(R.id.view_pager);
            pager.setCurrentItem(i);
        }
    }

    // onResume: loads the native ads
    @Override
    public void onResume() {
        // Ads are requested on every resume, using the placer and params built in onViewCreated. A
        // failure is only logged, so the entry pages still show.
        try {
            if(AppSettings.showNativeAds() && adPlacer != null) {
                adPlacer.loadAds(AppSettings.getNativeAdUnitId(), adParams);
            }
        } catch (Exception e) {
            Timber.e("onResume() error= %s", e.getMessage());
        }
        super.onResume();
    }

    // onDestroy: closes the adapter's cursor
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            Cursor cursor = null;
            // Picks the cursor by the same ad flag that chose the adapter. It closes the cursor
            // only if it exists and is still open, and returns early otherwise.
            if(AppSettings.showNativeAds()) {
                if(adPagerAdapter != null && adPagerAdapter.getCursor() != null && !adPagerAdapter.getCursor().isClosed()) {
                    cursor = adPagerAdapter.getCursor();
                } else {
                    return;
                }
            } else {
                if(cursorPagerAdapter != null && cursorPagerAdapter.getCursor() != null && !cursorPagerAdapter.getCursor().isClosed()) {
                    cursor = cursorPagerAdapter.getCursor();
                } else {
                    return;
                }
            }

            cursor.close();
        } catch (Exception e) {
            Timber.e("onDestroy() error= %s", e.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.viewpager, container, false);
        viewPager = rootView.findViewById(R.id.view_pager);
        Intent intent = null;
        Bundle extras;

        // Restored state uses the keys written in onSaveInstanceState(Bundle). Its defaults differ from the intent
        // ones: position 0 and id 0 here, 1 and 1 there.
        if (savedInstanceState != null) {
            extras = savedInstanceState;
            entryId = extras.getInt("entry_id", 0);
            position = extras.getInt("position");
            sourceId = extras.getLong("id");
            isCategory = extras.getBoolean("is_category", true);
            searchQuery = extras.getString("search_query","");
        } else {
            // Without saved state the extras come from the launching intent. If the intent has
            // none, the fields keep their defaults: entryId 0, position 0, sourceId 0, isCategory
            // false and an empty searchQuery.
            assert getActivity() != null;
            intent = getActivity().getIntent();
            if (intent != null && intent.getExtras() != null) {
                extras = intent.getExtras();
                entryId = intent.getIntExtra("entry_id", 0);
                position = intent.getIntExtra("position", 1);
                sourceId = intent.getLongExtra("id", 1);
                isCategory = intent.getBooleanExtra("is_category", true);
                searchQuery = extras.getString("search_query","");
            }
        }

        // Single path for entry changes. With pushState false the page has already moved, so it
        // only marks the entry read. With true it moves the pager. In both cases the id is saved
        // as the last entry for sourceId.
        entryListener = new EntryClickListener() {
            @Override
            public void onEntrySelected(int entryId) {
                onEntrySelected(entryId, true);
            }

            @Override
            public void onEntryContextMenu(int entryId) {
            }

            @Override
            public void onEntrySelected(int entryId, boolean pushState) {
                if(!pushState) {
                    FeedDatabase db = FeedDatabase.getInstance(getActivity());
                    // The entry is fetched by id only to get its URL, and the update is then made
                    // by that URL.
                    db.updateEntryUnreadByUrl(db.getEntryById(entryId).getUrl(), false, true);
                }

                if (pushState) {
                    selectEntry(entryId);
                }
                PreferenceUtils.setSavedEntryId(getActivity(), sourceId, entryId);
            }

        };

        // Turns a pager index into a cursor row before the activity shows it, so ad pages do not
        // shift the displayed number. Size is passed through unchanged.
        countListener = new PageScrollListener() {

            @Override
            public void onPositionChanged(int pos, int size) {
                if(AppSettings.showNativeAds() && adPlacer != null) {
                    pos = adPlacer.getOriginalPosition(pos);
                }
                // The activity may already be gone when the pager reports. The cast requires the
                // host to be an EntryDetailActivity.
                if(getActivity() != null) {
                    ((EntryDetailActivity) getActivity()).updatePageNumber(pos, size);
                }
            }
        };

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is kept in a field because SharedPreferences holds its listeners only
        // weakly. Registering here lets font-size changes reach this fragment.
        PreferenceUtils.registerListener(getActivity(), preferenceListener);
    }

    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the detail font-size key triggers a rebuild, and other keys are ignored.
            final String[] PREFS = {"entry_detail_font_size"};

            // Skips changes while the fragment is not attached or is being removed, because the
            // pager and adapters may not be usable then.
            if (isAdded() && !isDetached() && !isRemoving()) {
                try {
                    if (Arrays.asList(PREFS).indexOf(key) != -1) {
                        refreshViewPager();
                    }
                } catch (Exception ignore) {

                }
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets onOptionsItemSelected receive the font-size menu item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Cursor cursor = null;

        // setupNativeAd must run before AdPagerAdapter is built, because its constructor calls
        // setItemCount on the placer.
        if(AppSettings.showNativeAds()) {
            setupNativeAd(getActivity());
            adPagerAdapter = new AdPagerAdapter(getChildFragmentManager(), createCursor(getActivity()),
                    adPlacer, viewPager);
            cursor = adPagerAdapter.getCursor();
        } else {
            cursorPagerAdapter = new CursorPagerAdapter(getChildFragmentManager(), createCursor(getActivity()));
            cursor = cursorPagerAdapter.getCursor();
        }

        // This local page index hides the position field. It stays 0 if the entry is not found or
        // the cursor is empty.
        int position = 0;
        if (cursor != null) {
            // A requested id is searched for row by row, and the matching row becomes the first
            // page shown. Example: ids 9, 7, 5 with entryId 5 give position 2, and the label shows
            // row 2 of 3.
            if (entryId != 0) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        if (id == entryId) {
                            position = cursor.getPosition();
                            break;
                        }
                        cursor.moveToNext();
                    }

                    countListener.onPositionChanged(position, cursor.getCount());
                    entryListener.onEntrySelected(entryId, false);
                }
            } else {
                // With no requested id, the first row is taken and recorded so that later
                // previous/next moves start from it.
                if (cursor.moveToFirst()) {
                    entryId = cursor.getInt(cursor.getColumnIndex("_id"));
                    entryListener.onEntrySelected(entryId, false);
                }
            }
        }

        // The adapter must be set before setCurrentItem, which the pager clamps to the adapter's
        // page count.
        viewPager.setAdapter(AppSettings.showNativeAds() ? adPagerAdapter : cursorPagerAdapter);
        viewPager.setCurrentItem(position);
        // The listener is added after the first setCurrentItem, so that move does not fire
        // onPageSelected; the first entry was already handled above.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset,
                          int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            // Page selected
            @Override
            public void onPageSelected(int position) {
                // Turns the new page into a cursor row, records its id, marks it read through
                // entryListener and updates the label. Errors, for example from a null cursor, are
                // logged.
                try {
                    Cursor cursor = null;
                    int entryId = 0;

                    if(AppSettings.showNativeAds()) {
                        cursor = adPagerAdapter.getCursor();

                        try {
                            // Hides the activity titles while an ad page is shown. Failures are
                            // ignored so the entry lookup still runs.
                            assert getActivity() != null;
                            ((EntryDetailActivity) getActivity()).setTitlesHidden(adPlacer.isAd(position));
                        } catch (Exception ignore){ }

                        int pos = position;

                        // Mapping the page to a row and back shows whether ads sit before it.
                        // Example: with one ad at page 2, page 5 maps to row 4 and back to 5,
                        // which is greater than 4, so row 4 is used. With no ads before it both
                        // values match and the page index is kept.
                        try {
                            int orgPos = adPlacer.getOriginalPosition(position);
                            int adjPos = adPlacer.getAdjustedPosition(orgPos);
                            if(adjPos > orgPos) {
                                pos = adPlacer.getOriginalPosition(position);
                            }
                        } catch (Exception ignore) {}

                        // If pos is past the last row nothing is selected, but the label below is
                        // still updated.
                        if (cursor.moveToPosition(pos)) {
                            entryId = cursor.getInt(cursor.getColumnIndex("_id"));
                            EntryPagerFragment.this.entryId = entryId;
                            entryListener.onEntrySelected(entryId, false);
                        }
                    } else {
                        cursor = cursorPagerAdapter.getCursor();

                        if (cursor.moveToPosition(position)) {
                            entryId = cursor.getInt(cursor.getColumnIndex("_id"));
                            EntryPagerFragment.this.entryId = entryId;
                            entryListener.onEntrySelected(entryId, false);
                        }
                    }
                    // The raw page index is passed here, and countListener maps it back to a row
                    // when ads are on. Size is the entry count, not the page count.
                    countListener.onPositionChanged(position, cursor.getCount());
                } catch(Exception e) {
                    Timber.e("onPageSelected() error= %s", e.getMessage());
                }
            }

        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) {
            return false;
        }

        // The checked item is the saved font-size index. The preference stores that index as a
        // string, so parseInt needs a numeric value there.
        if (item.getItemId() == R.id.menu_font_size) {
            if (getActivity() != null) {
            int selectedItem = Integer.parseInt(PreferenceUtils.getDetailFontSize(getActivity()));
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.pref_title_item_font_size);
            builder.setSingleChoiceItems(getResources().getStringArray(R.array.pref_font_size_titles), selectedItem,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Choosing the current size just closes the dialog. Any other choice
                            // saves it, which fires preferenceListener and rebuilds the pages.
                            if (selectedItem == which) {
                                dialog.cancel();
                                return;
                            }
                            PreferenceUtils.setDetailFontSize(getActivity(), String.valueOf(which));
                            dialog.dismiss();
                        }

                    });
            builder.show();
            return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * AdPageFragment reads this when it attaches, so the ad pages share this fragment's placer.
     */
    public MoPubStreamAdPlacer getAdPlacer() {
        return adPlacer;
    }

    /**
     * Moves one row forward or back from the current entry. Nothing happens if the current id is
     * not in the cursor or the new row is out of range. Example: going back from row 0 gives -1,
     * which moveToPosition rejects.
     */
    public void selectAdjacentEntry(boolean moveToNext) {
        try {
            int position = getEntryPosition(entryId);
            if (position == -1) {
                return;
            }
            position = moveToNext ? position + 1 : position - 1;
            Cursor cursor = null;
            if(AppSettings.showNativeAds()) {
                cursor = adPagerAdapter.getCursor();
            } else {
                cursor = cursorPagerAdapter.getCursor();
            }
            if (cursor.moveToPosition(position)) {
                int id = cursor.getInt(cursor
                        .getColumnIndex("_id"));

                selectEntry(id);
            }
        } catch (Exception e) {
            Timber.e("selectEntry() error= %s", e.getMessage());
        }
    }

    /**
     * Scans the active adapter's cursor and returns the row index, not the page index, of the
     * first row with that id. It returns -1 if the id is absent or on error, and it leaves the
     * cursor moved.
     */
    public int getEntryPosition(int entryId) {
        try {
            Cursor cursor = null;
            if(AppSettings.showNativeAds()) {
                cursor = adPagerAdapter.getCursor();
            } else {
                cursor = cursorPagerAdapter.getCursor();
            }
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int id = cursor.getInt(cursor
                        .getColumnIndex("_id"));
                if (id == entryId) {
                    return cursor.getPosition();
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Timber.e("getEntryIdPosition() error= %s", e.getMessage());
        }
        return -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", position);
        outState.putInt("entry_id", entryId);
        outState.putLong("id", sourceId);
        outState.putBoolean("is_category", isCategory);
        outState.putString("search_query", searchQuery);
    }

    // onDestroyView: releases the ad placer
    @Override
    public void onDestroyView() {
        // The placer is destroyed with the view. onViewCreated calls setupNativeAd again and
        // builds a new one when the view is recreated.
        try {
            if(AppSettings.showNativeAds() && adPlacer != null) {
                adPlacer.destroy();
            }
        } catch (Exception e) {
            Timber.e("onDestroyView() error= %s", e.getMessage());
        }
        super.onDestroyView();
    }

    /**
     * Each ad insertion shifts page indices, so all pages are rebuilt and position is not used.
     */
    @Override
    public void onAdLoaded(int position) {
        refreshViewPager();
    }

    @Override
    public void onAdRemoved(int position) {
        refreshViewPager();
    }

    /**
     * One pager page that shows an ad view from the parent's placer. It gets the placer in
     * onAttach, so it must be nested in an EntryPagerFragment.
     */
    public static class AdPageFragment extends Fragment {
        private MoPubStreamAdPlacer adPlacer;

        public static AdPageFragment newInstance(int position) {
            final AdPageFragment adPageFragment = new AdPageFragment();
            final Bundle args = new Bundle();
            // Only the page index goes into the arguments. The placer is fetched on attach
            // instead.
            args.putInt("ad_position", position);
            adPageFragment.setArguments(args);
            return adPageFragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // With no placer, the page has no view.
            if(adPlacer != null) {
                assert getArguments() != null;
                final int position = getArguments().getInt("ad_position");
                // Asks the placer to fill ads within five pages on either side before it fetches
                // the view for this index.
                adPlacer.placeAdsInRange(position - 5, position + 5);
                return adPlacer.getAdView(position, null, container);
            }
            return null;
        }

        @Override
        public void onAttach(Context context) {
            assert getParentFragment() != null;
            // The cast throws ClassCastException unless getParentFragment() returns an EntryPagerFragment. The
            // placer is read before super.onAttach runs.
            adPlacer = ((EntryPagerFragment) getParentFragment()).getAdPlacer();
            super.onAttach(context);
        }
    }

    /**
     * Mixes entry pages and ad pages. Its page count is the placer's adjusted count for the
     * cursor's rows, so each page index has to be mapped to a row.
     */
    private static class AdPagerAdapter extends FragmentStatePagerAdapter {

        private Cursor cursor;
        private MoPubStreamAdPlacer adPlacer;
        private ViewPager viewPager;
        /**
         * Stays true until an ad slot first lands on the current page, and on that one occasion
         * the entry is shown instead.
         */
        private boolean initialAdPending = true;

        AdPagerAdapter(FragmentManager fm, Cursor cursor, MoPubStreamAdPlacer adPlacer,
                       ViewPager viewPager) {
            super(fm);
            this.cursor = cursor;
            this.adPlacer = adPlacer;
            // The placer needs the item count before it can place ads. A null cursor counts as 0
            // rows.
            this.adPlacer.setItemCount(this.cursor != null ? this.cursor.getCount() : 0);
            this.viewPager = viewPager;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager drop and recreate every page on each
            // data-set change. This is how refreshViewPager rebuilds pages after a font size
            // change or an ad change.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // Places ads within five pages on each side of the requested page, so the isAd check
            // below takes them into account.
            adPlacer.placeAdsInRange(position - 5, position + 5);

            if (adPlacer.isAd(position)) {
                if (initialAdPending) {
                    // Only once: show the entry instead of an ad on the page that is already current.
                    if (viewPager != null && viewPager.getCurrentItem() == position) {
                        // Here the page index is used directly as a row, without mapping.
                        if (cursor.moveToPosition(position)) {
                            initialAdPending = false;
                            int id = cursor.getInt(cursor.getColumnIndex("_id"));
                            return EntryDetailFragment.newInstance(id);
                        }
                    }
                }
                return AdPageFragment.newInstance(position);
            }
            // When ads are present, the page maps to its original row. With no ads, the adjusted
            // count equals the row count and the index is used as it is. Example: 10 rows and 2
            // ads give 12 pages, so page 7 goes through getOriginalPosition.
            int cursorCount = cursor != null ? cursor.getCount() : 0;
            int pos = adPlacer.getAdjustedCount(cursor != null ? cursor.getCount() : 0) > cursorCount
                    ? adPlacer.getOriginalPosition(position) : position;
            if (cursor.moveToPosition(pos)) {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                return EntryDetailFragment.newInstance(id);
            } else if(AppSettings.showEmptyEntryPage()) {
                return new EmptyEntryFragment();
            }
            return null;
        }

        @Override
        public int getCount() {
            // The row count plus the placed ads, or 0 with a null cursor.
            return adPlacer.getAdjustedCount(cursor != null ? cursor.getCount() : 0);
        }

        public Cursor getCursor() {
            return cursor;
        }
    }

    /**
     * Used when ads are off: there is one page per row, and the page index equals the cursor row.
     */
    private static class CursorPagerAdapter extends FragmentStatePagerAdapter {

        private Cursor cursor;

        CursorPagerAdapter(FragmentManager fm, Cursor cursor) {
            super(fm);
            this.cursor = cursor;
        }

        @Override
        public int getItemPosition(Object object) {
            // Makes every page be recreated on notifyDataSetChanged, as in AdPagerAdapter.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // The pager asks only for indices below getCount, so a null cursor, which gives 0
            // pages, never reaches this line.
            if (cursor.moveToPosition(position)) {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                return EntryDetailFragment.newInstance(id);
            }
            return null;
        }

        @Override
        public int getCount() {
            return cursor != null ? cursor.getCount() : 0;
        }

        public Cursor getCursor() {
            return cursor;
        }
    }

}
