/*
 * Gives MainViewModel a suspend alias that only calls handleUnauthorized.
 */
package com.pridador.vylety.ui

suspend fun MainViewModel.handleUnauthorizedPrefetch() {
    handleUnauthorized()
}
