package com.pridador.vylety.stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.pridador.vylety.BuildConfig;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for Google sign-in (a sign-in service of Google that can't be had here): a Robolectric
 * shadow of the platform's credential service, which answers GoogleSignInHelper's real
 * androidx.credentials call with a Google ID token credential for the test account that the run
 * chose, or with the user's cancellation. The token's payload names the account and the app's
 * web client id; the server replacement accepts it in place of Google's verification.
 */
@Implements(value = CredentialManager.class, minSdk = 34)
public class StubGoogleSignIn {
    /** The account the picker "chooses"; null when the user cancels the picker. */
    private static String email = System.getProperty("vylety.account", "jana.novakova@example.com");

    public static void chooseAccount(String accountEmail) {
        email = accountEmail;
    }

    @Resetter
    public static void reset() {
        email = System.getProperty("vylety.account", "jana.novakova@example.com");
    }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                 Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        String account = email;
        executor.execute(() -> {
            if (account == null || account.isEmpty()) {
                callback.onError(new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "Výběr účtu byl zrušen."));
                return;
            }
            GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                .setId(account)
                .setIdToken(idToken(account))
                .build();
            callback.onResult(new GetCredentialResponse(
                new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, credential.getData())));
        });
    }

    private static String idToken(String account) {
        try {
            JSONObject payload = new JSONObject()
                .put("iss", "stub-google-sign-in")
                .put("aud", BuildConfig.GOOGLE_WEB_CLIENT_ID)
                .put("sub", Integer.toHexString(account.hashCode()))
                .put("email", account)
                .put("iat", System.currentTimeMillis() / 1000)
                .put("exp", System.currentTimeMillis() / 1000 + 3600);
            int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
            return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8), flags) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
