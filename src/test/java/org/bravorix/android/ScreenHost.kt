package org.bravorix.android

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory
import dagger.hilt.internal.GeneratedComponentManager
import org.robolectric.Robolectric

/** An activity that, like MainActivity, hands hiltViewModel() the app's component. */
class ComponentHostActivity : ComponentActivity(), GeneratedComponentManager<Any> {
    private val component by lazy { (application as BravoRixApplication).component.activityComponent() }
    override fun generatedComponent(): Any = component
}

/** A new [T] as hiltViewModel() builds it for a screen whose route carries [args]. */
inline fun <reified T : ViewModel> screenViewModel(vararg args: Pair<String, Any?>): T {
    val activity = Robolectric.buildActivity(ComponentHostActivity::class.java, Intent().putExtras(bundleOf(*args))).setup().get()
    // The path hiltViewModel() takes: the activity's component gives the Hilt factory.
    val factory = HiltViewModelFactory.createInternal(activity, activity.defaultViewModelProviderFactory)
    return ViewModelProvider(activity, factory)[T::class.java]
}

/** Waits until [matcher] is on screen, then taps its first node, scrolled into view where it scrolls. */
@OptIn(ExperimentalTestApi::class)
fun ComposeTestRule.tapWhenShown(matcher: SemanticsMatcher) {
    waitUntilAtLeastOneExists(matcher, 15_000)
    onAllNodes(matcher).onFirst().apply { runCatching { performScrollTo() } }.performClick()
}
