package org.bravorix.android

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory
import dagger.hilt.internal.GeneratedComponentManager
import kotlinx.coroutines.runBlocking
import org.bravorix.android.core.service.LocationTrackingService
import org.bravorix.android.core.sync.SyncWorker
import org.bravorix.android.features.athlete.ui.MemberProfileViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An activity that, like MainActivity, hands hiltViewModel() the app's component. */
class ComponentHostActivity : ComponentActivity(), GeneratedComponentManager<Any> {
    private val component by lazy { (application as BravoRixApplication).component.activityComponent() }
    override fun generatedComponent(): Any = component
}

@RunWith(RobolectricTestRunner::class)
class BravoRixComponentTest {
    private val app = ApplicationProvider.getApplicationContext<BravoRixApplication>()

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun hiltViewModelGetsTheRouteArgumentFromTheComponent() {
        TestBackend.start()
        runBlocking { app.component.authRepository.get().login(TestBackend.USERNAME, TestBackend.PASSWORD).getOrThrow() }
        fun memberProfile(args: Intent): MemberProfileViewModel {
            val activity = Robolectric.buildActivity(ComponentHostActivity::class.java, args).setup().get()
            // The path hiltViewModel() takes: the activity's component gives the Hilt factory.
            val factory = HiltViewModelFactory.createInternal(activity, activity.defaultViewModelProviderFactory)
            return ViewModelProvider(activity, factory)[MemberProfileViewModel::class.java].also { vm ->
                waitUntil { !vm.isLoading.value }
            }
        }

        val own = memberProfile(Intent())
        assertNotNull(own.summary.value)
        val unknown = memberProfile(Intent().putExtra("userId", 987654))
        assertNull(unknown.summary.value)
        assertNotNull(unknown.error.value)
    }

    @Test
    fun syncWorkerIsBuiltByTheAppsWorkerFactory() {
        // No initializer runs here, so WorkManager takes the app's configuration; its default
        // factory could not build SyncWorker, whose constructor also takes injected parts.
        val workManager = WorkManager.getInstance(app)
        val request = OneTimeWorkRequestBuilder<SyncWorker>().build()
        workManager.enqueue(request)
        fun state() = workManager.getWorkInfoById(request.id).get()?.state
        waitUntil { state()?.isFinished == true }
        assertEquals(WorkInfo.State.SUCCEEDED, state())
    }

    @Test
    fun locationServiceIsInjectedWhenCreated() {
        val service = Robolectric.buildService(LocationTrackingService::class.java).create().get()
        assertSame(app.component.tokenManager.get(), service.tokenManager)
    }

    @Test
    fun notificationUrisBecomeDeepLinkTargets() {
        assertEquals(DeepLinkTarget.GroupRide(12), DeepLinkTarget.from(Uri.parse("bravorix://group-ride/12")))
        assertEquals(DeepLinkTarget.Activity(5), DeepLinkTarget.from(Uri.parse("bravorix://activity/5")))
        assertEquals(DeepLinkTarget.Messenger(3), DeepLinkTarget.from(Uri.parse("bravorix://messenger/3")))
        assertNull(DeepLinkTarget.from(Uri.parse("bravorix://messenger/abc")))
        assertNull(DeepLinkTarget.from(Uri.parse("https://example.org/activity/5")))
    }
}
