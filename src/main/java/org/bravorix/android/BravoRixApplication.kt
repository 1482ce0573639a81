package org.bravorix.android

import android.app.Application
import androidx.work.Configuration
import dagger.hilt.internal.GeneratedComponentManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Holds the app's component, which Hilt's runtime and the services reach through
 * [generatedComponent], and gives WorkManager the factory that builds the injected workers.
 */
class BravoRixApplication : Application(), GeneratedComponentManager<Any>, Configuration.Provider {

    val component: BravoRixComponent by lazy { BravoRixComponent(this) }

    override fun generatedComponent(): Any = component

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(component.hiltWorkerFactory()).build()

    override fun onCreate() {
        super.onCreate()
        // Offline caches drop rows older than a week once per app start.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            component.cachePruningService().pruneIfNeeded()
        }
    }
}
