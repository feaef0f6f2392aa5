/*
 * Shows the entry lists for one category or feed as pages of a ViewPager, optionally with a tab
 * strip and a bottom ad banner. onViewCreated reads listType, itemId and isCategory from saved
 * state or arguments, sets the action bar title through MainActivity, then builds the pages in
 * setupPager. That method runs again when the compact layout preference changes. The options menu
 * only flips preferences (sort order, unread filter, layout) that other code watches. Ad views are
 * created in onViewCreated, then paused, resumed and destroyed with the fragment's lifecycle.
 * onAttach registers the preference listener and takes the host as TabsEventListener before any of
 * this runs.
 */
package feed.reader.app.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.djchokamusic.app.R;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import feed.reader.app.AppSettings;
import feed.reader.app.database.FeedDatabase;
import feed.reader.app.interfaces.TabsEventListener;
import feed.reader.app.model.Category;
import feed.reader.app.model.Feed;
import feed.reader.app.ui.MainActivity;
import feed.reader.app.utils.AdUtils;
import feed.reader.app.utils.PreferenceUtils;
import feed.reader.app.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class EntryListPagerFragment extends Fragment {

    /**
     * The host activity, cast in onAttach. It is used only when a tab is reselected.
     */
    private TabsEventListener tabsListener;

    private ViewPager viewPager;
    /**
     * Taken from the activity's layout, not from this fragment's view.
     */
    private TabLayout tabLayout;

    /**
     * listType, itemId and isCategory are saved and restored together and are passed on to every
     * page.
     */
    private int listType;
    private long itemId;
    private boolean isCategory;

    /**
     * Created only when ads are on and Facebook ads are off, and null otherwise. The lifecycle
     * methods check for null before using it.
     */
    private com.google.android.gms.ads.AdView googleAdView;
    private RelativeLayout bannerLayout;
    private AdView facebookAdView;

    /**
     * fragments and titles share indexes; addFragment is the only writer and keeps them the same
     * length.
     */
    private static class TabPagerAdapter extends FragmentStatePagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        /**
         * setupPager passes the child fragment manager, so the pages belong to this fragment.
         */
        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance that was added, not a new one. A position at or past getCount
            // throws.
            return fragments.get(position);
        }

        void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // For list types other than 1 the single title is "", and the tab strip is hidden
            // anyway.
            return titles.get(position);
        }
    }

    /**
     * The keys "position", "id" and "is_category" must match the reads in onViewCreated and the
     * writes in onSaveInstanceState. "position" holds listType.
     */
    public static EntryListPagerFragment newInstance(int listType, long itemId, boolean isCategory) {
        EntryListPagerFragment instance = new EntryListPagerFragment();
        Bundle args = new Bundle();
        // The key is "position" but the value is the list type.
        args.putInt("position", listType);
        args.putLong("id", itemId);
        args.putBoolean("is_category", isCategory);
        instance.setArguments(args);

        return instance;
    }

    /**
     * Builds a new adapter on every call. It runs from onViewCreated and again when the compact
     * layout preference changes.
     */
    private void setupPager() {
        // A fresh adapter gives fresh EntryListFragment instances, so a rebuild discards the old
        // pages.
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        EntryListFragment entryListFragment;

        // listType 1 gets an "All" tab followed by one tab per category. Any other type gets one
        // untitled tab.
        if (1 == listType) {
            // The "All" tab gets this fragment's own three values unchanged.
            entryListFragment = EntryListFragment.newInstance(listType, itemId, isCategory);
            tabPagerAdapter.addFragment(entryListFragment, getString(R.string.category_all));

            if (AppSettings.isCategoriesEnabled()) {
                // The query already skips ids 1 to 3, and the loop then skips id 4. For example,
                // categories 4, 5 and 9 give tabs All, 5 and 9.
                List<Category> subCategories = FeedDatabase.getInstance(getActivity())
                        .getCategoriesByQuery("SELECT * FROM category WHERE _id > 3 ORDER BY _id");

                if (subCategories != null && !subCategories.isEmpty()) {
                    // Each category above id 4 gets its own tab
                    for (Category subCategory : subCategories) {
                        if (subCategory.getId() > 4) {
                            // The category id is passed as both listType and itemId, e.g. category
                            // 7 gives newInstance(7, 7, isCategory). isCategory is taken from this
                            // fragment.
                            entryListFragment = EntryListFragment.newInstance(subCategory.getId(), subCategory.getId(), isCategory);
                            tabPagerAdapter.addFragment(entryListFragment, subCategory.getTitle());
                        }
                    }
                }
            }
        } else {
            entryListFragment = EntryListFragment.newInstance(listType, itemId, isCategory);
            // The only page for this list type, with an empty title.
            tabPagerAdapter.addFragment(entryListFragment, "");
        }

        // setupPager runs again on the same views, so the listeners of an earlier call, or of
        // another screen on the shared tab strip, are removed first.
        viewPager.clearOnPageChangeListeners();
        viewPager.setAdapter(tabPagerAdapter);

        if (tabLayout != null) {
            tabLayout.clearOnTabSelectedListeners();
            // setupWithViewPager creates one tab per adapter page, using the page titles, so
            // getTabCount below equals the page count.
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Moves the pager to the page that matches the tab's position.
                    viewPager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    // Forwards the reselected tab's position to the host. MainActivity's handler
                    // ignores both arguments.
                    tabsListener.onTabSelected(tab.getPosition(), false);
                }
            });

            // The strip shows only for listType 1 with at least one category tab. With categories
            // off, or none above id 4, only the "All" tab exists and the strip is hidden.
            if (1 == listType && tabLayout.getTabCount() > 1) {
                tabLayout.setVisibility(View.VISIBLE);
            } else {
                tabLayout.setVisibility(View.GONE);
            }
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                viewPager.setCurrentItem(position);
            }
        });

        // Starts on the first page, which for listType 1 is the "All" tab.
        viewPager.setCurrentItem(0);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Ad errors are logged, not thrown, so the lifecycle call still finishes.
        try {
            if (googleAdView != null) {
                // Resumes only an ad view this fragment created.
                googleAdView.resume();
            }
        } catch (Exception e) {
            Timber.e("onResume() error= %s", e.getMessage());
        }
    }

    @Override
    public void onPause() {
        try {
            if (googleAdView != null) {
                // Paused before super.onPause.
                googleAdView.pause();
            }
        } catch (Exception e) {
            Timber.e("onPause() error= %s", e.getMessage());
        }

        super.onPause();

    }

    @Override
    public void onDestroy() {
        try {
            if (googleAdView != null) {
                // Each ad view is destroyed in its own try, so a failure with one still lets the
                // other be destroyed.
                googleAdView.destroy();
            }
        } catch (Exception e) {
            Timber.e("onDestroy() error= %s", e.getMessage());
        }

        try {
            if (facebookAdView != null) {
                facebookAdView.destroy();
                // Cleared so a later call does not destroy the same ad view again.
                facebookAdView = null;
            }
        } catch (Exception e) {
            Timber.e("onDestroy() error= %s", e.getMessage());
        }

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated layout holds the view_pager that onViewCreated looks up.
        return inflater.inflate(R.layout.viewpager, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Registered on every attach. The listener's own checks keep it from rebuilding while the
        // fragment is not added or is being removed.
        PreferenceUtils.registerListener(getActivity(), preferenceListener);

        try {
            // A host that does not implement TabsEventListener is only logged, and tabsListener
            // stays null.
            tabsListener = (TabsEventListener) context;
        } catch (Exception e) {
            Timber.e("onAttach() %s must implement TabsEventListener. error= %s",
                    context.toString(), e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for the menu_entry_list items handled below.
        setHasOptionsMenu(true);

        try {
            if (getActivity() != null) {
                // Clears the shared bottom banner container of views another screen left, before
                // onViewCreated may add this fragment's ad.
                RelativeLayout bannerLayout = getActivity().findViewById(R.id.bannerLayoutBottom);

                if (bannerLayout != null) {
                    bannerLayout.removeAllViews();
                }
            }
        } catch (Exception e) {
            Timber.e("onCreate(Banner) error= %s", e.getMessage());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            inflater.inflate(R.menu.menu_entry_list, menu);
        } catch (Exception e) {
            Timber.e("onCreateOptionsMenu() error= %s", e.getMessage());
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Either item may be missing from the inflated menu, hence the null checks below.
        MenuItem refreshItem = menu.findItem(R.id.menu_refresh);

        MenuItem toggleUnreadItem = menu.findItem(R.id.action_toggle_unread);

        if (toggleUnreadItem != null) {
            String entriesFilter = PreferenceUtils.getEntryFilter(getActivity());

            // The item offers the opposite of the current filter: while showing unread it offers
            // "view all".
            if ("unread".equals(entriesFilter)) {
                toggleUnreadItem.setTitle(R.string.action_view_all)
                        .setIcon(R.drawable.ic_visibility_white_24dp);
                // The menu item theme is applied only on the "view all" branch.
                ThemeUtils.applyMenuItemTheme(getActivity(), toggleUnreadItem);
            } else {
                toggleUnreadItem.setTitle(R.string.action_view_only_unread)
                        .setIcon(R.drawable.ic_visibility_off_white_24dp);
            }
        }

        // listType 2 hides both the unread toggle and refresh.
        if (2 == listType) {
            if (toggleUnreadItem != null) {
                toggleUnreadItem.setVisible(false);
            }

            if (refreshItem != null) {
                refreshItem.setVisible(false);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) {
            return false;
        }

        switch (item.getItemId()) {
            case R.id.action_sort_by_date:

                // Only the stored preference flips here; the lists are not touched directly.
                PreferenceUtils.setOldestFirst(getActivity(), !PreferenceUtils.isOldestFirst(getActivity()));

                return true;
            case R.id.action_toggle_unread:

                if (getActivity() != null) {
                    // Runs before the filter flips, so it uses the database state from the old
                    // filter.
                    FeedDatabase.getInstance(getActivity()).updateAllRecentRead();

                    String entriesFilter = PreferenceUtils.getEntryFilter(getActivity());
                    // Any value other than "unread", including an unset one, switches to "unread".
                    PreferenceUtils.setEntryFilter(getActivity(), ("unread".equals(entriesFilter)
                            ? "all_entries" : "unread"));

                    // Redraws the menu so onPrepareOptionsMenu relabels the toggle for the new
                    // filter.
                    getActivity().invalidateOptionsMenu();
                }

                return true;
            case R.id.action_toggle_layout:

                // This fragment's own preference listener sees the compact_layout key and rebuilds
                // the pager through setupPager.
                PreferenceUtils.setCompactLayout(getActivity(), !PreferenceUtils.isCompactLayout(getActivity()));

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // An ad setup failure is swallowed so the pager is still built.
        try {
            // The ad network is chosen once per view creation, from AppSettings.
            if (getActivity() != null && AppSettings.isAdsEnabled()) {
                if (AppSettings.isFacebookAdsEnabled()) {
                    facebookAdView = new AdView(getActivity(), "YOUR_FACEBOOK_PLACEMENT_ID",
                            ThemeUtils.isDarkTheme(getActivity()) ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);
                    facebookAdView.loadAd();
                    bannerLayout = getActivity().findViewById(R.id.bannerLayoutBottom);
                    // Added to the activity's shared bottom container. onDestroyView removes it
                    // again.
                    bannerLayout.addView(facebookAdView);
                } else {
                    googleAdView = new com.google.android.gms.ads.AdView(getActivity());
                    AdUtils.loadBanner(getActivity(), googleAdView);
                }
            }
        } catch (Exception e) {
            Timber.e("onViewCreated(Banner) error= %s", e.getMessage());
        }

        // Saved state wins over the arguments. With neither, listType and itemId stay 0 and
        // isCategory false.
        if (savedInstanceState != null) {
            listType = savedInstanceState.getInt("position");
            itemId = savedInstanceState.getLong("id");
            isCategory = savedInstanceState.getBoolean("is_category", false);
        } else if (getArguments() != null) {
            listType = getArguments().getInt("position");
            itemId = getArguments().getLong("id");
            isCategory = getArguments().getBoolean("is_category", false);
        }

        // An empty title leaves the action bar title as it was, because setActionBarTitle skips
        // empty titles, while the "" subtitle clears the subtitle.
        String title = "";

        if (isCategory) {
            // Ids 1 and 2 get fixed titles and skip the database. A failed lookup leaves the title
            // empty.
            if (itemId == 1L) {
                title = AppSettings.getAllEntriesTitle();
            } else if (itemId == 2L) {
                title = getString(R.string.nav_drawer_bookmarks);
            } else {
                // Any other category id is looked up in the database.
                Category category = FeedDatabase.getInstance(getActivity()).getCategory(itemId);

                if (category != null) {
                    title = category.getTitle();
                }
            }
        } else {
            // When isCategory is false, itemId is read as a feed id.
            Feed feed = FeedDatabase.getInstance(getActivity()).getFeed(itemId);

            if (feed != null) {
                title = feed.getTitle();
            }
        }

        ((MainActivity) getActivity()).setActionBarTitle(title, "");

        // Comes from this fragment's own layout, so it is present once onCreateView has run.
        viewPager = rootView.findViewById(R.id.view_pager);
        // The tab strip belongs to the activity, not this fragment's layout, so it can be null
        // here; setupPager checks for that.
        tabLayout = getActivity().findViewById(R.id.tabs);

        // Must run after listType, itemId, isCategory and viewPager are set, since setupPager
        // reads all four.
        setupPager();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The same keys as newInstance, so onViewCreated reads saved state and arguments the same
        // way.
        outState.putInt("position", listType);
        outState.putLong("id", itemId);
        outState.putBoolean("is_category", isCategory);
    }

    @Override
    public void onDestroyView() {
        try {
            // bannerLayout is only set on the Facebook ad path, so otherwise nothing is removed
            // here.
            if (bannerLayout != null) {
                // Removes the Facebook ad view that onViewCreated added to the activity's
                // container.
                bannerLayout.removeAllViews();
            }
        } catch (Exception e) {
            Timber.e("onDestroyView() error= %s", e.getMessage());
        }

        super.onDestroyView();
    }

    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                      String key) {
                    // The array is rebuilt on every callback.
                    String[] monitoredKeys = {"compact_layout"};

                    // Only a "compact_layout" change rebuilds the pager; other keys are ignored.
                    if (isAdded() && !isDetached() && !isRemoving() &&
                            Arrays.asList(monitoredKeys).indexOf(key) != -1 && getActivity() != null) {
                        // The rebuild creates new pages and returns the pager to page 0, so the
                        // tab the user was on is not kept.
                        setupPager();
                    }
                }
            };
}
