package com.pridador.vylety.testing

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.pridador.vylety.BuildConfig
import com.pridador.vylety.data.local.DocumentDownloadPolicy
import com.pridador.vylety.data.local.SessionStore
import com.pridador.vylety.stubs.StubGoogleSignIn
import java.io.File
import java.net.Socket
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

/** Runs the server replacement (stubs/server) on the port of BuildConfig.API_BASE_URL, fresh from its seed. */
object StubServer {
    private var process: Process? = null
    private val port = URI(BuildConfig.API_BASE_URL).port

    fun start() {
        stop()
        process = ProcessBuilder("python3", File("stubs/server/vylety_server.py").absolutePath, "--port", "$port")
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return
            Thread.sleep(50)
        }
        error("The server replacement did not start on port $port.")
    }

    fun stop() {
        process?.let {
            it.destroy()
            it.waitFor()
        }
        process = null
    }
}

/**
 * Starts the server replacement fresh and gives the app an empty store: the app's DataStore is
 * one per process, so it would otherwise carry one test's session into the next.
 */
class StubServerRule : ExternalResource() {
    override fun before() {
        StubServer.start()
        StubGoogleSignIn.reset()
        val app = ApplicationProvider.getApplicationContext<Context>()
        // The factory of AndroidViewModels is process-wide and keeps the first test's Application.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        runBlocking {
            SessionStore(app).apply {
                clear()
                saveFontScale(1f)
                saveDocDownloadPolicy(DocumentDownloadPolicy.WIFI_AND_MOBILE)
            }
        }
    }

    override fun after() = StubServer.stop()
}

/** The device is on Wi-Fi (the host's network has no transport until then). */
fun onWifi() {
    val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
    shadowOf(manager).setNetworkCapabilities(
        manager.activeNetwork,
        ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(this).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        }
    )
}

/** The device has a GPS fix at [latitude], [longitude]. */
fun gpsFixAt(latitude: Double, longitude: Double) {
    val manager = shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(LocationManager::class.java))
    manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        time = System.currentTimeMillis()
    })
}

/**
 * The system's part of the permission dialog that [activity] has open, as the user taps "allow":
 * the permissions are granted and the answer goes to the app's launcher callback.
 */
fun allowRequestedPermissions(activity: Activity) {
    val request = shadowOf(activity).lastRequestedPermission ?: error("The app asks for no permission.")
    shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(*request.requestedPermissions)
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
}
