/*
 * Shows a tabbed YouTube screen with one page per channel or playlist stored in the youtube_type
 * table, in that table's _order. onViewCreated may place a banner ad in the activity's bottom
 * container, connects the pager to the activity's tab strip through setupTabs, and starts a
 * background refresh until a preference records that setup is done. The refresh groups stored ids
 * by kind, fetches their details as JSON and passes each parsed item to the repository. setupTabs
 * runs again when a result arrives for request code 2500 or 3000, and the options menu offers
 * search, the player mode, the type manager and the legal terms.
 */
package feed.reader.app.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.djchokamusic.app.R;

import feed.reader.app.AppSettings;
import feed.reader.app.database.FeedDatabase;
import feed.reader.app.database.FeedRepository;
import feed.reader.app.interfaces.TabsEventListener;
import feed.reader.app.model.YouTubeType;
import feed.reader.app.ui.MainActivity;
import feed.reader.app.ui.YoutubeTypeManagerActivity;
import feed.reader.app.utils.AdUtils;
import feed.reader.app.utils.PreferenceUtils;
import feed.reader.app.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The type Youtube fragment.
 */
public class YoutubeFragment extends Fragment {

    /**
     * Tab strip found in the activity, not in this fragment's layout, so it is shared with the
     * host and may be null if the activity has none.
     */
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Google banner, created only when ads are on and Facebook ads are off; otherwise it stays
     * null, which is why each lifecycle hook checks it.
     */
    private com.google.android.gms.ads.AdView adView;
    /**
     * The activity's bottom banner container, looked up only on the Facebook path and emptied
     * again in onDestroyView.
     */
    private RelativeLayout bannerLayout;
    /**
     * Host activity cast in onAttach; it stays null if that cast fails, and it receives tab
     * reselections.
     */
    private TabsEventListener tabsListener;
    private com.facebook.ads.AdView facebookAdView;

    public YoutubeFragment() {
    }

    /**
     * Fetch and update youtube type details...
     *
     * @param ids     comma separated ids
     * @param channel is channel
     * @return false when the fetch got no answer
     */
    private boolean fetchAndParseYouTubeTypeDetails(String ids, boolean channel, FeedDatabase db) throws JSONException {
        // Builds a channel or playlist request URL from the same comma-joined ids, so one call
        // covers every id of that kind; a null result means no answer.
        JSONObject jsonObject = ThemeUtils.fetchJsonObject(channel ? ThemeUtils.buildChannelUrl(ids) : ThemeUtils.buildPlaylistUrl(ids));
        if (jsonObject != null) {
            // A missing "items" array throws JSONException out of this method, so the caller's
            // catch skips marking setup done.
            JSONArray jsonArray = jsonObject.getJSONArray("items");
            // A failure on one item is logged and the loop moves on, so the method still returns
            // true when only some items were stored.
            for (int i = 0; i < jsonArray.length(); i++) {
                YouTubeType youTubeType = new YouTubeType();
                try {
                    JSONObject videoObject = jsonArray.getJSONObject(i);
                    JSONObject jsonObjectSnippet = videoObject.getJSONObject("snippet");
                    String title = "";
                    String youtubeId = videoObject.getString("id");
                    boolean isChannel = true;
                    try {
                        // Strips the "youtube#" prefix before comparing, e.g. "youtube#playlist"
                        // becomes "playlist" and gives isChannel false, while "youtube#video"
                        // gives true; a missing kind also leaves isChannel true.
                        String kind = videoObject.getString("kind").replace("youtube#", "");
                        isChannel = kind.equalsIgnoreCase("channel");
                        if (!isChannel) {
                            // anything but a playlist counts as a channel
                            isChannel = !kind.equalsIgnoreCase("playlist");
                        }
                    } catch (Exception e) {
                    }
                    try {
                        // A missing title is caught and leaves the empty string set above.
                        title = jsonObjectSnippet.getString("title");
                        if (TextUtils.isEmpty(title)) {
                            try {
                                // getString needs the fragment to be attached; this runs on a
                                // background thread, so if that call fails the literal "untitled"
                                // is used.
                                title = getString(android.R.string.untitled).replaceAll("<", "").replaceAll(">", "");
                            } catch (Exception ignored) {
                                title = "untitled";
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    youTubeType.setUniqueId(youtubeId);
                    youTubeType.setTitle(title);
                    youTubeType.setChannel(isChannel);

                    // Each item is handed to the repository with its id, title and kind as parsed
                    // above.
                    FeedRepository.insertYouTubeType(db, youTubeType);
                } catch (Exception ex) {
                    Timber.e("fetchAndParseYouTubeTypeDetails(): error= %s", ex.getMessage());
                }
            }
        }
        // Only a null response gives false; parse errors on single items do not.
        return jsonObject != null;
    }

    /**
     * Gets new instance.
     *
     * @return the new instance
     */
    public static YoutubeFragment newInstance() {
        return new YoutubeFragment();
    }

    /**
     * prepare youtube type for database update...
     *
     * @param context local or activity etc context
     */
    private void updateYoutubeTypeDetails(final Context context) {
        // The network fetch and database work run on a new thread so the UI thread is not blocked;
        // this method returns right after starting it.
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        FeedDatabase db = FeedDatabase.getInstance(context);
                        boolean fetched = true;
                        List<YouTubeType> youTubeTypes = db.getYouTubeTypesByQuery("SELECT * FROM youtube_type WHERE isChannel = 1");
                        if (youTubeTypes != null && !youTubeTypes.isEmpty()) {
                            List<String> list = new ArrayList<>();
                            for (YouTubeType youTubeType : youTubeTypes) {
                                list.add(youTubeType.getUniqueId());
                            }
                            // Channel rows "A" and "B" become "A,B", sent in one request.
                            String ids = TextUtils.join(",", list);
                            fetched = fetchAndParseYouTubeTypeDetails(ids, true, db);
                        }

                        // Playlists are fetched in a second request after the channels; &= keeps
                        // fetched false if either request gets no answer.
                        youTubeTypes = db.getYouTubeTypesByQuery("SELECT * FROM youtube_type WHERE isChannel = 0");
                        if (youTubeTypes != null && !youTubeTypes.isEmpty()) {
                            List<String> list = new ArrayList<>();
                            for (YouTubeType youTubeType : youTubeTypes) {
                                list.add(youTubeType.getUniqueId());
                            }
                            String ids = TextUtils.join(",", list);
                            fetched &= fetchAndParseYouTubeTypeDetails(ids, false, db);
                        }
                        // The setup is done only once every fetch has answered, so a failed one is
                        // tried again on the next visit.
                        if (fetched) {
                            PreferenceUtils.setYouTubeSetupDone(context, true);
                        }
                    } catch (Exception e) {
                        // Any exception, including a missing "items" array, ends the run before
                        // the preference is set, so setup runs again on a later onViewCreated.
                        Timber.e("updateYoutubeTypeDetails() run() error= %s", e.getMessage());
                    }
                }
            }).start();
        } catch (Exception e) {
            Timber.e("updateYoutubeTypeDetails() error= %s", e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (adView != null) {
                adView.resume();
            }
        } catch (Exception e) {
            Timber.e("onResume() error= %s", e.getMessage());
        }
    }

    @Override
    public void onPause() {
        try {
            if (adView != null) {
                // The ad is paused before super.onPause, mirroring onResume, which resumes it only
                // after super.onResume.
                adView.pause();
            }
        } catch (Exception e) {
            Timber.e("onPause() error= %s", e.getMessage());
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        try {
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception e) {
            Timber.e("onDestroy() error= %s", e.getMessage());
        }
        try {
            if (facebookAdView != null) {
                facebookAdView.destroy();
                // Cleared after destroy so the destroyed view is not used again.
                facebookAdView = null;
            }
        } catch (Exception e) {
            Timber.e("onDestroy() error= %s", e.getMessage());
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.viewpager, container, false);
        if (getActivity() != null) {
            Resources.Theme currentTheme = getActivity().getTheme();
            TypedValue typedValue = new TypedValue();
            // Reads the theme's videoListBackground attribute; passing true resolves references so
            // typedValue.data holds the final color.
            currentTheme.resolveAttribute(R.attr.videoListBackground, typedValue, true);
            rootView.setBackgroundColor(typedValue.data);
        }
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Either request code rebuilds the tabs so changes made in the called activity show up;
        // resultCode is ignored, and a null viewPager means no view exists yet.
        if (requestCode == 2500 && viewPager != null) {
            setupTabs();
        } else if (requestCode == 3000 && viewPager != null) {
            setupTabs();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement TabsEventListener; a failed cast is only logged.
            tabsListener = (TabsEventListener) context;
        } catch (Exception e) {
            Timber.e("onAttach() %s must implement TabsEventListener. error= %s", context.toString(), e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // clear the activity's bottom banner container
        try {
            if (getActivity() != null) {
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
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_search);
        if (item != null) {
            // The search view is set up each time the menu is prepared, not only when it is
            // inflated.
            ThemeUtils.setupSearchView(getActivity(), item);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            inflater.inflate(R.menu.menu_youtube_list, menu);
        } catch (Exception e) {
            Timber.e("onCreateOptionsMenu() error= %s", e.getMessage());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            if (getActivity() != null && AppSettings.isAdsEnabled()) {
                if (AppSettings.isFacebookAdsEnabled()) {
                    // A dark theme gets the 90-pixel-high banner and other themes the 50-pixel
                    // one; the view is loaded and then added to the activity's bottom container.
                    facebookAdView = new com.facebook.ads.AdView(getActivity(), "YOUR_FACEBOOK_BANNER_PLACEMENT_ID", ThemeUtils.isDarkTheme(getActivity()) ? com.facebook.ads.AdSize.BANNER_HEIGHT_90 : com.facebook.ads.AdSize.BANNER_HEIGHT_50);
                    facebookAdView.loadAd();
                    bannerLayout = getActivity().findViewById(R.id.bannerLayoutBottom);
                    if (bannerLayout != null) {
                        bannerLayout.addView(facebookAdView);
                    }
                } else {
                    adView = new com.google.android.gms.ads.AdView(getActivity());
                    // The Google banner is handed to AdUtils to load; this class does not add it
                    // to a layout itself.
                    AdUtils.loadBanner(getActivity(), adView);
                }
            }
        } catch (Exception ignored) {
        }
        ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.nav_drawer_youtube), getString(R.string.youtube_api_service));
        // viewPager must be set before setupTabs, which uses it without a null check.
        viewPager = view.findViewById(R.id.view_pager);
        tabLayout = getActivity().findViewById(R.id.tabs);
        setupTabs();
        // update playlist/channel ids
        if (!PreferenceUtils.isYouTubeSetupDone(getActivity())) {
            updateYoutubeTypeDetails(getActivity());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) {
            return false;
        }
        switch (item.getItemId()) {
            case R.id.action_search: {
                ThemeUtils.openSearch(getActivity());
                return true;
            }
            case R.id.menu_player_options: {
                if (getActivity() != null) {
                    // The stored mode is a numeric string used as the index into the entries
                    // array, e.g. "1" preselects the second entry.
                    final int selectedIndex = Integer.parseInt(PreferenceUtils.getPlayerMode(getActivity()));
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.youtube_player_options);
                    builder.setSingleChoiceItems(getResources().getStringArray(R.array.pref_youtube_player_modes_entries),
                            selectedIndex, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Choosing the preselected entry only closes the dialog;
                                    // another choice, e.g. index 0, stores "0" first.
                                    if (selectedIndex == which) {
                                        dialog.cancel();
                                    } else {
                                        PreferenceUtils.setPlayerMode(getActivity(), String.valueOf(which));
                                        dialog.cancel();
                                    }
                                }
                            }
                    );
                    builder.show();
                }
                return true;
            }
            case R.id.menu_preference: {
                if (getActivity() != null) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), YoutubeTypeManagerActivity.class);
                    // Request code 3000 makes onActivityResult rebuild the tabs when the manager
                    // returns.
                    startActivityForResult(intent, 3000);
                }
                return true;
            }
            case R.id.menu_youtube_terms: {
                try {
                    // Uses the same tag as the dialog shown from onActivityCreated.
                    LegalDocsFragment.newInstance(false).show(getFragmentManager(), "legalDocsFragment");
                } catch (Exception ignored) {
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void setupTabs() {
        FeedDatabase db = FeedDatabase.getInstance(getActivity());
        // A new adapter is built on every call from the current rows in _order, so reordering or
        // editing in the manager shows on the next rebuild.
        List<YouTubeType> youTubeTypes = db.getYouTubeTypesByQuery("SELECT * FROM youtube_type ORDER BY _order");
        final YoutubeFragment.TabPagerAdapter tabPagerAdapter = new YoutubeFragment.TabPagerAdapter(getChildFragmentManager());
        boolean hideTabs = false;
        if (youTubeTypes != null && !youTubeTypes.isEmpty()) {
            for (YouTubeType youTubeType : youTubeTypes) {
                // Each tab gets the row's kind, database id and YouTube id; the tab title is the
                // stored title.
                Fragment fragment = YoutubeTypeFragment.newInstance(youTubeType.isChannel(), youTubeType.getId(), youTubeType.getUniqueId());
                tabPagerAdapter.addFragment(fragment, youTubeType.getTitle());
            }
        } else {
            Timber.d("NO CATEGORIES FROM DATABASE");
            // With no rows, a single page with kind channel, id 0 and an empty unique id keeps the
            // pager non-empty, and the tab strip is hidden below.
            tabPagerAdapter.addFragment(YoutubeTypeFragment.newInstance(true, 0, ""), "");
            hideTabs = true;
        }
        // setupTabs runs again after onActivityResult on the same views, so the listeners of an
        // earlier call, or of another screen on the shared tab strip, are removed first.
        viewPager.clearOnPageChangeListeners();
        viewPager.setAdapter(tabPagerAdapter);
        if (tabLayout != null) {
            tabLayout.clearOnTabSelectedListeners();
            // setupWithViewPager creates tabs from the adapter's page titles, so it must follow
            // setAdapter.
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    // Reselecting a tab reports its position with true to the host.
                    tabsListener.onTabSelected(tab.getPosition(), true);
                }
            });
            if (hideTabs) {
                tabLayout.setVisibility(View.GONE);
            } else {
                tabLayout.setVisibility(View.VISIBLE);
            }
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                viewPager.setCurrentItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Every rebuild starts on the first page.
        viewPager.setCurrentItem(0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The legal dialog is shown on each creation until the preference records acceptance; a
        // failure to show it is ignored.
        if (!PreferenceUtils.isLegalAccepted(getActivity())) {
            try {
                LegalDocsFragment.newInstance(false).show(getFragmentManager(), "legalDocsFragment");
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onDestroyView() {
        try {
            if (bannerLayout != null) {
                // Removes the Facebook banner added in onViewCreated, so it is not left in the
                // activity's container after this view is gone.
                bannerLayout.removeAllViews();
            }
        } catch (Exception e) {
            Timber.e("onDestroyView() error= %s", e.getMessage());
        }
        super.onDestroyView();
    }

    /**
     * Holds the pages and their titles in two parallel lists; index i in fragments matches index i
     * in titles, which only addFragment keeps true by appending to both.
     */
    private static class TabPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> fragments = new ArrayList<Fragment>();
        private final List<String> titles = new ArrayList<String>();

        /**
         * Instantiates a new Tab pager adapter.
         *
         * @param fm the fm
         */
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance created in setupTabs, not a new one, so each page keeps the
            // arguments it was given there.
            return fragments.get(position);
        }

        /**
         * Add fragment.
         *
         * @param fragment the fragment
         * @param title    the title
         */
        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            // The page count is the number of added fragments; titles has the same size.
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

    }
}
