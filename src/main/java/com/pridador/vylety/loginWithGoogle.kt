/*
 * Runs Google sign-in and routes the outcome: success passes the ID token to onIdToken, an error
 * passes its message to onError, and cancellation calls neither.
 */
package com.pridador.vylety

import android.content.Context
import com.pridador.vylety.ui.auth.GoogleSignInHelper
import com.pridador.vylety.ui.auth.GoogleSignInResult

suspend fun loginWithGoogle(
    context: Context,
    onIdToken: (String) -> Unit,
    onError: (String) -> Unit
) {
    when (val result = GoogleSignInHelper.signIn(context)) {
        is GoogleSignInResult.Success -> onIdToken(result.idToken)
        is GoogleSignInResult.Error -> onError(result.message)
        GoogleSignInResult.Cancelled -> {}
    }
}
