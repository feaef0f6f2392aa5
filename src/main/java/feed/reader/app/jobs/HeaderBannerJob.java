/*
 * Runs once, as soon as the job library allows after schedule is called. It downloads the banner
 * document, checks that it is a JSON object, and only then stores the raw text for the entry list
 * to read.
 */
package feed.reader.app.jobs;

import android.support.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

import org.json.JSONObject;

import feed.reader.app.AppSettings;
import feed.reader.app.utils.HttpClientFactory;
import feed.reader.app.utils.PreferenceUtils;
import timber.log.Timber;

/**
 * Fetches the header banner JSON into the header_banner_data preference, which the entry list
 * shows.
 */
public class HeaderBannerJob extends Job {

    public static final String TAG = "header_banner_job";

    public static void schedule() {
        new JobRequest.Builder(TAG)
                .startNow()
                .build()
                .schedule();
    }

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {
        try {
            String json = HttpClientFactory.fetchString(AppSettings.getHeaderBannerUrl());
            // Parsed only as a check and then dropped; a response that isn't a JSON object throws
            // here, before the stored data is replaced.
            new JSONObject(json);
            PreferenceUtils.setHeaderBannerData(getContext(), json);
            return Result.SUCCESS;
        } catch (Exception e) {
            Timber.e("HeaderBannerJob error= %s", e.getMessage());
            return Result.FAILURE;
        }
    }
}
