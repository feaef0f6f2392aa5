/*
 * Schedules and runs one sync pass. onRunJob picks the feeds from the job extras and passes each
 * one to syncFeed. syncFeed opens the HTTP connection and hands the stream to FeedParser as JSON
 * or XML. After all feeds, onRunJob trims and updates the entry tables. A preference flag and a
 * pair of broadcasts scoped to this package bracket the whole pass, so screens can show progress.
 */
package feed.reader.app.jobs;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import feed.reader.app.database.FeedDatabase;
import feed.reader.app.database.FeedRepository;
import feed.reader.app.model.Feed;
import feed.reader.app.parser.FeedParser;
import feed.reader.app.utils.HttpClientFactory;
import feed.reader.app.utils.PreferenceUtils;
import timber.log.Timber;

/**
 * Downloads and stores the entries of one source: a feed ("is_category" false), the feeds of a
 * category, or every feed for category 1. The SYNC_START and SYNC_FINISH broadcasts carry the
 * source's "id".
 */
public class InstantSyncJob extends Job {

    public static final String TAG = "instant_sync_job";

    public static void schedule(PersistableBundleCompat extras) {
        new JobRequest.Builder(TAG)
                .setExtras(extras)
                .startNow()
                .build()
                .schedule();
    }

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {
        Context context = getContext();
        // Defaults are id 1 and is_category true, so a job scheduled with no extras syncs every
        // feed.
        long id = params.getExtras().getLong("id", 1L);
        boolean isCategory = params.getExtras().getBoolean("is_category", true);

        PreferenceUtils.setSyncInProgress(context, true);
        sendBroadcast(context, "SYNC_START", id);
        try {
            FeedDatabase db = FeedDatabase.getInstance(context);
            List<Feed> feeds = new ArrayList<>();
            // Examples: id 7 with is_category false loads feed 7, or nothing if it is gone. id 1
            // with is_category true loads every feed. id 4 with is_category true loads the feeds
            // of category 4. Category 1 is therefore never looked up by category.
            if (!isCategory) {
                Feed feed = db.getFeed(id);
                if (feed != null) {
                    feeds.add(feed);
                }
            } else if (1L == id) {
                feeds = db.getAllFeeds();
            } else {
                feeds = db.getAllFeedsByCategory(id);
            }

            // A null list from either query just skips the loop; the cleanup below still runs.
            if (feeds != null) {
                for (Feed feed : feeds) {
                    // syncFeed catches its own errors, so one unreachable feed doesn't stop the
                    // rest.
                    syncFeed(context, feed);
                }
            }

            // Trimming and the read, bookmark and unread-count updates run once after all feeds,
            // not once per feed. An exception before this point skips them but not the finally
            // block.
            db.deleteExcessEntries(context);
            FeedRepository.updateReadAndBookmarkedEntries(context);
            FeedRepository.setLastUnreadEntriesCount(context);
        } catch (Exception e) {
            Timber.e("onRunJob() error= %s", e.getMessage());
        } finally {
            // The flag is cleared and SYNC_FINISH is sent even when the pass failed, so a listener
            // that saw SYNC_START always sees the end.
            PreferenceUtils.setSyncInProgress(context, false);
            sendBroadcast(context, "SYNC_FINISH", id);
        }
        // SUCCESS in every case; errors show only in the log.
        return Result.SUCCESS;
    }

    /**
     * JSON documents are told apart by their content type. Without a charset in the response the
     * parser finds the encoding itself (forcedEncoding).
     */
    private void syncFeed(Context context, Feed feed) {
        HttpURLConnection connection = null;
        try {
            connection = HttpClientFactory.openConnection(feed.getUrl());
            // When the server sends no content type this is null, and the body is parsed as XML.
            String contentType = connection.getContentType();
            String encoding = HttpClientFactory.getCharset(contentType);
            boolean forcedEncoding = encoding == null;

            // try-with-resources closes the stream before the finally block disconnects.
            try (InputStream input = connection.getInputStream()) {
                FeedParser parser = new FeedParser();
                // Any content type containing "json", such as application/json or
                // application/feed+json, takes the JSON path; everything else, including
                // text/html, goes to the XML parser.
                if (contentType != null && contentType.contains("json")) {
                    parser.parseJson(context, feed.getId(), feed.getUrl(), input, encoding, forcedEncoding);
                } else {
                    parser.parseXml(context, feed.getId(), feed.getUrl(), input, encoding, forcedEncoding);
                }
            }
        } catch (Exception e) {
            Timber.e("syncFeed() error= %s url= %s", e.getMessage(), feed.getUrl());
        } finally {
            // connection stays null when openConnection throws, so disconnect is only called on a
            // connection that was opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendBroadcast(Context context, String action, long id) {
        Intent intent = new Intent(action);
        // setPackage keeps the broadcast inside this app, so only its own receivers get the id.
        intent.setPackage(context.getPackageName());
        intent.putExtra("id", id);
        context.sendBroadcast(intent);
    }
}
