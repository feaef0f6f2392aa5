/*
 * Hosts a pager of entries with a toolbar showing the feed or category title and a page subtitle,
 * plus optional banner and interstitial ads. onCreate picks the layout, sets up ads, then either
 * resolves the title from intent extras and adds the pager fragment, or restores title and
 * subtitle from saved state. Page fragments call back into updatePageNumber and setTitlesHidden,
 * while activity and permission results are forwarded to the fragment on the current page.
 * Immersive fullscreen is offered only on phones without the nested layout, and volume keys can
 * page between entries.
 */
package feed.reader.app.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.djchokamusic.app.R;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import feed.reader.app.AppSettings;
import feed.reader.app.database.FeedDatabase;
import feed.reader.app.database.FeedRepository;
import feed.reader.app.model.Category;
import feed.reader.app.model.Feed;
import feed.reader.app.utils.AdUtils;
import feed.reader.app.utils.PreferenceUtils;
import feed.reader.app.utils.ThemeUtils;
import feed.reader.app.ui.fragments.EntryDetailFragment;
import feed.reader.app.ui.fragments.EntryPagerFragment;

import java.util.Locale;

public class EntryDetailActivity extends CommonActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Title currently meant for the action bar; kept separately so setTitlesHidden can restore it
     * and onSaveInstanceState can save it.
     */
    private String title;
    private String subtitle;
    private ActionBar actionBar;
    /**
     * Created only when interstitials are enabled and handed to AdUtils; onDestroy clears its
     * pending callbacks.
     */
    private Handler handler;
    /**
     * Of each Google/Facebook ad pair at most one is created, chosen by AppSettings; the rest stay
     * null, which every lifecycle method checks for.
     */
    private com.google.android.gms.ads.AdView adView;
    private InterstitialAd interstitialAd;
    private AdView facebookAdView;
    private com.facebook.ads.InterstitialAd facebookInterstitial;
    /**
     * Set only when a Facebook banner is created, so onDestroy can detach it.
     */
    private RelativeLayout bannerContainer;

    private void setActionBarVisible(final boolean visible) {
        // Does nothing when there is no action bar; any exception is swallowed.
        try {
            if (actionBar != null) {
                if (visible)
                    actionBar.show();
                else
                    actionBar.hide();
            }
        } catch(Exception e) {
        }
    }

    private boolean canEnterFullscreen() {
        // Fullscreen needs all three: not a tablet, not the nested layout, and ThemeUtils allowing
        // immersive mode; this gates the menu item, the toggle and the visibility listener.
        return( !ThemeUtils.isTablet(EntryDetailActivity.this)
                && !AppSettings.useNestedLayout()
                && ThemeUtils.canUseImmersiveMode());
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean isFullscreen() {
        boolean fullscreen = false;
        try {
            int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
            // True only when all four flags are set at once; if the system bars were revealed and
            // FULLSCREEN was cleared, this reports false.
            if ((uiOptions & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0 &&
                    (uiOptions & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 &&
                    (uiOptions & View.SYSTEM_UI_FLAG_IMMERSIVE) != 0 &&
                    (uiOptions & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0) {
                fullscreen = true;
            }
        } catch(Exception e) {
        }
        return fullscreen;
    }

    private EntryDetailFragment getCurrentPageFragment() {
        try {
            // Asks the adapter for the item at the current position; the cast assumes every page
            // is an EntryDetailFragment, and any failure, including a failed cast, yields null.
            ViewPager viewPager = findViewById(R.id.view_pager);
            if (viewPager != null && viewPager.getAdapter() != null) {
                int currentItem = viewPager.getCurrentItem();
                return (EntryDetailFragment) viewPager.getAdapter().instantiateItem(viewPager, currentItem);
            }
        } catch (Exception e) {
        }
        return null;
    }

    public void updatePageNumber(final int currentPage, final int totalCount) {
        try {
            if (actionBar != null) {
                // currentPage is zero-based, so page index 0 is shown as page 1; nothing is
                // updated unless both values are positive.
                final int pageNum = (currentPage + 1);
                if (pageNum > 0 && totalCount > 0) {
                    try {
                        subtitle = String.format(Locale.getDefault(), "", pageNum, "/", totalCount);
                    } catch (Exception el) {
                        subtitle = String.format(Locale.US, "", pageNum, "/", totalCount);
                    }
                    actionBar.setSubtitle(subtitle);

                    // When the shown page reaches the stored threshold, the threshold moves
                    // forward by one page step, e.g. threshold 10 and step 5 become 15 upon
                    // viewing page 10; one call advances it at most once.
                    if (pageNum >= PreferenceUtils.getPageThreshold(this)) {
                        PreferenceUtils.setPageThreshold(this, PreferenceUtils.getPageThreshold(this) + AppSettings.getPageStep());
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public void setTitlesHidden(final boolean hidden) {
        try {
            if (actionBar != null) {
                // Hiding writes empty strings to the action bar only, leaving the fields intact so
                // a later call can restore both.
                actionBar.setTitle(hidden ? "" : title);
                actionBar.setSubtitle(hidden ? "" : subtitle);
            }
        } catch (Exception e) {
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void toggleFullscreen() {
        if(canEnterFullscreen()) {
            try {
                View decorView = getWindow().getDecorView();
                int uiOptions = decorView.getSystemUiVisibility();
                // Starts from the current flags, drops low-profile and adds the four immersive
                // flags.
                uiOptions = uiOptions & ~View.SYSTEM_UI_FLAG_LOW_PROFILE;
                uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
                uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                // If already fullscreen, SYSTEM_UI_FLAG_VISIBLE replaces all flags instead; the
                // listener set in onCreate then shows or hides the action bar to match.
                decorView.setSystemUiVisibility(!isFullscreen() ? uiOptions : View.SYSTEM_UI_FLAG_VISIBLE);
            } catch(Exception e) {
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request codes 1000 and 1500 the current page is refreshed, but only if its fragment
        // is still attached.
        if (requestCode == 1000 || requestCode == 1500) {
            EntryDetailFragment currentPageFragment = getCurrentPageFragment();
            if (currentPageFragment != null && currentPageFragment.isAdded()) {
                currentPageFragment.refresh();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The repository handles the back press first; each later step has its own try so an ad
        // failure cannot stop super.onBackPressed.
        FeedRepository.handleBackPressed(this);

        try {
            // An interstitial is shown only if it has finished loading; otherwise back proceeds
            // without an ad.
            if (AppSettings.showInterstitialOnBack()) {
                if (AppSettings.useFacebookInterstitial()) {
                    if (facebookInterstitial != null && facebookInterstitial.isAdLoaded())
                        facebookInterstitial.show();
                } else {
                    if (interstitialAd != null && interstitialAd.isLoaded())
                        interstitialAd.show();
                }
            }
        } catch (Exception e) { }

        try {
            super.onBackPressed();
        } catch (Exception e) { }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this, false);
        super.onCreate(savedInstanceState);
        // The chosen layout also decides canEnterFullscreen, since the nested layout rules out
        // fullscreen.
        setContentView(AppSettings.useNestedLayout() ? R.layout.activity_entry_detail_nested : R.layout.activity_entry_detail);

        try {
            if (AppSettings.isInterstitialEnabled()) {
                handler = new Handler();
                if (AppSettings.useFacebookInterstitial()) {
                    // Whichever interstitial is created, AdUtils gets the handler and the
                    // show-on-back flag along with it.
                    facebookInterstitial = new com.facebook.ads.InterstitialAd(this, "");
                    AdUtils.loadFacebookInterstitial(this, facebookInterstitial, handler, AppSettings.showInterstitialOnBack());
                }
                else {
                    interstitialAd = new InterstitialAd(this);
                    AdUtils.loadInterstitial(this, interstitialAd, handler, AppSettings.showInterstitialOnBack());
                }
            }
        } catch(Exception e){}

        try {
            if (AppSettings.isAdsEnabled()) {
                if (AppSettings.isFacebookAdsEnabled()) {
                    // Tablets get the 90 dp banner height, other devices 50 dp; the banner is
                    // attached only if the layout has a bottom banner container.
                    facebookAdView = new AdView(this, "", ThemeUtils.isTablet(this) ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);
                    facebookAdView.loadAd();

                    bannerContainer = findViewById(R.id.bannerLayoutBottom);
                    if (bannerContainer != null)
                        bannerContainer.addView(facebookAdView);
                } else {
                    adView = new com.google.android.gms.ads.AdView(this);
                    AdUtils.loadBanner(this, adView);
                }
            }
        } catch(Exception e) {
        }

        // Without a toolbar in the layout, getSupportActionBar may return null, which every later
        // use checks.
        Toolbar toolbar = findViewById(R.id.toolbar);
        if(toolbar != null) {
            setSupportActionBar(toolbar);
        }
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // The pager fragment is added only on first creation; after recreation the fragment
        // manager restores it, so adding again would create a duplicate.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                final long feedId = intent.getLongExtra("", 1L);
                // When the flag is absent the id is treated as a category, so missing extras fall
                // to the all-items title when the id defaults to 1.
                final boolean isCategory = intent.getBooleanExtra("is_category", true);

                String searchQuery = intent.getExtras().getString("search_query", "");
                title = "";
                if (isCategory) {
                    // Category ids 1 and 2 map to the all-items and bookmarks titles; other ids
                    // are looked up, falling back to the app name when missing or untitled.
                    if (feedId == 1L)
                        title = getString(R.string.nav_drawer_all_items);
                    else if (feedId == 2L)
                        title = getString(R.string.nav_drawer_bookmarks);
                    else {
                        Category category = FeedDatabase.getInstance(this).getCategory(feedId);
                        title = (category != null && !TextUtils.isEmpty(category.getTitle()) ? category.getTitle() : getString(R.string.app_name));
                    }
                } else {
                    Feed feed = FeedDatabase.getInstance(this).getFeed(feedId);
                    title = (feed != null && !TextUtils.isEmpty(feed.getTitle()) ? feed.getTitle() : getString(R.string.app_name));
                }
                if (actionBar != null) {
                    actionBar.setTitle(title);
                    // A non-empty search query overrides the title and is stored in the field, so
                    // it is what gets saved and restored.
                    if (!TextUtils.isEmpty(searchQuery)) {
                        title = searchQuery;
                        actionBar.setTitle(title);
                    }
                }

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment);
                // The "viewpager" tag is how onKeyDown finds this fragment again.
                fragmentTransaction.replace(R.id.entry_detail_viewpager_fragment, new EntryPagerFragment(), "viewpager");
                fragmentTransaction.commit();
            }
        } else {
            title = savedInstanceState.getString("entry_detail_title");
            subtitle = savedInstanceState.getString("entry_detail_sub_title");
            // Empty saved values are skipped, leaving the action bar's current text in place.
            if (actionBar != null) {
                if (!TextUtils.isEmpty(title))
                    actionBar.setTitle(title);
                if (!TextUtils.isEmpty(subtitle))
                    actionBar.setSubtitle(subtitle);
            }
        }

        // The listener keeps the action bar hidden while all four immersive flags are set and
        // shown otherwise, including when the user swipes the bars back.
        if(canEnterFullscreen()) {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        setActionBarVisible(!isFullscreen());
                    }
                });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_entry_detail, menu);
        } catch (Exception e) {
        }
        // An inflate failure is swallowed and the menu is still passed to super.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        try {
            // Only the Google banner is destroyed here; the Facebook objects are handled in the
            // later block.
            if (adView != null)
                adView.destroy();
        } catch (Exception e) { }

        try {
            // Passing null removes every pending callback and message, so no delayed ad work runs
            // after the activity is gone.
            if (handler!=null)
                handler.removeCallbacksAndMessages(null);
        } catch (Exception e) { }

        try {
            if(facebookAdView!=null) {
                facebookAdView.destroy();
                facebookAdView = null;
            }

            if(bannerContainer!=null) {
                bannerContainer.removeAllViews();
            }

            if(facebookInterstitial!=null) {
                facebookInterstitial.destroy();
            }
        } catch (Exception e) {}

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ke) {
        // Volume keys page through the entries when enabled
        if (PreferenceUtils.isVolumeKeyNavigationEnabled(this)) {
            EntryPagerFragment fragment = (EntryPagerFragment) getSupportFragmentManager().findFragmentByTag("viewpager");
            // If the pager is not attached or is being removed, the key falls through to normal
            // handling and changes the volume.
            if (fragment != null && fragment.isAdded() && !fragment.isRemoving()) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        // Volume up selects the previous entry and volume down the next one.
                        fragment.selectAdjacentEntry(false);
                        return true;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        fragment.selectAdjacentEntry(true);
                        return true;
                    default:
                        break;
                }
            }
        }
        return super.onKeyDown(keyCode, ke);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent ke) {
        if (PreferenceUtils.isVolumeKeyNavigationEnabled(this)) {
            // While the setting is on, both volume key releases are consumed, even when onKeyDown
            // fell through because no usable pager fragment existed.
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_UP:
                    return true;
            }
        }
        return super.onKeyUp(keyCode, ke);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem itemAction) {
        // A null item returns false without consulting super.
        if (itemAction == null)
            return false;

        switch (itemAction.getItemId()) {
            case android.R.id.home:
                // The Up button behaves exactly like back, including any interstitial.
                onBackPressed();
                return true;
            case R.id.menu_fullscreen:
                toggleFullscreen();
                return true;
            case R.id.menu_settings:
                ThemeUtils.openSettings(this);
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(itemAction);
    }

    @Override
    protected void onPause() {
        try {
            if(adView!=null)
                adView.pause();
        } catch(Exception e) {}
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItemFullscreen = menu.findItem(R.id.menu_fullscreen);
        if (menuItemFullscreen != null) {
            // The fullscreen item is visible only where fullscreen is possible; each item present
            // is tinted by ThemeUtils and missing items are skipped.
            menuItemFullscreen.setVisible(canEnterFullscreen());
            ThemeUtils.tintMenuItem(this, menuItemFullscreen);
        }

        MenuItem menuItemFontSize = menu.findItem(R.id.menu_font_size);
        if (menuItemFontSize != null)
            ThemeUtils.tintMenuItem(this, menuItemFontSize);

        MenuItem menuItemShare = menu.findItem(R.id.menu_share);
        if (menuItemShare != null)
            ThemeUtils.tintMenuItem(this, menuItemShare);

        MenuItem menuItemOpenInBrowser = menu.findItem(R.id.menu_open_in_browser);
        if (menuItemOpenInBrowser != null)
            ThemeUtils.tintMenuItem(this, menuItemOpenInBrowser);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 400 is handled; permission counts as granted only when the first
        // result is granted, so an empty result, as from a cancelled request, counts as denied.
        if (requestCode == 400) {
            EntryDetailFragment currentPageFragment = getCurrentPageFragment();
            boolean permissionGranted = false;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true;
                // With no current page fragment the result is dropped whether or not it was
                // granted.
                if (currentPageFragment == null)
                    return;
            } else {
                if (currentPageFragment == null)
                    return;
            }
            currentPageFragment.onPermissionResult(permissionGranted);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Only the Google banner follows the activity's pause and resume; the Facebook banner
            // has no such calls here.
            if(adView!=null)
                adView.resume();
        } catch(Exception e) {}
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving both strings lets recreation restore the titles without reading the intent or the
        // database again.
        outState.putString("entry_detail_title", title);
        outState.putString("entry_detail_sub_title", subtitle);
    }
}
