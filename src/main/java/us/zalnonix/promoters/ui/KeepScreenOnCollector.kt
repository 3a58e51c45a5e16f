package us.zalnonix.promoters.ui

import android.view.WindowManager
import kotlinx.coroutines.flow.FlowCollector

// Keeps the screen on while the collected flag is true.
internal class KeepScreenOnCollector(private val activity: MainActivity) : FlowCollector<Boolean> {
    override suspend fun emit(on: Boolean) {
        // Each emission sets or clears the flag, so the latest value wins and repeats are
        // harmless.
        if (on) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
