// Stand-in for Firebase Dynamic Links: hands back the link the intent itself carries; no link service is asked.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    private FirebaseDynamicLinks() {
    }

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    /**
     * A task already completed with the intent's data as the link, or with null when the intent
     * carries no data.
     */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        final Uri link = intent != null ? intent.getData() : null;
        // The URI is passed whole; the service returns the deep link a dynamic link carries.
        return Tasks.forResult(link != null ? new PendingDynamicLinkData(link) : null);
    }
}
