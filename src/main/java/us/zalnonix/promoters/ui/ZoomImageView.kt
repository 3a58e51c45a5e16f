/*
 * Provides an image view that can be pinch-zoomed, panned and double-tapped, by keeping its own
 * Matrix and copying it into the ImageView after every change. Every touch event goes to both
 * gesture detectors. Each gesture handler edits zoomMatrix, updates the running scale, calls clamp
 * to correct the edges, and then assigns the result to imageMatrix. fit runs from layout: it sets
 * fitScale and rebuilds the matrix from scratch. The gestures keep scale between fitScale and six
 * times fitScale.
 */
package us.zalnonix.promoters.ui

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView

/**
 * Pinch-to-zoom + pan + double-tap image view.
 *
 * Uses two gesture detectors:
 *  - [scaler] handles pinch gestures to scale the image.
 *  - [taps] handles double-tap (toggle between fit and 3x) and scroll (pan).
 *
 * The core of this class is the [android.graphics.Matrix] ([zoomMatrix]) which is
 * manually translated/scaled and then applied to the [ImageView] matrix.
 */
class ZoomImageView : AppCompatImageView {

    // The transformation matrix for the image.
    private val zoomMatrix = Matrix()
    // Scale factor that makes the image fit exactly within the view bounds.
    private var fitScale = 1f
    // Current scale factor of the image relative to its original size.
    private var scale = 1f
    
    // Gesture detectors for pinch and tap/scroll.
    private val scaler: ScaleGestureDetector
    private val taps: GestureDetector

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)

    init {
        // Pinch-to-zoom gesture handling.
        scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // Only the ratio of the new scale to the old is posted to the matrix, so the matrix
            // and scale stay in step. For example, with fitScale 1, scale 2 and scaleFactor 4,
            // newScale is coerced from 8 to 6, and the factor posted is 3.
            override fun onScale(d: ScaleGestureDetector): Boolean {
                // Update the scale factor, constrained so image doesn't shrink below fit or grow beyond 6x fit.
                val newScale = (scale * d.scaleFactor).coerceIn(fitScale, fitScale * 6f)
                // Calculate relative scale change for the matrix.
                val factor = newScale / scale
                // This must be stored now, because the next onScale computes its factor from it.
                scale = newScale
                // Apply the scale to the transformation matrix centered at the focus point.
                zoomMatrix.postScale(factor, factor, d.focusX, d.focusY)
                // Ensure the panned area doesn't show image borders (leaving the view blank).
                clamp()
                // This runs after clamp, so the view never shows a frame that is out of bounds.
                imageMatrix = zoomMatrix
                return true
            }
        })
        // Tap and scroll gesture handling.
        taps = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            // dx and dy are the distance scrolled since the last event. Dragging right makes dx
            // negative, so negating it moves the image with the finger.
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
                // Apply translation (panning) to the matrix.
                zoomMatrix.postTranslate(-dx, -dy)
                // Clamp to prevent blank space at edges.
                clamp()
                imageMatrix = zoomMatrix
                return true
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                // Toggle between the initial "fit" scale and a fixed 3x "zoomed in" scale.
                val target = if (scale > fitScale * 1.5f) fitScale else fitScale * 3f
                // For example, with fitScale 0.5 and scale 0.6, 0.6 is not above 0.75, so the
                // target is 1.5 and the factor is 3. With scale 1.2, the target falls back to 0.5.
                val factor = target / scale
                scale = target
                // Apply the scale centered at the tapped point.
                zoomMatrix.postScale(factor, factor, e.x, e.y)
                clamp()
                imageMatrix = zoomMatrix
                return true
            }
        })
        // Use MATRIX scale type to allow full manual control over translation and scale.
        scaleType = ScaleType.MATRIX
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // scale stays at 1f until fit completes, so when fit returned early, a later layout calls
        // it again.
        super.onLayout(changed, l, t, r, b)
        // Re-calculate the fit scale whenever the view layout changes or the scale is still the default.
        if (changed || scale == 1f) fit()
    }

    /**
     * Calculates and applies the initial scale and translation to center the image.
     */
    private fun fit() {
        val d = drawable ?: return
        val vw = width.toFloat()
        val vh = height.toFloat()
        // An unmeasured view returns here with scale untouched, which lets onLayout retry.
        if (vw == 0f || vh == 0f) return
        
        // Calculate the scale factor that allows the entire image to fit in the view.
        fitScale = minOf(vw / d.intrinsicWidth, vh / d.intrinsicHeight)
        // For a 1080x1920 view and a 2000x1000 image, fitScale is min(0.54, 1.92) = 0.54.
        scale = fitScale
        zoomMatrix.reset()
        // Start by scaling the image to its fitted size.
        zoomMatrix.postScale(fitScale, fitScale)
        
        // Calculate the translation needed to perfectly center the scaled image within the view.
        val dx = (vw - d.intrinsicWidth * fitScale) / 2f
        // Continuing the example, dx = (1080 − 1080)/2 = 0 and dy = (1920 − 540)/2 = 690.
        val dy = (vh - d.intrinsicHeight * fitScale) / 2f
        zoomMatrix.postTranslate(dx, dy)
        imageMatrix = zoomMatrix
    }

    /**
     * Ensures the image does not pan beyond its borders.
     * If the image is smaller than the view in a dimension, it stays centered.
     */
    private fun clamp() {
        val d = drawable ?: return
        // This rectangle is in drawable coordinates. After mapRect it holds the image's bounds on
        // screen.
        val mr = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        // Map the image bounding box through the current transformation matrix.
        zoomMatrix.mapRect(mr)
        
        // Each axis gets at most one correction. clamp never assigns imageMatrix, so its callers
        // must do that.
        var dx = 0f; var dy = 0f
        
        // Horizontal: if image width < view width, center it; else, stop at edges.
        if (mr.width() <= width) dx = (width - mr.width()) / 2 - mr.left
        else if (mr.left > 0) dx = -mr.left
        else if (mr.right < width) dx = width - mr.right
        
        // Vertical: if image height < view height, center it; else, stop at edges.
        if (mr.height() <= height) dy = (height - mr.height()) / 2 - mr.top
        else if (mr.top > 0) dy = -mr.top
        else if (mr.bottom < height) dy = height - mr.bottom
        
        // For example, a zoomed image whose mapped left edge is at 40 gets dx = −40, which moves
        // its left edge to the view's edge.
        zoomMatrix.postTranslate(dx, dy)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Request disallow interception so the parent (e.g., ViewPager or ScrollView) 
        // doesn't steal the touch events while we are zooming/panning.
        parent?.requestDisallowInterceptTouchEvent(true)
        // Both detectors see every event, so a pinch and a scroll can act on the same stream.
        scaler.onTouchEvent(e)
        taps.onTouchEvent(e)
        // Returning true claims the whole gesture, so the detectors receive the move and up events
        // that follow.
        return true
    }
}
