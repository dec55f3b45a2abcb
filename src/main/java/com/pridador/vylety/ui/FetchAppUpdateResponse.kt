/*
 * Requests the update's apkUrl through the view model's api and returns the response unread.
 */
package com.pridador.vylety.ui

import com.pridador.vylety.data.model.AppVersionResponse

import okhttp3.ResponseBody

import retrofit2.Response

suspend fun MainViewModel.fetchAppUpdateResponse(update: AppVersionResponse): Response<ResponseBody> {
    return api.downloadFile(update.apkUrl)
}
