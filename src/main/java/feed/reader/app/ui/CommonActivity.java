/*
 * Base activity that starts the mobile ads SDK on creation and reports each pause and resume to
 * ThemeUtils, re-applying its theme settings on resume for every subclass.
 */
package feed.reader.app.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;

import timber.log.Timber;
import feed.reader.app.utils.ThemeUtils;

public class CommonActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A failure here is only logged, so ad setup never stops the activity from being
            // created.
            MobileAds.initialize(this.getApplicationContext(), "");
        } catch (Exception e) {
            Timber.e("initializeAdMob() error= %s", e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ThemeUtils.onActivityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ThemeUtils.onActivityResumed();
        ThemeUtils.applyOnResume(this);
    }
}
