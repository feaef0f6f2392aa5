package feed.reader.app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.djchokamusic.app.R;
import com.google.android.gms.e.d_2;
import com.google.android.gms.e.e;
import com.google.firebase.b.c_2;

import debug.log.Logger;
import feed.reader.app.AppSettings;
import feed.reader.app.SplashScreen;
import feed.reader.app.utils.ThemeUtils;

public class DeepLinkActivity extends CommonActivity {
    private void openSplashScreen() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setClass(this, SplashScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this, false);

        super.onCreate(savedInstanceState);

        com.google.firebase.b.b_2.b().a(getIntent())
                .a(this, new e<c_2>() {
                    @Override
                    public void a(c_2 pendingDynamicLinkData) {
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.a();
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
                .a(this, new d_2() {
                    @Override
                    public void a(Exception e) {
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
            Logger.e("startRemoteConfiguration() error= %s", e.getMessage());
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        openSplashScreen();
    }
}
