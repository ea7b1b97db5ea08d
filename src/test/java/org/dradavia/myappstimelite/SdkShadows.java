package org.dradavia.myappstimelite;

import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Records what the app hands to Firebase Analytics, and gives FirebaseMessaging a token without
 * Google's servers.
 */
public class SdkShadows {
    public static final List<String> firebaseEvents = new ArrayList<>();
    public static final List<Bundle> firebaseParams = new ArrayList<>();
    public static int tokenRequests = 0;

    @Implements(FirebaseAnalytics.class)
    public static class Analytics {
        @Implementation
        public void logEvent(String name, Bundle params) {
            firebaseEvents.add(name);
            firebaseParams.add(params);
        }
    }

    @Implements(FirebaseMessaging.class)
    public static class Messaging {
        @Implementation
        public Task<String> getToken() {
            tokenRequests++;
            return Tasks.forResult("push-token-1");
        }
    }
}
