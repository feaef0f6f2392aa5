/*
 * Drives the app under Robolectric from outside. Launching resolves the manifest's launcher
 * activity and hands it to the follow loop, which records each activity's controller in the shared
 * static field. The other helpers then act on what that loop returned: they run scheduled jobs,
 * pump the main looper, lay out lists to read row texts, push configuration, or reset singletons
 * between tests. Nearly every step ends by idling the main looper, because loaders and jobs
 * deliver their results through it.
 */
package feed.reader.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.v14.PlatformAlarmService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import feed.reader.app.database.FeedDatabase;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as a home screen would, for the tests and the start command.
 */
public final class AppLauncher {

    /**
     * The controller of the activity that the last launch or follow returned.
     */
    public static ActivityController<? extends Activity> controller;

    private AppLauncher() {
    }

    /**
     * Starts the launcher activity that the manifest names and follows the activities it opens
     * until one stays; returns that one.
     */
    public static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Setting the package limits the query to this app's own launcher activities. The first
        // match is taken, so a manifest with none makes get(0) throw.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(main, 0);
        // Copying main keeps its action, category and package, and only adds the explicit class.
        Intent intent = new Intent(main).setClassName(context, launchers.get(0).activityInfo.name);
        return follow(intent);
    }

    /**
     * Starts the activity of the intent and the ones it opens in turn.
     */
    public static Activity follow(Intent intent) throws Exception {
        Activity activity = null;
        while (intent != null) {
            // Each followed intent must name a component, since the class to build comes from it.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the activity through create, start, resume and visible. The static
            // controller is overwritten on every pass, so it ends up holding the last one.
            controller = Robolectric.buildActivity(type, intent).setup();
            activity = controller.get();
            idle();
            // getNextStartedActivity removes the intent it returns, so the loop stops at the first
            // activity that started nothing further.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    /**
     * Serves the folder (stubs/sample by default) on the port that the app's HTTP proxy setting
     * names.
     */
    public static StubServer startStubServer(String folder) throws Exception {
        return StubServer.start(Integer.getInteger("http.proxyPort"), new File(folder));
    }

    /**
     * Does the host's part that Robolectric leaves out: runs each job that the app scheduled, once,
     * through android-job's own service.
     */
    public static void runScheduledJobs() throws Exception {
        PlatformAlarmService service = Robolectric.setupService(PlatformAlarmService.class);
        for (JobRequest request : JobManager.instance().getAllJobRequests()) {
            // onHandleWork is reached by reflection with the job id under EXTRA_JOB_ID. Each
            // stored request therefore runs exactly once, whatever its schedule.
            ReflectionHelpers.callInstanceMethod(service, "onHandleWork",
                    ClassParameter.from(Intent.class, new Intent().putExtra("EXTRA_JOB_ID", request.getJobId())));
        }
        // The final idle lets broadcasts and list reloads posted by the jobs arrive before the
        // caller looks.
        idle();
    }

    /**
     * Runs the main looper until loaders and background work have had time to deliver.
     */
    public static void idle() throws InterruptedException {
        // Thirty rounds with 10 ms sleeps give other threads about 300 ms to post back to the main
        // looper.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Runs the main looper until the condition holds, for at most about thirty seconds.
     */
    public static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At 100 rounds of about 300 ms each, the cap is roughly thirty seconds. The method
        // returns silently if the condition never holds, so callers must assert afterwards.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle();
        }
    }

    /**
     * The texts of the views with this id in the list's rows, in order.
     */
    public static List<String> rowTexts(RecyclerView list, int textViewId) {
        List<String> texts = new ArrayList<>();
        // A fixed 1080 by 4000 measure and layout makes the list bind rows without a window. Only
        // rows that fit in those 4000 pixels become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textViewId);
            // Children without the view are skipped, so the result can be shorter than the child
            // count.
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /**
     * The row of the entry list whose title is the given one.
     */
    public static View row(Activity activity, String title) {
        RecyclerView list = activity.findViewById(com.djchokamusic.app.R.id.entry_list);
        // This call is made only for its layout, so that the children exist before the search.
        rowTexts(list, com.djchokamusic.app.R.id.titleTextView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(com.djchokamusic.app.R.id.titleTextView);
            if (text != null && title.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Applies settings as the remote configuration does, e.g. {"use_json_parser": false}.
     */
    public static void configure(String json) throws Exception {
        ReflectionHelpers.callStaticMethod(AppSettings.class, "applyConfiguration",
                ClassParameter.from(JSONObject.class, new JSONObject(json)));
    }

    /**
     * Forgets the database and job manager singletons, whose files each test's new application
     * replaces.
     */
    public static void reset() {
        // The database is closed before the static fields are cleared, so the next getInstance
        // opens a fresh one for the new application.
        FeedDatabase.getInstance(RuntimeEnvironment.getApplication()).close();
        ReflectionHelpers.setStaticField(FeedDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(JobManager.class, "instance", null);
    }
}
