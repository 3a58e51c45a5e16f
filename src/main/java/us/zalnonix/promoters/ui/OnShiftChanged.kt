package us.zalnonix.promoters.ui

import android.view.View
import androidx.lifecycle.Lifecycle

internal suspend fun MainActivity.onShiftChanged(onShift: Boolean) {
    b.shiftButton.text = shiftLabel(onShift)
    refreshWho()
    refreshProgress()
    if (onShift) {
        // on shift: idle location updates stop
        stopIdleLocation()
    } else if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        startIdleLocation() // restart idle location once the shift ends (if in front)
    }
    // off shift: hide the shift line and bar
    if (!onShift) {
        // Going on shift leaves these views' visibility unchanged here.
        b.shiftLine.visibility = View.GONE
        b.shiftBar.visibility = View.GONE
    }
}
