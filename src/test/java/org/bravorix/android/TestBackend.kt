package org.bravorix.android

import android.content.Context
import android.os.Looper
import android.view.Choreographer
import androidx.core.os.HandlerCompat
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import java.io.File
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import org.bravorix.android.core.datastore.dataStore
import org.bravorix.android.core.sync.ConnectivityObserver
import org.bravorix.android.host.HealthConnectStore
import org.bravorix.android.host.PlayServicesLocation
import org.bravorix.android.host.MapRenderer
import org.robolectric.Robolectric

/**
 * Starts the backend stand-in (stubs/backend.py) once per test JVM on a free port and points the
 * app's base-URL setting at it. The port is kept in a system property, so every Robolectric sandbox
 * shares the one server; it stops when the JVM exits. Each call also gives the test's app its own
 * settings store, WorkManager and Firebase app, as a new process has: each is a process-wide singleton, and one
 * left bound to an earlier test's app works for that app (the store can even wait forever on work that
 * test's main looper never ran). The device's Health Connect store (stubs/host) comes anew with each app too.
 */
object TestBackend {
    const val USERNAME = "rider"
    const val PASSWORD = "password123"

    fun start(): String = synchronized(System::class.java) {
        freshProcessSingletons()
        HealthConnectStore.install(ApplicationProvider.getApplicationContext())
        PlayServicesLocation.install(ApplicationProvider.getApplicationContext())
        MapRenderer.install(ApplicationProvider.getApplicationContext())
        System.getProperty(PROPERTY)?.let { return it }
        val process = ProcessBuilder("python3", File("stubs/backend.py").absolutePath, "--port", "0")
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        val first = process.inputStream.bufferedReader().readLine()
            ?: error("backend stand-in did not start")
        val port = first.removePrefix("LISTENING ").trim()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        "http://127.0.0.1:$port/api/".also { System.setProperty(PROPERTY, it) }
    }

    /** Each singleton is made anew for this test's app under its own lock, so no other thread sees it unset. */
    private fun freshProcessSingletons() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        previousApp?.takeIf { it !== app }?.let(::stopConnectivityWatch)
        previousApp = app as? BravoRixApplication
        val store = Class.forName("org.bravorix.android.core.datastore.PreferencesManagerKt")
            .getDeclaredField("dataStore\$delegate").apply { isAccessible = true }.get(null)
        fun storeField(name: String) = store.javaClass.getDeclaredField(name).apply { isAccessible = true }
        synchronized(storeField("lock").get(store)) {
            storeField("INSTANCE").set(store, null)
            app.dataStore
        }
        fun workField(name: String) = WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }
        synchronized(workField("sLock").get(null)) {
            workField("sDelegatedInstance").set(null, null)
            workField("sDefaultInstance").set(null, null)
            WorkManager.getInstance(app)
        }
        // Robolectric installs no manifest providers, so Firebase's start-up provider runs here.
        FirebaseApp.clearInstancesForTest()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "org.bravorix.android.firebaseinitprovider")
        freshComposeDispatcher()
    }

    /**
     * Compose's main-thread dispatcher (which also runs its global snapshot notifications) and its
     * frame clock are made once per process and kept across tests. Each test's app gets them as a new
     * process would: on this test's Choreographer and looper, with the work still queued in them posted
     * again. Robolectric drops an earlier test's looper messages and frame callbacks, and without this the
     * dispatcher stays marked as having posted them and never runs its queue again, so Compose never
     * gets idle.
     */
    private fun freshComposeDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun set(target: Any, name: String, value: Any) =
            target.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(target, value)
        set(dispatcher, "choreographer", Choreographer.getInstance())
        set(dispatcher.frameClock, "choreographer", Choreographer.getInstance())
        set(dispatcher, "handler", HandlerCompat.createAsync(Looper.getMainLooper()))
        set(dispatcher, "scheduledTrampolineDispatch", false)
        set(dispatcher, "scheduledFrameDispatch", false)
        dispatcher.dispatch(EmptyCoroutineContext) {}
    }

    private var previousApp: BravoRixApplication? = null

    /**
     * An earlier test's app keeps running its connectivity watch, whose sync would land in this app's
     * WorkManager and build this app's ApiService before the test sets its base URL; a new process
     * has none of the old one's coroutines.
     */
    private fun stopConnectivityWatch(old: BravoRixApplication) {
        val scope = ConnectivityObserver::class.java.getDeclaredField("scope").apply { isAccessible = true }
        (scope.get(old.component.connectivityObserver()) as CoroutineScope).cancel()
    }

    private const val PROPERTY = "bravorix.api.url"
}
