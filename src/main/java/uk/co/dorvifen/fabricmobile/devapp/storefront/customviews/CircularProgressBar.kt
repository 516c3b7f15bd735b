/*
 * Draws a track ring with an accent arc over it, the arc's sweep being progress as a share of max.
 * The setters change these fields and redraw, either at once or through a 300 ms animation from
 * the current value. Each setter first cancels the running animator, so a later value is never
 * overwritten by an earlier animation's updates.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.customviews

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import uk.co.dorvifen.fabricmobile.devapp.R

/**
 * A progress wheel: a ring whose arc, drawn clockwise from the top, shows progress of max.
 */
class CircularProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    var max = 100f
        private set
    var progress = 0f
        private set

    private var animator: ValueAnimator? = null
    /**
     * Six density-independent pixels. The same value insets the oval in onDraw, so the stroke,
     * drawn centred on the oval's edge, stays inside the view.
     */
    private val stroke = 6 * resources.displayMetrics.density
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = stroke
        color = ContextCompat.getColor(context, R.color.libraryProgressTrack)
    }
    /**
     * Copies the track paint's stroke style and width; only the colour differs.
     */
    private val progressPaint = Paint(trackPaint).apply {
        color = ContextCompat.getColor(context, R.color.colorAccent)
    }
    private val bounds = RectF()

    fun setMax(max: Float) {
        this.max = max
        invalidate()
    }

    fun setProgressWithoutAnimation(progress: Float) {
        animator?.cancel()
        this.progress = progress
        invalidate()
    }

    fun setProgressWithAnimation(progress: Float) {
        animator?.cancel()
        // Starts from the current progress, which may be a value halfway through an animation that
        // was just cancelled.
        animator = ValueAnimator.ofFloat(this.progress, progress).apply {
            duration = 300
            addUpdateListener {
                this@CircularProgressBar.progress = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        bounds.set(stroke, stroke, width - stroke, height - stroke)
        canvas.drawOval(bounds, trackPaint)
        if (max > 0) {
            // Starts at 12 o'clock (-90 degrees); for example, progress 25 of max 100 sweeps 360 *
            // 25 / 100 = 90 degrees, to 3 o'clock. If max is 0 or less, no arc is drawn.
            canvas.drawArc(bounds, -90f, 360f * progress / max, false, progressPaint)
        }
    }
}
