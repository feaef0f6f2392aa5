/*
 * Runs the start-up housekeeping in order and hands over to MainActivity without setting a layout
 * of its own.
 */
package feed.reader.app;

import android.content.Intent;
import android.os.Bundle;

import feed.reader.app.database.FeedRepository;
import feed.reader.app.ui.CommonActivity;
import feed.reader.app.ui.MainActivity;
import feed.reader.app.utils.PreferenceUtils;
import feed.reader.app.utils.ThemeUtils;

/**
 * Seeds the database on the first start, keeps the video table small and lets each start refresh
 * the sources again, then opens the main screen.
 */
public class SplashScreen extends CommonActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate builds the window, or the window keeps the
        // default theme.
        ThemeUtils.applyTheme(this, false);
        super.onCreate(savedInstanceState);

        FeedRepository.initializeDatabase(this);
        FeedRepository.truncateYoutubeVideoTable(this);
        PreferenceUtils.clearUpdatedFlags(this);

        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the splash from the back stack, so Back from MainActivity doesn't
        // return here.
        finish();
    }
}
