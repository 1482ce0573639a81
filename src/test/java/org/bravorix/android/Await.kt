package org.bravorix.android

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds, failing after [timeoutMs]. */
fun awaitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "condition not reached in $timeoutMs ms" }
        Thread.sleep(10)
    }
}
