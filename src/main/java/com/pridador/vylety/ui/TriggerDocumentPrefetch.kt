package com.pridador.vylety.ui

suspend fun MainViewModel.triggerDocumentPrefetch() {
    handleUnauthorized()
}
