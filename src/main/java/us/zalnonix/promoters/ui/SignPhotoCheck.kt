/*
 * Runs the yellow-sign check on a captured photo, then either marks the photo taken or shows why
 * it failed and reveals the override button.
 */
package us.zalnonix.promoters.ui

import android.view.View
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Gate: the photo must actually show the yellow sign. Pass = attached; fail = explain + offer override. */
internal suspend fun PlaceSignSheet.checkSignPhoto(pending: PhotoCapture.Pending) {
    // The image check runs on the Default dispatcher, off the main thread.
    val chk = withContext(Dispatchers.Default) { PhotoCapture.signCheck(pending.file) }
    // If the sheet's binding was cleared while the check ran, the result is dropped without
    // touching any views.
    if (_b == null) return
    if (chk.found) {
        photoTaken = true
        b.photoStatus.text = "Photo attached — sign seen ✓"
    } else {
        b.photoStatus.text = "I don't see the yellow sign: ${chk.reason}. Take it again with the sign and its surroundings in the frame."
        b.photoAnyway.visibility = View.VISIBLE
        Toast.makeText(context, "No yard sign seen in that photo (${chk.reason}). Take it again.", Toast.LENGTH_LONG).show()
    }
}
