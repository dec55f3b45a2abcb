/*
 * Declares the server calls as suspend Retrofit methods that ApiClient.create implements. Each
 * returns Response, so an HTTP error status comes back as a value for the caller to check, while
 * network failures still throw. Several scripts handle more than one operation and pick it from an
 * action parameter, and its default value names the method's operation. Because action comes
 * first, callers must name every later argument. Most paths are relative to the API base, but
 * getWeather and downloadFile take full URLs.
 */
package com.pridador.vylety.data.remote

import com.pridador.vylety.data.model.AppVersionResponse
import com.pridador.vylety.data.model.AttractionResolveResponse
import com.pridador.vylety.data.model.BillingItemDetailResponse
import com.pridador.vylety.data.model.ChecklistSearchResponse
import com.pridador.vylety.data.model.GoogleAuthRequest
import com.pridador.vylety.data.model.GoogleAuthResponse
import com.pridador.vylety.data.model.ProfileResponse
import com.pridador.vylety.data.model.SimpleResponse
import com.pridador.vylety.data.model.TripBundleResponse
import com.pridador.vylety.data.model.TripsResponse
import com.pridador.vylety.data.model.WeatherResponse
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface VyletyApi {
    /**
     * The request object is sent as a JSON body through the kotlinx converter.
     */
    @POST("auth_google.php")
    suspend fun authGoogle(@Body body: GoogleAuthRequest): Response<GoogleAuthResponse>

    @POST("auth_logout.php")
    suspend fun logout(): Response<SimpleResponse>

    @GET("profile.php")
    suspend fun getProfile(): Response<ProfileResponse>

    @GET("trips.php")
    suspend fun getTrips(): Response<TripsResponse>

    /**
     * tripId is sent as the id query parameter, for example trip_bundle.php?id=5.
     */
    @GET("trip_bundle.php")
    suspend fun getTripBundle(@Query("id") tripId: Int): Response<TripBundleResponse>

    @GET("attraction_resolve.php")
    suspend fun resolveAttraction(@Query("id") attractionId: Int): Response<AttractionResolveResponse>

    @GET("app_version.php")
    suspend fun getAppVersion(): Response<AppVersionResponse>

    @GET
    suspend fun getWeather(
        @Url url: String,
        @Query("lat") lat: Double,
        @Query("lon") lon: Double,
    ): Response<WeatherResponse>

    @GET
    @Streaming
    suspend fun downloadFile(@Url url: String): Response<ResponseBody>

    /**
     * The search text goes in the query parameter next to action=search_tasks.
     */
    @GET("checklist.php")
    suspend fun searchChecklistTasks(
        @Query("action") action: String = "search_tasks",
        @Query("query") query: String,
    ): Response<ChecklistSearchResponse>

    /**
     * Form encoding sends the fields as an application/x-www-form-urlencoded body; jeSplneno is
     * passed as an Int.
     */
    @FormUrlEncoded
    @POST("checklist.php")
    suspend fun updateChecklistTaskStatus(
        @Field("action") action: String = "update_status",
        @Field("task_id") taskId: Int,
        @Field("je_splneno") jeSplneno: Int,
    ): Response<SimpleResponse>

    @FormUrlEncoded
    @POST("checklist.php")
    suspend fun addPersonalChecklistTask(
        @Field("action") action: String = "add_personal_task",
        @Field("cesta_id") cestaId: Int,
        @Field("task_value") taskValue: String,
    ): Response<SimpleResponse>

    @FormUrlEncoded
    @POST("checklist.php")
    suspend fun deletePersonalChecklistTask(
        @Field("action") action: String = "delete_personal_task",
        @Field("task_id") taskId: Int,
    ): Response<SimpleResponse>

    /**
     * Item details are fetched with a form POST, not a GET.
     */
    @FormUrlEncoded
    @POST("billing.php")
    suspend fun getBillingItemDetails(
        @Field("action") action: String = "get_item_details",
        @Field("id_polozky") idPolozky: Int,
    ): Response<BillingItemDetailResponse>

    @FormUrlEncoded
    @POST("billing.php")
    suspend fun saveBillingItem(
        @Field("action") action: String = "save_item",
        @Field("id_polozky") idPolozky: String,
        @Field("cesta_id") cestaId: Int,
        @Field("id_vyuctovani") idVyuctovani: Int,
        @Field("popis") popis: String,
        @Field("castka_puvodni") castkaPuvodni: String,
        @Field("mena_puvodni") menaPuvodni: String,
        @Field("zpusob_platby") zpusobPlatby: String,
        @Field("skutecna_castka_kc") skutecnaCastkaKc: String?,
        @Field("wallet_id") walletId: String?,
        @Field("je_privatni") jePrivatni: String?,
        @Field("participants[]") participants: List<Int>,
    ): Response<SimpleResponse>

    @FormUrlEncoded
    @POST("billing.php")
    suspend fun deleteBillingItem(
        @Field("action") action: String = "delete_item",
        @Field("id_polozky") idPolozky: Int,
    ): Response<SimpleResponse>

    /**
     * amount and cost are sent as the caller formats them.
     */
    @FormUrlEncoded
    @POST("billing.php")
    suspend fun addWalletFunds(
        @Field("action") action: String = "add_funds",
        @Field("wallet_id") walletId: Int,
        @Field("amount") amount: String,
        @Field("cost") cost: String,
    ): Response<SimpleResponse>

    @FormUrlEncoded
    @POST("profile.php")
    suspend fun updateNotificationSetting(
        @Field("action") action: String = "update_notification",
        @Field("type") type: String,
        @Field("value") value: Int,
        @Field("interval") interval: Int,
    ): Response<SimpleResponse>

    /**
     * Registers the given token together with a device name; unregisterFcmToken sends only the
     * token.
     */
    @FormUrlEncoded
    @POST("profile.php")
    suspend fun registerFcmToken(
        @Field("action") action: String = "register_fcm_token",
        @Field("token") token: String,
        @Field("device_name") deviceName: String,
    ): Response<SimpleResponse>

    @FormUrlEncoded
    @POST("profile.php")
    suspend fun unregisterFcmToken(
        @Field("action") action: String = "unregister_fcm_token",
        @Field("token") token: String,
    ): Response<SimpleResponse>

    /**
     * testType and deviceName are sent with the token as plain form fields.
     */
    @FormUrlEncoded
    @POST("profile.php")
    suspend fun testFcmPush(
        @Field("action") action: String = "test_fcm_push",
        @Field("token") token: String,
        @Field("test_type") testType: String,
        @Field("device_name") deviceName: String,
    ): Response<SimpleResponse>
}
