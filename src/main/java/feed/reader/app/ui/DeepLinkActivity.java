/*
 * Resolves an incoming Firebase Dynamic Link and either opens the link's URL through ThemeUtils or
 * falls back to the splash screen. The lookup is asynchronous: onCreate registers success and
 * failure listeners bound to this activity, and each ends in one of those two outcomes. Remote
 * configuration is started on every start, and coming back to the activity after it was stopped
 * sends the user to the splash screen.
 */
package feed.reader.app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.djchokamusic.app.R;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import timber.log.Timber;
import feed.reader.app.AppSettings;
import feed.reader.app.SplashScreen;
import feed.reader.app.utils.ThemeUtils;

public class DeepLinkActivity extends CommonActivity {
    private void openSplashScreen() {
        Intent intent = new Intent();
        // Clearing the task makes the splash screen the only activity in a fresh task, so back
        // cannot return here; finish() then closes this activity as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setClass(this, SplashScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in place before the activity builds its
        // window.
        ThemeUtils.applyTheme(this, false);

        super.onCreate(savedInstanceState);

        com.google.firebase.dynamiclinks.FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        Uri deepLink = null;
                        // A null result means the intent carried no dynamic link, which is handled
                        // the same as an empty link.
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                        }

                        if (deepLink != null && !TextUtils.isEmpty(deepLink.toString())) {
                            String deepLinkStr = deepLink.toString();
                            String scheme = getString(R.string.scheme_youtube) + "://";
                            if (deepLinkStr.startsWith(scheme)) {
                                deepLinkStr = deepLinkStr.replace(scheme, "http://");
                            }

                            ThemeUtils.openUrl(DeepLinkActivity.this, deepLinkStr);
                        } else {
                            openSplashScreen();
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Failure to resolve the link is not reported to the user; the app simply
                        // starts normally.
                        openSplashScreen();
                    }
                });
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            AppSettings.startRemoteConfiguration();
        } catch(Exception e) {
            Timber.e("startRemoteConfiguration() error= %s", e.getMessage());
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning after the activity was stopped restarts the app at the splash screen instead
        // of repeating the link lookup.
        openSplashScreen();
    }
}
