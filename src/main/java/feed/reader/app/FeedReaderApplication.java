/*
 * Sets up app-wide services on each process start: a debug log tree, the shared Picasso instance
 * and the job creator that turns scheduled job tags into jobs.
 */
package feed.reader.app;

import android.app.Application;

import com.evernote.android.job.JobManager;
import com.squareup.picasso.Picasso;

import feed.reader.app.jobs.AppJobCreator;
import timber.log.Timber;

public class FeedReaderApplication extends Application {

    private static boolean picassoReady = false;

    @Override
    public void onCreate() {
        super.onCreate();

        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }

        // Picasso throws if a singleton is set twice; the static flag stops a second onCreate in
        // the same process from trying.
        if (!picassoReady) {
            Picasso.setSingletonInstance(new Picasso.Builder(this).build());
            picassoReady = true;
        }

        JobManager.create(this).addJobCreator(new AppJobCreator());
    }
}
