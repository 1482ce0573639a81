/*
 * Tracks whether the device has an internet-capable network and reacts when it comes back. Android
 * network callbacks feed a cold flow, which is debounced and de-duplicated into the `isConnected`
 * state. Each settled "connected" value enqueues the unique sync work, fires `reconnectEvent` and
 * starts a Wi-Fi image prefetch. Nothing is observed until `isConnected` is first read, and from
 * then on collection runs for the life of this singleton.
 */
package org.bravorix.android.core.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

@Singleton
class ConnectivityObserver @Inject constructor(
    @ApplicationContext private val context: Context,
    private val imagePrefetchService: ImagePrefetchService
) {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * SupervisorJob keeps a failing child, such as a prefetch launch, from cancelling the
     * long-running collector. The scope is never cancelled.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Cold flow: each collector registers its own callback, and the callback is unregistered when
     * that collector stops. Only the `isConnected` collector uses it.
     */
    private val connectivityFlow: Flow<Boolean> = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(true)
            }

            // Losing one network while another with internet remains active sends nothing, so a
            // Wi-Fi drop with cellular still up does not report offline.
            override fun onLost(network: Network) {
                // Check if still connected via another network
                val active = connectivityManager.activeNetwork
                val stillConnected = active != null &&
                    connectivityManager.getNetworkCapabilities(active)
                        ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
                if (!stillConnected) trySend(false)
            }

            // Called when a requested network cannot be found, so it reports offline.
            override fun onUnavailable() {
                trySend(false)
            }
        }

        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        connectivityManager.registerNetworkCallback(request, callback)

        // Emit initial state
        val active = connectivityManager.activeNetwork
        val isConnected = active != null && connectivityManager.getNetworkCapabilities(active)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        // Sent after registering so there is a starting value even if no callback fires soon. It
        // still passes through the debounce below.
        trySend(isConnected)

        // Keeps the flow open until its collector is cancelled, then removes the callback.
        awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
    }

    /**
     * With one slot of spare buffer, tryEmit does not suspend. If a subscriber is slow and the
     * slot is full, the event is dropped. With no subscribers, the event is simply lost, since
     * there is no replay.
     */
    private val _reconnectEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val reconnectEvent: SharedFlow<Unit> = _reconnectEvent.asSharedFlow()

    /**
     * Seeded synchronously from `currentlyConnected()` so readers get a value at once, before the
     * debounced stream settles.
     */
    val isConnected: StateFlow<Boolean> by lazy {
        val stateFlow = MutableStateFlow(currentlyConnected())
        scope.launch {
            // Only a value that holds for 1500 ms passes the debounce. For example, true, false
            // 0.5 s later, then true 0.5 s after that yields one true about 1.5 s after the last
            // change. `distinctUntilChanged` then drops it if the last passed value was also true.
            connectivityFlow
                .debounce(1500)
                .distinctUntilChanged()
                .collect { connected ->
                    stateFlow.value = connected
                    // `distinctUntilChanged` compares only against earlier passed values, not the
                    // seeded state. The first settled true after startup therefore also triggers a
                    // sync and prefetch.
                    if (connected) {
                        enqueueSync()
                        _reconnectEvent.tryEmit(Unit)
                        // Run in its own coroutine so a slow prefetch does not delay handling of
                        // later connectivity changes.
                        scope.launch {
                            try {
                                imagePrefetchService.prefetchIfOnWifi()
                            } catch (e: Exception) {
                                Log.w("ConnectivityObserver", "Image prefetch failed: ${e.message}")
                            }
                        }
                    }
                }
        }
        stateFlow
    }

    /**
     * Returns true only when there is an active network and it reports the internet capability. It
     * is also used for the initial seed.
     */
    fun currentlyConnected(): Boolean {
        val active = connectivityManager.activeNetwork
        return active != null && connectivityManager.getNetworkCapabilities(active)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    /**
     * KEEP means that while work under `SyncWorker.WORK_NAME` is still pending or running, this
     * request is ignored. Repeated reconnects therefore do not stack syncs. The CONNECTED
     * constraint lets WorkManager hold the job until a network exists.
     */
    fun enqueueSync() {
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()

        WorkManager.getInstance(context).enqueueUniqueWork(
            SyncWorker.WORK_NAME,
            ExistingWorkPolicy.KEEP,
            request
        )
    }
}
