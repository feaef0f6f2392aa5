/*
 * Shows a swipe-refreshable grid of feed entries for one feed, one category, or the category
 * positions that list every entry or only bookmarked ones. The entries are read from the local
 * database through a cursor loader whose row limit grows as the user scrolls. The entry adapter
 * may be wrapped by a native-ad adapter and then by a header adapter that holds a looping banner
 * pager built from JSON kept in preferences. Sync jobs report through broadcasts that start and
 * stop the refresh spinner, and each stop of the spinner also calls restartLoader. A search either
 * filters the local query or fetches results online, saves them and reloads, while preference
 * changes reload the list, scroll it or rebuild the banners.
 */
package feed.reader.app.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import timber.log.Timber;

import com.asksira.loopingviewpager.LoopingViewPager;
import com.djchokamusic.app.R;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.header.recycler.HeaderRecyclerAdapter;
import com.header.recycler.HeaderViewCreator;
import com.mopub.nativeads.FacebookAdRenderer;
import com.mopub.nativeads.FacebookNative;
import com.mopub.nativeads.MediaViewBinder;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubRecyclerAdapter;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.MoPubVideoNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.rd.PageIndicatorView;

import feed.reader.app.AppSettings;
import feed.reader.app.adapter.BannerPagerAdapter;
import feed.reader.app.adapter.EntryAdapter;
import feed.reader.app.database.FeedDatabase;
import feed.reader.app.database.FeedRepository;
import feed.reader.app.jobs.HeaderBannerJob;
import feed.reader.app.jobs.InstantSyncJob;
import feed.reader.app.listeners.EndlessScrollListener;
import feed.reader.app.listeners.EntryClickListener;
import feed.reader.app.models.Banner;
import feed.reader.app.model.Category;
import feed.reader.app.model.Feed;
import feed.reader.app.parser.FeedParser;
import feed.reader.app.ui.EntryDetailActivity;
import feed.reader.app.ui.MainActivity;
import feed.reader.app.utils.HttpClientFactory;
import feed.reader.app.utils.PreferenceUtils;
import feed.reader.app.utils.ThemeUtils;
import feed.reader.app.views.RecyclerEmptyErrorView;
import feed.reader.app.views.SpacingItemDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lifecycle order matters here: onCreateView reads the source from saved state or arguments before
 * showsBanner is asked, onViewCreated builds the adapters including headerAdapter, and
 * onActivityCreated then fills the banner header. The fragment is its own callback for loader id
 * -2 and the refresh listener of the swipe layout.
 */
public class EntryListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Broadcast actions that onResume adds to the sync receiver's filter; the receiver compares
     * each incoming action against these same literals.
     */
    private static final String[] SYNC_ACTIONS = new String[]{
            "SYNC_START",
            "SYNC_FINISH"
    };

    /**
     * Navigation position; in category mode createCursor treats 1 as every entry and 2 as
     * bookmarked entries only, and any other value filters by category id.
     */
    private int sourcePosition;
    /**
     * Feed or category id; 1 is the only id for which the banner header is shown. It also keys the
     * saved scroll entry and the updated flags in preferences.
     */
    private long sourceId;
    private boolean isCategory;
    /**
     * Entry id to scroll to once data is loaded, with 0 meaning none; onResume fills it from the
     * saved id and onLoadFinished clears it after scrolling.
     */
    private int pendingEntryId;

    private RecyclerEmptyErrorView recyclerView;
    /**
     * Row limit this fragment last read or raised, compared in onLoadFinished with the stored
     * preference limit; it is saved and restored so a recreated fragment keeps it.
     */
    private int entryListLimit;
    /**
     * Kept so attachScrollListener can remove the previous listener before adding a new one, so
     * repeated calls replace it instead of stacking listeners.
     */
    private EndlessScrollListener scrollListener;

    private SwipeRefreshLayout swipeRefresh;
    private View emptyView;

    /**
     * Wraps either the entry adapter or the ad adapter; slot 0 holds an empty view and slot 1 the
     * banner or an empty hidden view. It is only built for the banner source.
     */
    private HeaderRecyclerAdapter<EntryAdapter.EntryHolder> headerAdapter;
    private EntryAdapter entryAdapter;
    /**
     * Ad adapter around entryAdapter when ads are enabled; setupAds assigns it, loadAds feeds it
     * and onDestroyView destroys it.
     */
    private MoPubRecyclerAdapter adRecyclerAdapter;
    private RequestParameters adRequestParameters;


    private LoopingViewPager bannerPager;
    private PageIndicatorView bannerIndicator;

    /**
     * Banner layout inflated in onCreateView only for the banner source; every header creator used
     * for slot 1 returns this same view instance.
     */
    private View headerView;
    /**
     * Current search text, empty when not searching; createCursor adds its LIKE clauses only when
     * it is non-empty, and it is saved and restored with the instance state.
     */
    private String searchQuery = "";

    /**
     * Set by onResume and cleared by the next onLoadFinished, so a pending scroll is retried once
     * per resume even when the list limit has not changed.
     */
    private boolean resumed = false;
    /**
     * Entry id from the last context-menu callback, read by others through getLastClickedEntryId.
     */
    private int lastClickedEntryId;

    /**
     * reloads the entries, scrolls to the top or reloads the banners when the matching preference changes
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                    // "header_banner_data" appears in both the reload list and the banner list, so
                    // a change to it reloads the cursor and also rebuilds the banner pager.
                    String[] reloadKeys = {"view_mode", "oldest_first", "global_refresh", "header_banner_data"};
                    String[] scrollKeys = {"toolbar_clicked"};
                    String[] bannerKeys = {"header_banner_data"};

                    // Changes can arrive while the fragment is detached or being removed; its
                    // loader manager and views are then left alone.
                    if (isAdded() && !isDetached() && !isRemoving()) {
                        if (Arrays.asList(reloadKeys).indexOf(key) != -1) {
                            restartLoader();
                        }
                        if (Arrays.asList(scrollKeys).indexOf(key) != -1) {
                            scrollToTop();
                        }
                        if (Arrays.asList(bannerKeys).indexOf(key) != -1) {
                            loadBanners();
                        }
                    }
                }
            };

    /**
     * reacts on the start and the end of a sync of this or all sources
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded() || isDetached()) {
                return;
            }
            // Only a visible fragment reacts, so hidden pages ignore syncs and catch up through
            // the reload in onResume.
            if (!isVisible()) {
                return;
            }
            if (intent == null) {
                return;
            }

            // -100 marks a broadcast without an "id" extra; unless sourceId is -100 itself, such a
            // broadcast lands in the other-source branch below.
            long id = -100L;
            if (intent.getExtras() != null && intent.hasExtra("id")) {
                id = intent.getExtras().getLong("id");
            }
            String action = intent.getAction();

            // Example with sourceId 1: a start for id 1 shows the spinner and a finish hides it; a
            // finish for id 7 only reloads the list; a finish for id -1 stops the spinner, which
            // also reloads.
            if (id == sourceId) {
                if ("SYNC_START".equals(action)) {
                    startRefreshAnimation();
                } else if ("SYNC_FINISH".equals(action)) {
                    stopRefreshAnimation();
                }
            } else if (id != -1L) {
                // another source has been synced
                if ("SYNC_FINISH".equals(action)) {
                    restartLoader();
                }
            } else if ("SYNC_FINISH".equals(action)) {
                stopRefreshAnimation();
            }
        }
    };

    /**
     * @return a grid layout manager with the number of columns of the current view mode
     */
    private RecyclerView.LayoutManager createLayoutManager(Resources resources) {
        // The same compact-or-large column choice is made in createItemDecoration and
        // configureSpanSizes, all from the same preference, so grid, spacing and spans agree.
        final int columns;

        if (PreferenceUtils.isCompactLayout(getActivity())) {
            columns = resources.getInteger(R.integer.num_entry_columns_compact);
        } else {
            columns = resources.getInteger(R.integer.num_entry_columns_large);
        }

        return new GridLayoutManager(getActivity(), columns);
    }

    /**
     * will create a new instance of this class with the specified arguments
     */
    public static EntryListFragment newInstance(int position, long id, boolean isCategory) {
        // The keys match those onCreateView reads and onSaveInstanceState writes, so first
        // creation and recreation go through one path.
        final Bundle arguments = new Bundle();
        final EntryListFragment f = new EntryListFragment();

        arguments.putInt("position", position);
        arguments.putLong("id", id);
        arguments.putBoolean("is_category", isCategory);

        f.setArguments(arguments);

        return f;
    }

    /**
     * Builds the native-ad adapter around the entry adapter, registers its renderers, installs it
     * through setUpAdapter and asks for the first ads. Any exception falls back to installing the
     * plain entry adapter, so the list still appears without ads.
     */
    private void setupAds(Activity context, EntryAdapter adapter) {
        try {
            final EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
                    RequestParameters.NativeAdAsset.TITLE, RequestParameters.NativeAdAsset.TEXT,
                    RequestParameters.NativeAdAsset.ICON_IMAGE,
                    RequestParameters.NativeAdAsset.MAIN_IMAGE,
                    RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT
            );
            // Ads are requested without location, with empty keywords, and only for the listed
            // title, text, icon, image and call-to-action assets.
            adRequestParameters = new RequestParameters.Builder()
                    .location(null)
                    .keywords("")
                    .desiredAssets(desiredAssets)
                    .build();

            // Server positioning lets the ad service decide where ads are placed between the
            // entries.
            adRecyclerAdapter = new MoPubRecyclerAdapter(context, adapter,
                    new MoPubNativeAdPositioning.MoPubServerPositioning());


            // This binder maps ad fields onto the static list layout; it is shared by the Facebook
            // renderer and, when video ads are enabled, by the static renderer too.
            final ViewBinder viewBinder = new ViewBinder.Builder(R.layout.native_ad_static_list)
                    .titleId(R.id.native_title).textId(R.id.native_text)
                    .mainImageId(R.id.native_main_image)
                    .iconImageId(R.id.native_icon_image)
                    .callToActionId(R.id.native_cta)
                    .privacyInformationIconImageId(
                            R.id.native_privacy_information_icon_image
                    )
                    .build();


            // Set up an ad renderer, which is responsible for rendering
            // the ad data into the ad views.
            final FacebookAdRenderer adRenderer = new FacebookAdRenderer(viewBinder);
            FacebookNative.setVideoEnabled(true);
            adRecyclerAdapter.registerAdRenderer(adRenderer);

            // With video ads enabled, a video renderer for the media layout and a static renderer
            // are added to the same ad adapter next to the Facebook renderer.
            if (AppSettings.isVideoAdsEnabled()) {
                final MoPubVideoNativeAdRenderer adVideoRenderer = new MoPubVideoNativeAdRenderer(
                        new MediaViewBinder.Builder(R.layout.native_ad_video_list)
                                .titleId(R.id.native_title).textId(R.id.native_text)
                                .mediaLayoutId(R.id.native_media_layout)
                                .iconImageId(R.id.native_icon_image)
                                .callToActionId(R.id.native_cta)
                                .privacyInformationIconImageId(
                                        R.id.native_privacy_information_icon_image
                                )
                                .build());

                final MoPubStaticNativeAdRenderer adStaticRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
                adRecyclerAdapter.registerAdRenderer(adStaticRenderer);
                adRecyclerAdapter.registerAdRenderer(adVideoRenderer);
            }

            // The ad adapter is installed before loadAds, so ads load into the adapter the list
            // already shows.
            setUpAdapter(adRecyclerAdapter);

            loadAds(true);

        } catch (Exception e) {
            // Reached when any ad step throws; entryAdapter is the same adapter onViewCreated
            // passed in.
            setUpAdapter(entryAdapter);
        }
    }

    /**
     * Sets layout manager and decoration, then installs the given adapter inside the header
     * adapter or directly, and finally links the empty view and the scroll listener, which needs
     * the layout manager already in place.
     */
    private void setUpAdapter(RecyclerView.Adapter adapter) {
        // setup the view layout
        setupLayout();
        recyclerView.setHasFixedSize(true);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Only the banner source gets the header adapter; if building it throws, the given adapter
        // is installed without headers.
        if (showsBanner()) {
            try {
                headerAdapter = new HeaderRecyclerAdapter<>(adapter);
                headerAdapter.setShowHeadersWhenEmpty(false);

                final HeaderViewCreator dummy =
                        new HeaderViewCreator() {
                            @Override
                            public View createView(final ViewGroup parent) {
                                final View dummy = new View(getActivity());
                                dummy.setId(R.id.dummy_header_view);
                                return dummy;
                            }
                        };

                final HeaderViewCreator header = new HeaderViewCreator() {
                    @Override
                    public View createView(final ViewGroup parent) {
                        return headerView;
                    }
                };

                // Slot 0 holds an empty view and slot 1 the banner, which lines up with the span
                // lookup that gives position 1 the whole row.
                headerAdapter.setHeader(dummy, 0);
                headerAdapter.setHeader(header, 1);
                recyclerView.setAdapter(headerAdapter);
                // Whether any header is registered selects between the header span rule and one
                // item per row in configureSpanSizes.
                configureSpanSizes(headerAdapter.getHeaderCount() > 0);

            } catch (Exception e) {
                recyclerView.setAdapter(adapter);
            }
        } else {
            recyclerView.setAdapter(adapter);
        }

        recyclerView.setEmptyView(emptyView);
        attachScrollListener();

    }

    /**
     * The banner needs the feature switch and source id 1; every path that touches headerView,
     * bannerPager or headerAdapter checks this first.
     */
    private boolean showsBanner() {
        return AppSettings.isHeaderBannerEnabled() && 1 == sourceId;
    }

    /**
     * Expects an object with a boolean "isEnabled" and a "banners" array whose items carry
     * "image", "url" and an optional "name". A missing top-level key throws into the empty catch,
     * leaving slot 1 as it was.
     */
    private void loadBanners() {
        if (showsBanner()) {
            try {
                String jsonString = PreferenceUtils.getHeaderBannerData(getActivity());

                // Empty stored data skips parsing and goes straight to hiding the header.
                if (!TextUtils.isEmpty(jsonString)) {
                    final JSONObject mainJson;
                    final ArrayList<Banner> items;

                    JSONArray bannersArray;

                    items = new ArrayList<>();
                    mainJson = new JSONObject(jsonString);
                    boolean isEnabled = mainJson.getBoolean
                            ("isEnabled");
                    bannersArray = mainJson.getJSONArray("banners");

                    for (int j = 0; j < bannersArray.length(); j++) {
                        final Banner banner = new Banner();
                        try {
                            final JSONObject bannerObject = bannersArray.getJSONObject(j);


                            // isNull is true for an absent key and for a JSON null, so the name
                            // stays unset in both cases.
                            if (!bannerObject.isNull("name")) {
                                banner.setName(bannerObject.getString
                                        ("name"));
                            }
                            // getString throws when "image" or "url" is absent, dropping just this
                            // item through the inner catch; a value blank after trimming drops it
                            // too, e.g. an item with url " " is skipped.
                            String image = bannerObject.getString
                                    ("image").trim();
                            String url = bannerObject.getString
                                    ("url").trim();

                            if (!TextUtils.isEmpty(image) && !TextUtils.isEmpty(url)) {
                                banner.setImage(image);
                                banner.setUrl(url);

                                items.add(banner);
                            }
                        } catch (Exception e) {
                            // the banner is skipped
                        }
                    }
                    // Both the flag and at least one valid banner are required; otherwise control
                    // falls through to hiding slot 1.
                    if (isEnabled && !items.isEmpty()) {
                        final BannerPagerAdapter adapter = new BannerPagerAdapter
                                (getActivity(), items, true);
                        bannerPager.setAdapter(adapter);

                        // let the view pager know it has an indicator
                        this.bannerIndicator.setCount(bannerPager.getIndicatorCount());
                        bannerPager.setIndicatorPageChangeListener(new LoopingViewPager
                                .IndicatorPageChangeListener() {
                            @Override
                            public void onIndicatorPageChange(int progress) {
                                // The indicator field is checked because this callback can fire
                                // from the pager after the field changed.
                                if (bannerIndicator != null) {
                                    bannerIndicator.setSelection(progress);
                                }
                            }

                            @Override
                            public void onIndicatorProgress(int progress, float positionOffset) {

                            }


                        });

                        // Dragging pauses auto-scroll through setBannerAutoPlay(true); idle and
                        // settling states resume it.
                        bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrollStateChanged(int state) {

                                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                                    setBannerAutoPlay(true);
                                } else {
                                    setBannerAutoPlay(false);
                                }
                            }

                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                            }


                            @Override
                            public void onPageSelected(int position) {
                            }

                        });

                        // Slot 1 gets the banner view back and the header adapter rebinds; the
                        // return skips the hide call below.
                        setHiddenHeader(false);
                        headerAdapter.notifyDataSetChanged();
                        return;
                    }


                }

                // Reached when the data is empty, disabled or holds no valid banner; slot 1 then
                // shows an empty view with the hidden id.
                setHiddenHeader(true);

            } catch (Exception e) {
            }
        }
    }

    /**
     * Called by setUpAdapter before an adapter is set; the decoration uses the same column count
     * as the layout manager.
     */
    private void setupLayout() {
        RecyclerView.LayoutManager layoutManager = createLayoutManager(getResources());
        SpacingItemDecoration itemDecoration = createItemDecoration(getResources());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(itemDecoration);
    }

    /**
     * Called from setUpAdapter, onResume and after saved search results; the cast needs the
     * GridLayoutManager that createLayoutManager makes.
     */
    private void attachScrollListener() {
        try {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                try {
                    recyclerView.removeOnScrollListener(scrollListener);
                } catch (Exception e) {
                    Timber.e("setRecyclerViewOnScrollListener(0) error= %s", e.getMessage());
                }
                scrollListener = new EndlessScrollListener((GridLayoutManager)
                        recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page, int totalItemCount) {

                        // The stored preference, not the field, is the limit compared here.
                        final int currentEntryListLimit =
                                PreferenceUtils.getEntryListLimit(getActivity());

                        // raise the limit once the end of the list is reached
                        if (totalItemCount >= currentEntryListLimit) {

                            // Example: a stored limit of 50 and an increment of 20 give 70; field
                            // and preference both become 70 before the loader reruns createCursor
                            // with LIMIT 70. With fewer rows than the limit, totalItemCount stays
                            // below it and nothing changes.
                            final int newEntryListLimit =
                                    PreferenceUtils.getEntryListLimit(getActivity())
                                            + AppSettings.getEntryListLimitIncrement();
                            entryListLimit = newEntryListLimit;

                            PreferenceUtils.setEntryListLimit(
                                    getActivity(), newEntryListLimit
                            );

                            restartLoader();
                        }
                    }
                };

                recyclerView.addOnScrollListener(scrollListener);
            }
        } catch (Exception e) {
            Timber.e("setRecyclerViewOnScrollListener() error= %s", e.getMessage());
        }
    }

    /**
     * @return true when the feed should auto update else false
     */
    private boolean isFeedAutoUpdate() {
        // Any failure, including a null feed making isAutoUpdate throw, is logged and counts as
        // auto update enabled.
        try {
            final Feed feed = FeedDatabase.getInstance(getActivity()).getFeed(sourceId);

            return feed.isAutoUpdate();
        } catch (Exception e) {
            Timber.e("isFeedAutoUpdate() error= %s", e.getMessage());
            return true;
        }
    }

    /**
     * @return true when the category auto update is enabled
     */
    private boolean isCategoryAutoUpdate() {
        // Same rule as for feeds: a failed lookup or null category is logged and treated as auto
        // update enabled.
        try {
            final Category category = FeedDatabase.getInstance(getActivity()).getCategory(sourceId);

            return category.isAutoUpdate();
        } catch (Exception e) {
            Timber.e("isCategoryAutoUpdate() error= %s", e.getMessage());
            return true;
        }
    }

    /**
     * will set the swipe refresh layout to true
     */
    private void startRefreshAnimation() {
        try {
            // An already spinning layout is left alone; the change is posted 150 ms later on the
            // animation timeline.
            if (swipeRefresh != null && !swipeRefresh.isRefreshing()) {
                swipeRefresh.postOnAnimationDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRefreshing(true);
                    }
                }, 150);
            }
        } catch (Exception e) {
            Timber.e("onRefreshStarted() error= %s", e.getMessage());
        }
    }

    /**
     * will set the swipe refresh layout to false
     */
    private void stopRefreshAnimation() {
        // Clears the one-shot force flag that onViewCreated and fetchEntries read to decide on a
        // sync.
        if (PreferenceUtils.isForceRefresh(getActivity())) {
            PreferenceUtils.setForceRefresh(getActivity(), false);
        }

        try {
            if (swipeRefresh != null) {
                // The 250 ms delay is longer than the start's 150 ms, so a start and stop issued
                // together run start at 150 ms and stop at 250 ms, ending with the spinner off.
                swipeRefresh.postOnAnimationDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRefreshing(false);
                    }
                }, 250);
            }
        } catch (Exception e) {
            Timber.e("onRefreshComplete() error= %s", e.getMessage());
        }

        // Each stop also reloads the cursor, which is how finished syncs and saved search results
        // reach the list.
        restartLoader();

    }

    /**
     * will restart the loader manager
     */

    private void restartLoader() {
        try {
            // A fragment that is not added has no usable loader manager, so the reload is dropped.
            if (!isAdded()) {
                return;
            }

            // -2 is the single loader id; initLoader creates it on first use or after a reset,
            // otherwise restartLoader discards the old result and runs createCursor again.
            final Loader loader = getLoaderManager().getLoader(-2);

            if (loader == null || loader.isReset()) {
                getLoaderManager().initLoader(-2, null, this);
            } else {
                getLoaderManager().restartLoader(-2, null, this);
            }
        } catch (Exception e) {
            Timber.e("refresh() error= %s", e.getMessage());
        }
    }

    /**
     * Builds the WHERE clause and arguments from source, search and unread filter, then runs a
     * distinct join of entries with their feed, grouped by entry url and capped by the stored list
     * limit. Any error is logged and null is returned, which onLoadFinished swaps in.
     */
    private Cursor createCursor(Context context) {
        try {
            final FeedDatabase db = FeedDatabase.getInstance(context);

            // Default clause for the all and bookmark positions; the search text is bound twice,
            // for title and content, and wrapped in % so it matches anywhere.
            String selection = "(entries.title LIKE '%' || ? || '%' OR content LIKE '%' || ? || '%')";
            String[] selectionArgs = null;

            // Single feed: feed_id plus the two search arguments when searching, e.g. sourceId 5
            // and query "rain" give arguments "5", "rain", "rain".
            if (!isCategory) {
                selection = "feed_id = ?";
                if (TextUtils.isEmpty(getSearchQuery())) {
                    selectionArgs = new String[]{String.valueOf(sourceId)};
                } else {
                    selection += " AND " + "(entries.title LIKE '%' || ? || '%' OR content LIKE '%' || ? || '%')";
                    selectionArgs = new String[]{String.valueOf(sourceId), getSearchQuery(), getSearchQuery()};
                }


            } else if (1 != sourcePosition && 2 != sourcePosition) {
                // Other category positions show the entries of every feed whose category_id equals
                // sourceId, with the same optional search clause.
                selection = "feed_id IN (SELECT _id FROM feed WHERE category_id = ?)";

                if (TextUtils.isEmpty(getSearchQuery())) {
                    selectionArgs = new String[]{String.valueOf(sourceId)};
                } else {
                    selection += " AND " + "(entries.title LIKE '%' || ? || '%' OR content LIKE '%' || ? || '%')";
                    selectionArgs = new String[]{String.valueOf(sourceId), getSearchQuery(), getSearchQuery()};
                }
            } else {
                // Positions 1 and 2: with a search the default LIKE clause stays and position 2
                // adds the bookmark test; without one, position 2 filters by bookmark and position
                // 1 sets no selection, matching every entry.
                if (!TextUtils.isEmpty(getSearchQuery())) {
                    if (2 == sourcePosition) {
                        selection += " AND (bookmark = 1)";
                    }

                    selectionArgs = new String[]{getSearchQuery(), getSearchQuery()};
                } else {
                    if (2 == sourcePosition) {
                        selection = "(bookmark = 1)";
                    } else {
                        selection = null;
                    }
                }
            }

            // set the selection depending on which should be shown
            if ("unread".equals(PreferenceUtils.getEntryFilter(context)) && TextUtils.isEmpty(getSearchQuery()) && 2 != sourcePosition) {
                // The unread filter is skipped while searching and on the bookmark position; rows
                // with recent_read = 1 pass too, and a null selection becomes this clause alone.
                if (TextUtils.isEmpty(selection)) {
                    selection = "(unread = 1 OR recent_read = 1)";
                } else {
                    selection += " AND (unread = 1 OR recent_read = 1)";
                }
            }

            String sort;

            // Oldest first sorts dates ascending with newer ids first on ties; the default sorts
            // dates descending with older ids first.
            if (PreferenceUtils.isOldestFirst(context)) {
                sort = "date_millis, entries._id DESC";
            } else {
                sort = "date_millis DESC, entries._id";

            }

            // Both branches issue the identical query; the search only changes the selection and
            // arguments built above.
            if (TextUtils.isEmpty(getSearchQuery())) {
                // Grouping by entries.url collapses rows sharing a url into one, and the limit
                // string comes from the stored list limit.
                return db.getDatabase()
                        // unique query with join on feed table and with limit for pagination
                        .query(true,
                                "entries LEFT JOIN feed ON (feed_id = feed._id)",
                                new String[]{"entries._id", "entries.title", "entries.date",
                                        "entries.date_millis", "entries.url", "entries.image_url",
                                        "entries.unread", "entries.bookmark", "feed.title AS feed_title",
                                        "feed.show_thumbnails AS show_thumbnails"},
                                selection, selectionArgs,
                                "entries.url"
                                , null, sort, String.valueOf(PreferenceUtils.getEntryListLimit(context)));
            } else {
                return db.getDatabase()
                        // unique query with join on feed table and with limit for pagination
                        .query(true,
                                "entries LEFT JOIN feed ON (feed_id = feed._id)",
                                new String[]{"entries._id", "entries.title", "entries.date",
                                        "entries.date_millis", "entries.url", "entries.image_url",
                                        "entries.unread", "entries.bookmark", "feed.title AS feed_title",
                                        "feed.show_thumbnails AS show_thumbnails"},

                                selection, selectionArgs,
                                "entries.url",
                                null, sort, String.valueOf(PreferenceUtils.getEntryListLimit(context)));
            }
        } catch (Exception e) {
            Timber.e("createCursor() error= %s", e.getMessage());
            return null;
        }
    }

    /**
     * will create a new item decoration for the recyclerView
     *
     * @return a item decorator
     */
    private SpacingItemDecoration createItemDecoration(Resources resources) {
        // Columns follow createLayoutManager; the side padding sets spacing between columns and
        // the top and bottom padding the vertical gap.
        final int columns;

        if (PreferenceUtils.isCompactLayout(getActivity())) {
            columns = resources.getInteger(R.integer.num_entry_columns_compact);
        } else {
            columns = resources.getInteger(R.integer.num_entry_columns_large);
        }

        int spacing = resources.getDimensionPixelSize(R.dimen.entry_card_side_padding);
        int padding = resources.getDimensionPixelSize(R.dimen.entry_card_top_bottom_padding);


        return new SpacingItemDecoration(columns, spacing, padding, true);
    }

    /**
     * will be called whenever the search query changes
     *
     * @param query the new query to set
     */
    private void onSearchQueryChanged(String query) {
        // Resubmitting the same text does nothing, so it neither reloads nor sends a new request.
        if (!getSearchQuery().equals(query)) {
            searchQuery = query;
            updateActionBarTitle(getSearchQuery());
            // search locally unless the search is done online
            if (!AppSettings.usesSecondarySearchApi() && !AppSettings.usesPrimarySearchApi()) {
                restartLoader();

            } else {
                // Online search goes through requestSearchJson, which saves the results and
                // reloads; a failure while starting it is only printed.
                try {
                    requestSearchJson(getSearchQuery());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Replaces slot 1 with a creator returning either an empty view with the hidden id or the
     * banner view; headerAdapter exists only for the banner source, which is the only caller's
     * case.
     */
    private void setHiddenHeader(boolean hidden) {

        headerAdapter.setHeader(new HeaderViewCreator() {
            @Override
            public View createView(final ViewGroup parent) {
                final View dummy = new View(getActivity());
                dummy.setId(R.id.hidden_header_view);

                if (hidden) {
                    return dummy;
                }
                return headerView;
            }
        }, 1);
    }

    /**
     * Passes an empty first argument and the query as second; any failure, such as a host that is
     * not a MainActivity, is ignored.
     */
    private void updateActionBarTitle(String title) {
        try {
            if (getActivity() != null) {

                ((MainActivity) getActivity()).setActionBarTitle
                        (
                                "", title
                        );
            }
        } catch (Exception e) {
        }
    }

    /**
     * Skipped while the fragment is not added or is being removed; the position comes from
     * findEntryPosition over entryAdapter.
     */
    private void scrollToEntry(int entryId) {

        if (isAdded() && !isRemoving()) {
            int pos = findEntryPosition(entryId);

            try {
                if (recyclerView != null) {
                    recyclerView.scrollToPosition(pos);
                }
            } catch (Exception e) {
                Timber.e("setActiveEntryId() error= %s", e.getMessage());
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onViewCreated has built headerAdapter, which loadBanners needs to set or hide
        // slot 1.
        super.onActivityCreated(savedInstanceState);
        loadBanners();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same keys as the newInstance arguments, plus the search query and the current list
        // limit.
        outState.putInt("position", sourcePosition);
        outState.putLong("id", sourceId);
        outState.putBoolean("is_category", isCategory);
        outState.putString("search_query", getSearchQuery());
        outState.putInt("currentEntryListLimit", entryListLimit);

        try {

            if (recyclerView != null && recyclerView.getLayoutManager
                    () != null) {

                // Prefers the first fully visible item and falls back to the first partly visible
                // one when none is fully shown.
                int firstItem =
                        ((GridLayoutManager) recyclerView.getLayoutManager()
                        ).findFirstCompletelyVisibleItemPosition();

                if (firstItem == RecyclerView.NO_POSITION) {
                    firstItem = ((GridLayoutManager) recyclerView.getLayoutManager
                            ()).findFirstVisibleItemPosition();
                }

                // getEntryId gives 0 for an empty list or a failed lookup, which the test below
                // rejects.
                int entryId = getEntryId(firstItem);

                // remember the first visible entry
                if (PreferenceUtils.getSavedEntryId(getActivity(), sourceId) == 0 && entryId > 0) {
                    // An id already saved is kept; onResume consumes it and resets it to 0, so the
                    // next save can store a new one.
                    PreferenceUtils.setSavedEntryId(getActivity(), sourceId, entryId);
                }
            }

        } catch (Exception e) {
        }
    }

    private void requestSearchJson(String query) {

        // Without an activity there is no context for the request queue, so the search is dropped.
        if (getActivity() == null) {
            return;
        }

        // The query becomes the search URL of the primary API when it is used, else of the
        // secondary one; the spinner runs until the saved results, or on an error the stored
        // matches, reload the list. The queue is stopped once the request has answered.
        final RequestQueue queue = Volley.newRequestQueue(getActivity());
        final String urlString;

        if (AppSettings.usesPrimarySearchApi()) {
            urlString = ThemeUtils.buildPrimarySearchUrl(query);
        } else {
            urlString = ThemeUtils.buildSecondarySearchUrl(query);
        }
        startRefreshAnimation();

        queue.add(new JsonObjectRequest
                (JsonObjectRequest.Method.GET, urlString, null, new
                        Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject jsonObject) {
                                queue.stop();

                                if (jsonObject != null) {
                                    // Parsing and saving run on JsonSaveTask's background thread;
                                    // a null body starts no task.
                                    new EntryListFragment.JsonSaveTask().execute(jsonObject);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        queue.stop();
                        // stopRefreshAnimation reads preferences through the activity, hence the
                        // isAdded check.
                        if (isAdded()) {
                            stopRefreshAnimation();
                        }
                    }
                }));
    }

    /**
     * Linear scan over entryAdapter's item ids; e.g. ids 9, 7, 4 and entryId 7 give 1. Returns -1
     * when the id is absent or the adapter throws.
     */
    private int findEntryPosition(int entryId) {
        try {
            int totalItemCount = entryAdapter.getItemCount();

            for (int i = 0; i < totalItemCount; i++) {
                if (entryId == entryAdapter.getItemId(i)) {
                    return i;
                }
            }
        } catch (Exception e) {
        }

        return -1;
    }

    /**
     * Returns 0 for a null or empty adapter and when the lookup throws, e.g. for position -1.
     */
    private int getEntryId(int pos) {
        try {
            if (entryAdapter != null && entryAdapter.getItemCount() > 0) {
                return (int) entryAdapter.getItemId(pos);
            }
        } catch (Exception e) {
        }

        return 0;
    }

    /**
     * true pauses auto-scroll and false resumes it; onPause and dragging pass true, onResume and
     * idle states false.
     */
    private void setBannerAutoPlay(boolean active) {
        try {

            if (showsBanner() && bannerPager != null) {

                if (active) {
                    bannerPager.pauseAutoScroll();
                } else {
                    bannerPager.resumeAutoScroll();
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * true issues the first ad load and false a refresh, each with the request parameters when
     * setupAds built them; nothing runs when ads are disabled or no ad adapter exists.
     */
    private void loadAds(boolean fetchInitially) {
        try {

            if (AppSettings.isMoPubEnabled() && adRecyclerAdapter != null) {

                if (fetchInitially) {

                    if (adRequestParameters != null) {

                        adRecyclerAdapter
                                .loadAds(AppSettings.getMoPubNativeAdUnitId(), adRequestParameters);
                    } else {
                        adRecyclerAdapter.loadAds(AppSettings.getMoPubNativeAdUnitId());
                    }

                } else {
                    if (adRequestParameters != null) {
                        adRecyclerAdapter
                                .refreshAds(AppSettings.getMoPubNativeAdUnitId(), adRequestParameters);
                    } else {

                        adRecyclerAdapter.refreshAds(AppSettings.getMoPubNativeAdUnitId());

                    }
                }


            }

        } catch (Exception e) {
            Timber.e("loadOrRefreshMoPubRecyclerAdapter() mMoPubRecyclerAdapter error= %s",
                    e.getMessage());
        }

    }

    private void configureSpanSizes(boolean hasHeaders) {
        if (recyclerView != null) {
            final int columns;

            if (PreferenceUtils.isCompactLayout(getActivity())) {
                columns = getResources().
                        getInteger(R.integer.num_entry_columns_compact);
            } else {
                columns = getResources().
                        getInteger(R.integer.num_entry_columns_large);
            }

            // The cast relies on setupLayout having installed the GridLayoutManager from
            // createLayoutManager.
            final GridLayoutManager layoutManager = (GridLayoutManager)
                    recyclerView.getLayoutManager();


            layoutManager.setSpanSizeLookup(new GridLayoutManager
                    .SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {

                    // With headers, position 1, the banner slot, takes layoutManager.getSpanCount() spans and
                    // every other position one span. Without headers every item takes all columns,
                    // giving one item per row.
                    if (hasHeaders) {

                        return (position == 1) ? layoutManager.getSpanCount() : 1;

                    } else {
                        return columns;
                    }


                }
            });
        }
    }

    @Override
    public void onRefresh() {
        // Pull to refresh passes false, so ads are refreshed and the updated flags are left
        // unchanged.
        fetchEntries(false);
    }


    /**
     * will be called on resume of the fragment
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            // Registered here and unregistered in onPause, so sync broadcasts reach only a resumed
            // fragment.
            final IntentFilter filter = new IntentFilter();

            for (String action : SYNC_ACTIONS) {
                filter.addAction(action);
            }
            if (getActivity() != null) {
                getActivity().registerReceiver(syncReceiver, filter);
            }
        } catch (Exception e) {
            Timber.e("onResume() error= %s", e.getMessage());
        }

        // A saved entry id moves into pendingEntryId and is reset to 0 in preferences, so it is
        // used once.
        if (PreferenceUtils.getSavedEntryId(getActivity(), sourceId) != 0) {
            pendingEntryId = PreferenceUtils.getSavedEntryId(getActivity(), sourceId);
            PreferenceUtils.setSavedEntryId(getActivity(), sourceId, 0);
        }

        // Scrolls with the data already shown; onLoadFinished scrolls again after the reload below
        // because resumed is set.
        if (pendingEntryId != 0) {
            scrollToEntry(pendingEntryId);
        }
        resumed = true;

        // Each resume reloads the list and rebuilds the scroll listener for the current layout
        // manager.
        restartLoader();
        // attach scroll listener
        attachScrollListener();

        if (!TextUtils.isEmpty(getSearchQuery())) {
            updateActionBarTitle(getSearchQuery());
        }

        setBannerAutoPlay(false);
    }

    /**
     * unregisters the sync receiver and stops the refresh animation
     */
    @Override
    public void onPause() {
        // Auto-scroll is paused before the receiver is removed; unregisterReceiver throws when the
        // receiver was never registered, so the call is guarded.
        setBannerAutoPlay(true);
        super.onPause();

        try {
            if (getActivity() != null) {
                getActivity().unregisterReceiver(syncReceiver);
            }
        } catch (Exception e) {
            Timber.e("onPause() error= %s", e.getMessage());
        }

        // Stops the spinner, clears the force flag and requests a reload, which restartLoader
        // drops once the fragment is no longer added.
        stopRefreshAnimation();
    }

    private void setRefreshing(boolean state) {
        try {
            // swipeRefresh can be null when the layout lacks it; the resulting exception is only
            // logged.
            swipeRefresh.setRefreshing(state);
        } catch (Exception e) {
            Timber.e("mSetRefreshing() error= %s", e.getMessage());
        }
    }

    /**
     * creates a new cursor with the entries of the used feed_id
     *
     * @param id   the loader id (there is only one)
     * @param args not used
     * @return a new cursor loader
     */

    @Override
    @SuppressLint("StaticFieldLeak")
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // For id -2 the loader runs createCursor on its background thread with the loader's
        // context; other ids get a plain loader with no query.
        if (id == -2 && getActivity() != null) {
            return new CursorLoader(getActivity()) {
                @Override
                public Cursor loadInBackground() {

                    return createCursor(getContext());
                }
            };
        }
        assert getActivity() != null;
        return new CursorLoader(getActivity());
    }

    /**
     * is called when the loader has finished its work
     * will then swap the cursor and maybe scroll to the last entry
     *
     * @param loader the loader which has finished
     * @param cursor the cursor with the fetched data
     */

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        try {
            // Swapping hands the new rows to the entry adapter; a null cursor from createCursor
            // empties the list.
            entryAdapter.swapCursor(cursor);
        } catch (Exception e) {
            Timber.e("onLoadFinished() error= %s", e.getMessage());
        }


        // Two paths reach the pending scroll: the field limit below the stored one, e.g. a
        // restored 50 against a stored 70, or the first load after onResume.
        if (entryListLimit < PreferenceUtils.getEntryListLimit(getActivity())) {
            if (pendingEntryId != 0) {
                scrollToEntry(pendingEntryId);
                pendingEntryId = 0;
            }
        } else {
            if (resumed) {
                resumed = false;

                if (pendingEntryId != 0) {
                    scrollToEntry(pendingEntryId);
                    pendingEntryId = 0;

                }

            }
        }
        if (showsBanner()) {
            try {
                // The header adapter wraps the entry adapter, so it is told to rebind after the
                // cursor swap.
                headerAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                Timber.e("onLoadFinished(0) error= %s", e.getMessage());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * swaps the cursor to null if the loader is reset
     *
     * @param loader the loader
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        try {
            // Drops the adapter's cursor when the loader resets.
            entryAdapter.swapCursor(null);
        } catch (Exception e) {
            Timber.e("onLoaderReset() error= %s", e.getMessage());
        }
    }

    /**
     * registers the preference listener
     */

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The preference listener is registered with the activity the fragment has just attached
        // to.
        PreferenceUtils.registerListener(getActivity(), preferenceListener);
    }

    /**
     * here the local global variables are set from the arguments and saved instance
     * and the views are looked up
     *
     * @param inflater           the layout inflater
     * @param container          the parent view group
     * @param savedInstanceState a previously saved instance for rotation
     * @return the created view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved state wins over arguments; the list limit comes from the saved value, otherwise
        // from preferences.
        if (savedInstanceState != null) {
            sourcePosition = savedInstanceState.getInt("position");
            sourceId = savedInstanceState.getLong("id");
            isCategory = savedInstanceState.getBoolean("is_category", false);
            searchQuery = savedInstanceState.getString("search_query");
            entryListLimit = savedInstanceState.getInt("currentEntryListLimit");
        } else {
            if (getArguments() != null) {
                sourcePosition = getArguments().getInt("position");
                sourceId = getArguments().getLong("id");
                isCategory = getArguments().getBoolean("is_category", false);
            }
            entryListLimit = PreferenceUtils.getEntryListLimit(getActivity());
        }


        View rootView = inflater.inflate(R.layout.fragment_entry_list, container, false);
        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);
        recyclerView = rootView.findViewById(R.id.entry_list);
        emptyView = rootView.findViewById(R.id.empty_view);

        // showsBanner depends on sourceId read just above, so the banner views exist only for
        // source 1 with the feature on.
        if (showsBanner()) {
            headerView =
                    LayoutInflater.from(getActivity()).inflate(
                            R.layout.layout_recyclerview_header, container, false
                    );

            bannerPager = headerView.findViewById(R.id.bullet_view_pager);
            bannerIndicator = headerView.findViewById(R.id.view_pager_indicator);
        }

        if (swipeRefresh != null) {
            // Spinner and background colors come from the theme helper, selected by the boolean
            // argument.
            swipeRefresh.setColorSchemeResources(ThemeUtils.getSwipeRefreshColor(getActivity(), true));
            swipeRefresh.setProgressBackgroundColorSchemeResource(ThemeUtils.getSwipeRefreshColor(getActivity(), false));
            swipeRefresh.setOnRefreshListener(this);
        }

        return rootView;
    }


    /**
     * will be called after inflating the layout and now setup the cursor adapter
     * or the mopub adapter if mopub ads are enabled
     *
     * @param view               a previously inflated view layout
     * @param savedInstanceState a saved instance state which was created for rotation
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final int layoutResource;

        // The item layout follows the same compact preference as the grid columns.
        if (PreferenceUtils.isCompactLayout(getActivity())) {
            layoutResource = R.layout.list_item_entry_compact;
        } else {
            layoutResource = R.layout.list_item_entry_large;
        }


        // The cursor starts null; onLoadFinished swaps the loaded one in.
        entryAdapter = new EntryAdapter(getActivity(), layoutResource, null);

        final EntryClickListener listener = new EntryClickListener() {

            @Override
            public void onEntrySelected(int entryId) {
                onEntrySelected(entryId, true);
            }

            @Override
            public void onEntrySelected(int entryId, boolean startArticleActivity) {
                // The detail screen receives the same source, category flag, search text and
                // chosen entry id, started with request code 101.
                if (startArticleActivity) {
                    Intent intent = new Intent(getActivity(), EntryDetailActivity.class);

                    intent.putExtra("position", sourcePosition);
                    intent.putExtra("entry_id", entryId);
                    intent.putExtra("id", sourceId);
                    intent.putExtra("is_category", isCategory);
                    intent.putExtra("search_query", getSearchQuery());

                    startActivityForResult(intent, 101);
                }
            }

            @Override
            public void onEntryContextMenu(int entryId) {
                lastClickedEntryId = entryId;
            }
        };
        entryAdapter.setListener(listener);
        // With ads enabled the ad adapter wraps the entry adapter, otherwise the entry adapter is
        // installed alone.
        if (AppSettings.isMoPubEnabled()) {

            setupAds(getActivity(), entryAdapter);

        } else {
            setUpAdapter(entryAdapter);
        }

        // Local entries load first; the network check below only gates an automatic sync.
        restartLoader();
        if (!HttpClientFactory.isConnected(getActivity())) {
            return;
        }

        final boolean autoUpdateTypeAllows;

        // For id 1, && binds before ||, so auto refresh on and not yet updated, or force refresh
        // alone, allow a sync. Other categories need an id above 2, their own auto update and no
        // updated flag; feeds need their own flag and no updated flag.
        if (isCategory) {
            if (1 == sourceId) {
                autoUpdateTypeAllows = PreferenceUtils.isAutoRefreshEnabled(getActivity())
                        && !PreferenceUtils.isCategoryUpdated(getActivity(), sourceId)
                        || PreferenceUtils.isForceRefresh(getActivity());
            } else {
                autoUpdateTypeAllows = sourceId > 2 && (isCategoryAutoUpdate()
                        && !PreferenceUtils.isCategoryUpdated(getActivity(), sourceId));
            }
        } else {
            autoUpdateTypeAllows = isFeedAutoUpdate() && !PreferenceUtils
                    .isFeedUpdated
                            (getActivity(), sourceId);
        }

        if (autoUpdateTypeAllows) {
            // true marks the source updated and skips the ad refresh, since setupAds already
            // loaded ads.
            fetchEntries(true);
        }

    }

    /**
     * true for the automatic first fetch, which sets the updated flag and skips refreshing ads;
     * false for manual refreshes, which refresh ads and leave the flag.
     */
    public void fetchEntries(boolean fetchedInitialAds) {

        if (!fetchedInitialAds) {
            loadAds(false);
        }

        if (getActivity() != null) {
            try {
                // While a sync runs no job is scheduled; the spinner only starts when auto refresh
                // or force refresh is on.
                if (PreferenceUtils.isSyncInProgress(getActivity())) {
                    if (PreferenceUtils.isAutoRefreshEnabled(getActivity())
                            || PreferenceUtils.isForceRefresh(getActivity())) {
                        startRefreshAnimation();

                        if (isCategory) {
                            if (fetchedInitialAds) {
                                PreferenceUtils.setCategoryUpdated(
                                        getActivity(),
                                        sourceId,
                                        true);
                            }
                        } else {
                            if (fetchedInitialAds) {
                                PreferenceUtils.setFeedUpdated(
                                        getActivity(),
                                        sourceId,
                                        true);
                            }
                        }
                    }
                } else {

                    // The job receives this source's id and category flag under the same keys the
                    // fragment uses.
                    PersistableBundleCompat bundle = new PersistableBundleCompat();
                    bundle.putLong("id", sourceId);
                    bundle.putBoolean("is_category", isCategory);

                    if (isCategory) {
                        if (fetchedInitialAds) {
                            PreferenceUtils.setCategoryUpdated(
                                    getActivity(),
                                    sourceId,
                                    true);
                        }
                    } else {
                        if (fetchedInitialAds) {
                            PreferenceUtils.setFeedUpdated(
                                    getActivity(),
                                    sourceId,
                                    true);
                        }
                    }
                    InstantSyncJob.schedule(bundle);
                }
            } catch (Exception e) {
                // On failure the spinner stops, which also reloads the list.
                stopRefreshAnimation();
                e.printStackTrace();
            }
        }

        // The banner job is scheduled on every fetch, whichever branch ran above.
        HeaderBannerJob.schedule();
    }

    /**
     * sets an on query text listener on the search menu item
     *
     * @param menu the menu
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.action_search);

        if (menuItem != null) {

            SearchView searchView = (SearchView) menuItem.getActionView();

            if (searchView != null) {
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // The trimmed text drives the search; returning false keeps SearchView's
                        // default submit handling.
                        onSearchQueryChanged(query.trim());
                        if (getActivity() != null) {
                            getActivity().invalidateOptionsMenu();
                        }
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Typing triggers no search; only a submit does.
                        return false;
                    }
                });
            }
        }
    }

    /**
     * will check which menu option was clicked and perform the action
     *
     * @param item the clicked item
     * @return true for a known menu item or false
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) {
            return false;
        }

        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // The refresh menu item behaves like a pull to refresh.
                fetchEntries(false);
                return true;
            case R.id.action_mark_all_as_read:
                if (getActivity() != null) {
                    final FeedDatabase db = FeedDatabase.getInstance(getActivity());
                    String title = AppSettings.getAppName();

                    // The dialog title falls back to the app name; category id 2 uses the
                    // bookmarks label, otherwise the category or feed title when found.
                    if (isCategory) {
                        if (sourceId == 2) {
                            title = getString(R.string.nav_drawer_bookmarks);
                        } else {
                            Category category = db.getCategory(sourceId);
                            if (category != null) {
                                title = category.getTitle();
                            }
                        }
                    } else {
                        Feed feed = db.getFeed(sourceId);
                        if (feed != null) {
                            title = feed.getTitle();
                        }
                    }
                    // The dialog appears only when this source has unread entries; otherwise
                    // nothing happens but the item still counts as handled.
                    if (db.getUnreadEntryCount(sourceId, isCategory) > 0) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        builder.setTitle(title);
                        builder.setMessage(getString(R.string.message_mark_all_as_read_question,
                                getString(R.string.action_mark_all_as_read)));
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int which) {

                                // The marked-read callback fires only when rows changed; the
                                // global unread count is then stored and repository observers are
                                // notified.
                                if (db.markEntriesRead(sourceId, isCategory) > 0) {
                                    PreferenceUtils.onEntriesMarkedRead(getActivity());
                                }
                                final int unreadEntries = db.getAllUnreadEntriesCount(false);
                                FeedRepository.notifyDataChanged(getActivity());
                                PreferenceUtils.setLastUnreadEntriesCount(getActivity(), unreadEntries);
                            }
                        });

                        builder.setNegativeButton(R.string.cancel, null);
                        builder.show();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public long getSourceId() {
        return this.sourceId;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public void clearSearch() {
        // Clearing resets the title, reloads without LIKE clauses and rebuilds the menu.
        searchQuery = "";
        updateActionBarTitle(getSearchQuery());
        restartLoader();

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * will simply scroll to the top of the recyclerView
     */
    public void scrollToTop() {
        try {
            if (recyclerView != null) {
                // Position 0 is the empty header view on the banner source and the first entry
                // elsewhere.
                recyclerView.scrollToPosition(0);
            }
        } catch (Exception e) {
            Timber.e("scrollToTop() error= %s", e.getMessage());
        }
    }

    public int getLastClickedEntryId() {
        return this.lastClickedEntryId;
    }

    @Override
    public void onDestroyView() {
        // The ad adapter is destroyed before the view hierarchy goes away.
        if (AppSettings.isMoPubEnabled()) {
            try {
                if (adRecyclerAdapter != null) {
                    adRecyclerAdapter.destroy();
                }
            } catch (Exception e) {
                Timber.e("onDestroyView() error= %s", e.getMessage());
            }
        }
        super.onDestroyView();
    }

    /**
     * saves the entries of the search response and reloads the list afterwards
     */
    @SuppressLint("StaticFieldLeak")
    private class JsonSaveTask extends AsyncTask<JSONObject, Void, JSONObject> {


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected JSONObject doInBackground(JSONObject... jsonObjects) {

            try {
                final FeedParser parser = new FeedParser();
                // Parses the response with feed id 1 and an empty string argument, then notifies
                // repository observers; errors are only printed.
                parser.parseJsonObject(getActivity(), 1, "", jsonObjects[0]);
                FeedRepository.notifyDataChanged(getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {

            // Only a still-added fragment stops the spinner, which reloads the list, and rebuilds
            // the scroll listener.
            if (isAdded()) {
                stopRefreshAnimation();
                attachScrollListener();
            }
        }

    }
}
