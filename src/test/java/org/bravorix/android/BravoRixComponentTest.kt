package org.bravorix.android

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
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

@RunWith(RobolectricTestRunner::class)
class BravoRixComponentTest {
    private val app = ApplicationProvider.getApplicationContext<BravoRixApplication>()

    @Test
    fun hiltViewModelGetsTheRouteArgumentFromTheComponent() {
        TestBackend.start()
        // getOrThrow fails the test here if sign-in fails, rather than later as an unexplained
        // null summary.
        runBlocking { app.component.authRepository.get().login(TestBackend.USERNAME, TestBackend.PASSWORD).getOrThrow() }
        // Each call builds a new host activity and view model, then idles the main looper until
        // loading ends, because summary and error are filled in asynchronously.
        fun memberProfile(vararg args: Pair<String, Any?>) =
            screenViewModel<MemberProfileViewModel>(*args).also { vm -> awaitUntil { !vm.isLoading.value } }

        // With no userId extra, a summary is expected.
        val own = memberProfile()
        assertNotNull(own.summary.value)
        val unknown = memberProfile("userId" to 987654)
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
        // get() blocks on the future, and the state is null while no WorkInfo is returned.
        fun state() = workManager.getWorkInfoById(request.id).get()?.state
        // isFinished is also true for FAILED and CANCELLED, so the next line separates success
        // from those.
        awaitUntil { state()?.isFinished == true }
        assertEquals(WorkInfo.State.SUCCEEDED, state())
    }

    @Test
    fun locationServiceIsInjectedWhenCreated() {
        // create() runs onCreate, which is where the service receives its injected fields.
        val service = Robolectric.buildService(LocationTrackingService::class.java).create().get()
        // assertSame checks identity, so this passes only if the component hands out one shared
        // TokenManager.
        assertSame(app.component.tokenManager.get(), service.tokenManager)
    }

    @Test
    fun notificationUrisBecomeDeepLinkTargets() {
        // The host picks the target kind and the numeric path segment becomes its id, e.g.
        // group-ride/12 gives GroupRide(12).
        assertEquals(DeepLinkTarget.GroupRide(12), DeepLinkTarget.from(Uri.parse("bravorix://group-ride/12")))
        assertEquals(DeepLinkTarget.Activity(5), DeepLinkTarget.from(Uri.parse("bravorix://activity/5")))
        assertEquals(DeepLinkTarget.Messenger(3), DeepLinkTarget.from(Uri.parse("bravorix://messenger/3")))
        // A non-numeric id gives null rather than an exception.
        assertNull(DeepLinkTarget.from(Uri.parse("bravorix://messenger/abc")))
        // A matching path under another scheme and host is not a target.
        assertNull(DeepLinkTarget.from(Uri.parse("https://example.org/activity/5")))
    }
}
