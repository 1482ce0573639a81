/*
 * Finds the device's location and turns coordinates into a short place name. getCurrentLocation
 * checks permission first, then asks the fused location provider for a cached fix, and only if
 * that gives null does it request a fresh fix within a five-second limit. Each callback-based Play
 * services task is bridged into a suspend call by resuming a cancellable continuation once, from
 * its success or failure listener. reverseGeocode works on its own, from the latitude and
 * longitude a caller passes in.
 */
package org.bravorix.android.core.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.util.Log
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale
import kotlin.coroutines.resume

private const val TAG = "LocationHelper"

object LocationHelper {

    /**
     * Either a fine or a coarse grant is enough, so a coarse-only grant still returns true.
     */
    fun hasLocationPermission(context: Context): Boolean {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The lint check is suppressed because permission is checked at runtime just below; without a
     * grant the method returns null rather than throwing.
     */
    @SuppressLint("MissingPermission")
    suspend fun getCurrentLocation(context: Context): Location? {
        Log.d(TAG, "getCurrentLocation: hasPermission=${hasLocationPermission(context)}")
        if (!hasLocationPermission(context)) {
            return null
        }

        return try {
            val client = LocationServices.getFusedLocationProviderClient(context)

            // First try last known location
            val lastLocation = suspendCancellableCoroutine<Location?> { cont ->
                client.lastLocation
                    .addOnSuccessListener { location ->
                        Log.d(TAG, "lastLocation result: $location")
                        cont.resume(location)
                    }
                    .addOnFailureListener { e ->
                        Log.e(TAG, "lastLocation failed: ${e.message}")
                        // A failed cache read resumes with null instead of throwing, so control
                        // falls through to the fresh-fix request below.
                        cont.resume(null)
                    }
            }

            // A cached fix is returned as is, with no check of its age or accuracy.
            if (lastLocation != null) {
                Log.d(TAG, "Using lastLocation: ${lastLocation.latitude},${lastLocation.longitude}")
                return lastLocation
            }

            // Fallback: request current location explicitly with timeout
            Log.d(TAG, "lastLocation null, trying getCurrentLocation...")
            val cancellationTokenSource = CancellationTokenSource()
            // If neither listener fires within 5000 ms, withTimeoutOrNull cancels the inner
            // continuation and yields null; the value of this block is the method's result.
            withTimeoutOrNull(5000) {
                suspendCancellableCoroutine<Location?> { cont ->

                    client.getCurrentLocation(
                        Priority.PRIORITY_BALANCED_POWER_ACCURACY,
                        cancellationTokenSource.token
                    )
                        .addOnSuccessListener { location ->
                            Log.d(TAG, "getCurrentLocation result: $location")
                            cont.resume(location)
                        }
                        .addOnFailureListener { e ->
                            Log.e(TAG, "getCurrentLocation failed: ${e.message}")
                            cont.resume(null)
                        }

                    // On a timeout or caller cancellation the token is cancelled, so the pending
                    // provider request is dropped.
                    cont.invokeOnCancellation {
                        cancellationTokenSource.cancel()
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine cancellation still propagates,
            // instead of being turned into null by the generic catch below.
            throw e
        } catch (e: Exception) {
            // Any other failure from the client is logged and reported the same way as having no
            // location.
            Log.e(TAG, "getCurrentLocation exception: ${e.message}")
            null
        }
    }

    /**
     * Deprecation is suppressed for the synchronous getFromLocation overload, which blocks the
     * calling thread until it returns.
     */
    @Suppress("DEPRECATION")
    fun reverseGeocode(context: Context, latitude: Double, longitude: Double): String? {
        return try {
            val geocoder = Geocoder(context, Locale.getDefault())
            val addresses = geocoder.getFromLocation(latitude, longitude, 1)
            // Only the first match is used: locality Paris with country France gives "Paris,
            // France", a missing locality gives just "France", and neither gives null through
            // ifEmpty.
            addresses?.firstOrNull()?.let { address ->
                listOfNotNull(
                    address.locality,
                    address.countryName
                ).joinToString(", ").ifEmpty { null }
            }
        } catch (e: Exception) {
            // Any geocoder failure gives the same null as having no address.
            null
        }
    }
}
