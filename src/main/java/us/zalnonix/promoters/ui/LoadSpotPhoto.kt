package us.zalnonix.promoters.ui

import androidx.appcompat.app.AlertDialog
import us.zalnonix.promoters.data.SpotThumbs
import us.zalnonix.promoters.ui.MainActivity.Cand

// Fetches the aerial photo of the spot and shows it; if it can't be loaded while the
// dialog is still open, tells the user with a toast.
internal suspend fun MainActivity.loadSpotPhoto(iv: ZoomImageView, dlg: AlertDialog, cand: Cand) {
        // Any failure while fetching turns into null, so the user sees only the toast.
        val bmp = runCatching { SpotThumbs.get(app, cand.spotId) }.getOrNull()
        if (bmp != null) {
            iv.setImageBitmap(bmp)
        } else if (dlg.isShowing) {
            toast("Couldn't load the aerial photo right now.")
        }
    }
