package com.pridador.vylety.ui.auth

/** Výsledek pokusu o Credential Manager flow */
sealed class GoogleSignInResult {
    data object Cancelled : GoogleSignInResult()
    /**
     * Czech text meant for display, built in GoogleSignInHelper.
     */
    data class Error(val message: String) : GoogleSignInResult()
    data class Success(val idToken: String) : GoogleSignInResult()
}
