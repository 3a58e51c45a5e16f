/*
 * Turns a permission string into a short word for user-facing messages.
 */
package us.zalnonix.promoters.ui

import android.Manifest

/**
 * Any permission other than notifications or camera gets the location label.
 */
internal fun permissionLabel(permission: String): String = when (permission) {
    Manifest.permission.POST_NOTIFICATIONS -> "notifications"
    Manifest.permission.CAMERA -> "camera"
    else -> "precise location"
}
