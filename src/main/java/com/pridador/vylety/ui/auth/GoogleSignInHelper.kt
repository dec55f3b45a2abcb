/*
 * Runs a one-shot Google sign-in through Credential Manager and turns the outcome into a
 * GoogleSignInResult. signIn builds a request with a single Sign in with Google option keyed by
 * the web client ID from BuildConfig. It then asks the credential manager for a credential in the
 * given context and, when the credential is the Google ID token type, returns its ID token.
 */
package com.pridador.vylety.ui.auth

import android.content.Context
import androidx.credentials.CredentialManager
import com.pridador.vylety.BuildConfig
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlin.coroutines.cancellation.CancellationException

object GoogleSignInHelper {
    /**
     * Throws only the caller's cancellation. Every failure comes back as Cancelled or Error, with
     * Czech text for display.
     */
    suspend fun signIn(activityContext: Context): GoogleSignInResult {
        val credentialManager = CredentialManager.create(activityContext)
        val googleOption =
            GetSignInWithGoogleOption.Builder(BuildConfig.GOOGLE_WEB_CLIENT_ID)
                .build()
        val request =
            GetCredentialRequest.Builder().addCredentialOption(googleOption).build()
        return try {
            val response = credentialManager.getCredential(activityContext, request)
            val credential = response.credential
            // Any other credential type is reported as Error, not Success, even though the request
            // itself succeeded.
            if (credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
                GoogleSignInResult.Success(googleIdTokenCredential.idToken)
            } else {
                GoogleSignInResult.Error("Neočekávaný typ přihlašovacích údajů.")
            }
        } catch (e: GetCredentialCancellationException) {
            // The user dismissing the prompt is not treated as an error.
            GoogleSignInResult.Cancelled
        } catch (e: NoCredentialException) {
            // This catch must stay before the general GetCredentialException catch, because
            // NoCredentialException extends that type and would otherwise lose this specific
            // message.
            GoogleSignInResult.Error(
                "V telefonu nebyl nalezen žádný Google účet (${e.errorMessage ?: "NoCredentialException"}).",
            )
        } catch (e: GetCredentialException) {
            // The text falls back from errorMessage to localizedMessage to the exception's type
            // string, so it is never null.
            val msg =
                e.errorMessage
                    ?: (
                        if (e.localizedMessage != null) e.localizedMessage else e.type
                        )
            GoogleSignInResult.Error("Chyba Google přihlášení: $msg")
        } catch (e: CancellationException) {
            // The caller's cancellation goes on up, so the coroutine stops.
            throw e
        } catch (e: Exception) {
            // Anything else, such as createFrom failing on malformed credential data, becomes a
            // generic Error.
            GoogleSignInResult.Error("Neočekávaná chyba: ${e.localizedMessage ?: "Neznámá chyba"}")
        }
    }
}
