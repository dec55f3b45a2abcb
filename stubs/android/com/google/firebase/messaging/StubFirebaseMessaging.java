/*
 * Replaces FirebaseMessaging under Robolectric: getInstance() builds one instance from null
 * collaborators, which reset() drops again, and getToken() hands back a random token saved once in
 * the app's preferences.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import com.google.android.datatransport.TransportFactory;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;
import com.google.firebase.inject.Provider;
import com.google.firebase.installations.FirebaseInstallationsApi;
import java.util.UUID;
import java.util.concurrent.Executor;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for Firebase Cloud Messaging (a push service of Google that can't hand out a token
 * here): a Robolectric shadow of FirebaseMessaging whose getInstance() needs no FirebaseApp and
 * whose getToken() gives this install's own token, kept in the app's preferences. The server
 * replacement's register / unregister / test-push actions check that token.
 */
@Implements(FirebaseMessaging.class)
public class StubFirebaseMessaging {
    private static FirebaseMessaging instance;

    @Implementation
    protected void __constructor__(FirebaseApp app, FirebaseInstanceIdInternal iid, Provider<TransportFactory> transport,
                                   Subscriber subscriber, Metadata metadata, GmsRpc rpc, FirebaseInstallationsApi installations,
                                   Executor taskExecutor, Executor initExecutor, Executor fileExecutor) {
    }

    @Implementation
    protected static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = ReflectionHelpers.callConstructor(FirebaseMessaging.class,
                ClassParameter.from(FirebaseApp.class, null),
                ClassParameter.from(FirebaseInstanceIdInternal.class, null),
                ClassParameter.from(Provider.class, null),
                ClassParameter.from(Subscriber.class, null),
                ClassParameter.from(Metadata.class, null),
                ClassParameter.from(GmsRpc.class, null),
                ClassParameter.from(FirebaseInstallationsApi.class, null),
                ClassParameter.from(Executor.class, null),
                ClassParameter.from(Executor.class, null),
                ClassParameter.from(Executor.class, null));
        }
        return instance;
    }

    /**
     * Unlike Firebase, which gets the token from its servers, this makes it on the device.
     */
    @Implementation
    protected Task<String> getToken() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("stub_fcm", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = "stub-fcm-" + UUID.randomUUID();
            prefs.edit().putString("token", token).commit();
        }
        return Tasks.forResult(token);
    }

    @Resetter
    public static void reset() {
        instance = null;
    }
}
