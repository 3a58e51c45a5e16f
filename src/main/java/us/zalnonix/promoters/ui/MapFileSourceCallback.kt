/*
 * Gives MapLibre's OfflineManager a file-source callback whose handlers do nothing.
 */
package us.zalnonix.promoters.ui

import org.maplibre.android.offline.OfflineManager

// no-op: the result is ignored
internal class MapFileSourceCallback : OfflineManager.FileSourceCallback {
    override fun onSuccess() {
    }
    /**
     * The error message is dropped.
     */
    override fun onError(message: String) {
    }
}
