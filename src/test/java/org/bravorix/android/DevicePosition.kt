package org.bravorix.android

import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

/** The device's GPS reports a fix at [latitude], [longitude] now, as the host's LocationManager takes it from a device. */
fun reportPosition(latitude: Double, longitude: Double) {
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        accuracy = 5f
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
}
