// Stand-in for Google Play services' location service on the device (the fused location provider behind
// LocationServices), which Robolectric, the app's host, does not have. Play services are not rebuilt:
// install() puts the Play services and Play Store packages on the host, signed with the certificate that
// the play-services library checks for, and answers the library's binding to the location service, so
// the app's unchanged calls reach this service through the library's own code. It answers the calls the
// app makes from the device's position as Robolectric's LocationManager holds it: the last location is
// the newest position the device reported, and location updates (also the way the library gets a current
// location) are passed on from the LocationManager, at the request's interval and distance, until they
// are removed. A run reports a position as the device would, with ShadowLocationManager.simulateLocation.
package org.bravorix.android.host

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtilLight
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.internal.GetServiceRequest
import com.google.android.gms.common.internal.IGmsCallbacks
import com.google.android.gms.common.internal.IGmsServiceBroker
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import org.robolectric.Shadows.shadowOf

class PlayServicesLocation private constructor() : Binder() {
    private var locations: LocationManager? = null
    private val updates = mutableMapOf<IBinder, LocationListener>()

    init {
        attachInterface(null, SERVICE)
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code > LAST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(SERVICE)
        when (code) {
            GET_LAST_LOCATION -> {
                val last = locations?.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
                reply?.writeNoException()
                reply?.writeInt(if (last == null) 0 else 1)
                last?.writeToParcel(reply!!, 0)
            }
            UPDATE_LOCATION_REQUEST -> {
                if (data.readInt() != 0) updateLocationRequest(data)
                reply?.writeNoException()
            }
            else -> reply?.writeException(UnsupportedOperationException("location call $code"))
        }
        return true
    }

    /** The library's LocationRequestUpdateData: add or remove the updates for one location callback. */
    private fun updateLocationRequest(data: Parcel) {
        var operation = 0
        var request: LocationRequest? = null
        var callback: IBinder? = null
        var result: IBinder? = null
        fields(data) { header ->
            when (SafeParcelReader.getFieldId(header)) {
                1 -> operation = SafeParcelReader.readInt(data, header)
                2 -> request = readRequest(data, header)
                5 -> callback = SafeParcelReader.readIBinder(data, header)
                6 -> result = SafeParcelReader.readIBinder(data, header)
                else -> SafeParcelReader.skipUnknownField(data, header)
            }
        }
        val listener = callback ?: return
        when (operation) {
            ADD -> add(listener, request!!)
            REMOVE -> synchronized(updates) { updates.remove(listener) }?.let { locations?.removeUpdates(it) }
        }
        result?.let(::reportSuccess)
    }

    private fun add(callback: IBinder, request: LocationRequest) {
        val listener = LocationListener { location -> deliver(callback, location) }
        synchronized(updates) { updates.put(callback, listener) }?.let { locations?.removeUpdates(it) }
        locations?.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, request.minUpdateIntervalMillis,
            request.minUpdateDistanceMeters, listener, Looper.getMainLooper())
    }

    /** The location request inside its wrapper (field 1 of the wrapper object). */
    private fun readRequest(data: Parcel, header: Int): LocationRequest? {
        SafeParcelReader.readSize(data, header)
        var request: LocationRequest? = null
        fields(data) { inner ->
            if (SafeParcelReader.getFieldId(inner) == 1) request = SafeParcelReader.createParcelable(data, inner, LocationRequest.CREATOR)
            else SafeParcelReader.skipUnknownField(data, inner)
        }
        return request
    }

    private fun fields(data: Parcel, read: (Int) -> Unit) {
        val end = SafeParcelReader.validateObjectHeader(data)
        while (data.dataPosition() < end) read(SafeParcelReader.readHeader(data))
        data.setDataPosition(end)
    }

    /** ILocationCallback.onLocationResult with the one new position. */
    private fun deliver(callback: IBinder, location: Location) = call(callback, LOCATION_CALLBACK) {
        it.writeInt(1)
        LocationResult.create(listOf(location)).writeToParcel(it, 0)
    }

    /** IFusedLocationProviderCallback.onFusedLocationProviderResult with a success status. */
    private fun reportSuccess(callback: IBinder) = call(callback, RESULT_CALLBACK) {
        it.writeInt(1)
        val start = SafeParcelWriter.beginObjectHeader(it)
        SafeParcelWriter.writeParcelable(it, 1, Status.RESULT_SUCCESS, 0, false)
        SafeParcelWriter.finishObjectHeader(it, start)
    }

    private fun call(binder: IBinder, descriptor: String, write: (Parcel) -> Unit) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(descriptor)
            write(data)
            binder.transact(1, data, reply, 0)
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /** Play services' service broker: hands the library the location service it asks for. */
    private class Broker(private val service: IBinder) : IGmsServiceBroker.Stub() {
        override fun getService(callbacks: IGmsCallbacks, request: GetServiceRequest?) =
            callbacks.onPostInitComplete(ConnectionResult.SUCCESS, service, Bundle())
    }

    companion object {
        private const val PLAY_SERVICES = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_PACKAGE
        private const val PLAY_STORE = GooglePlayServicesUtilLight.GOOGLE_PLAY_STORE_PACKAGE
        private const val START = "com.google.android.location.internal.GoogleLocationManagerService.START"
        private const val SERVICE = "com.google.android.gms.location.internal.IGoogleLocationManagerService"
        private const val LOCATION_CALLBACK = "com.google.android.gms.location.ILocationCallback"
        private const val RESULT_CALLBACK = "com.google.android.gms.location.internal.IFusedLocationProviderCallback"
        private const val GET_LAST_LOCATION = 7
        private const val UPDATE_LOCATION_REQUEST = 59
        private const val ADD = 1
        private const val REMOVE = 2

        // One service for the process: the library keeps its connection to it from one app to the next.
        private val service = PlayServicesLocation()
        private val broker = Broker(service)

        /** Installs Play services with this location service on the host, answering from [context]'s LocationManager. */
        fun install(context: Context): PlayServicesLocation = service.also {
            // The library reads the version entry of the app's manifest once and keeps it for the process;
            // the tests' one process hosts every test's app, so it is told to go without that check.
            GooglePlayServicesUtilLight.enableUsingApkIndependentContext()
            synchronized(it.updates) { it.updates.clear() }
            it.locations = context.getSystemService(LocationManager::class.java)
            val packages = shadowOf(context.packageManager)
            for (name in listOf(PLAY_SERVICES, PLAY_STORE)) packages.installPackage(PackageInfo().apply {
                packageName = name
                @Suppress("DEPRECATION")
                versionCode = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE
                @Suppress("DEPRECATION")
                signatures = arrayOf(Signature(signingCertificate()))
                applicationInfo = ApplicationInfo().apply { packageName = name; enabled = true }
            })
            shadowOf(context.applicationContext as Application).setComponentNameAndServiceForBindServiceForIntent(
                Intent(START).setPackage(PLAY_SERVICES), ComponentName(PLAY_SERVICES, START), broker)
        }

        /** The certificate the library accepts Play services by: the first of those it carries. */
        private fun signingCertificate(): ByteArray {
            val trusted = Class.forName("com.google.android.gms.common.zzm").getDeclaredField("zza")
                .apply { isAccessible = true }.get(null) as Array<*>
            val bytes = trusted[0]!!.javaClass.getMethod("zzd").apply { isAccessible = true }.invoke(trusted[0])
            return ObjectWrapper.unwrap(bytes as IObjectWrapper) as ByteArray
        }
    }
}
