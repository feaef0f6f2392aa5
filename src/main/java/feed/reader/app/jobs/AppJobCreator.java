package feed.reader.app.jobs;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

/**
 * Turns the tag of a scheduled job back into a job object for the job library; only the two tags
 * below are known.
 */
public class AppJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {
        switch (tag) {
            case InstantSyncJob.TAG:
                return new InstantSyncJob();
            case HeaderBannerJob.TAG:
                return new HeaderBannerJob();
            default:
                // Any other tag gets null, which tells the library that this creator doesn't
                // handle it.
                return null;
        }
    }
}
