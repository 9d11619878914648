package net.tormetia.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.view.Gravity
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import kotlin.math.max
import kotlin.math.min

/**
 * Branded launch screen: shows the logo on the brand background with a
 * breathing glow behind it and a small loader bar below it, then fades
 * itself out (with a soft zoom on the logo) when dismissed.
 */
class SplashView(context: Context) : FrameLayout(context) {

    private val density = resources.displayMetrics.density
    private val bgColor = ContextCompat.getColor(context, R.color.tormetia_bg)

    private val logo = ImageView(context).apply {
        setImageResource(R.drawable.tormetia_logo)
        scaleType = ImageView.ScaleType.FIT_CENTER
        adjustViewBounds = true
        alpha = 0f
        scaleX = 0.82f
        scaleY = 0.82f
    }

    /** Width / height of the logo drawable, computed once. */
    private val ratio by lazy {
        val d = logo.drawable
        // With no drawable or a non-positive height, a square ratio is used, which avoids dividing
        // by zero.
        if (d == null || d.intrinsicHeight <= 0) 1f else d.intrinsicWidth.toFloat() / d.intrinsicHeight
    }

    // ── drawing ────────────────────────────────────────────────────────────
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)   // shader built in onSizeChanged
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
    private val runnerPaint = Paint(Paint.ANTI_ALIAS_FLAG)  // shader built in onSizeChanged
    private val clipPath = Path()
    private val rect = RectF()

    private var glowIntro = 0f   // 0→1 glow fade-in on appear
    private var glowPulse = 0f   // 0→1→0 ceaseless breathing
    private var loaderAlpha = 0f
    private var loaderPhase = 0f // 0→1 travelling streak across the bar

    private val animators = ArrayList<ValueAnimator>()
    private var dismissing = false
    private var shownAt = 0L

    init {
        // FrameLayout skips onDraw by default, and the glow and loader are drawn there.
        setWillNotDraw(false)
        // Being clickable makes the splash take touches, so views underneath do not receive them.
        isClickable = true
        isFocusable = true
        // The 1×1 size is only a placeholder until onMeasure sets the real one.
        addView(logo, LayoutParams(1, 1, Gravity.CENTER)) // size set on measure
    }

    /** The logo sits slightly above centre; glow and loader follow it. */
    private val liftPx get() = 18f * density

    // ── geometry ──────────────────────────────────────────────────────────
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec).toFloat()
        val h = MeasureSpec.getSize(heightMeasureSpec).toFloat()
        // Fit within 52% of the width and 36% of the height, capped at 230dp
        var lw = min(w * 0.52f, h * 0.36f * ratio)
        lw = min(lw, 230f * density)
        val lh = lw / ratio
        (logo.layoutParams as LayoutParams).apply {
            // The floor of 1 keeps the logo from collapsing to zero size on a tiny view.
            width = lw.toInt().coerceAtLeast(1)
            height = lh.toInt().coerceAtLeast(1)
            // With centre gravity this lifts the logo by liftPx
            bottomMargin = liftPx.toInt()
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val cx = w / 2f
        // The glow is centred on the lifted logo rather than on the view centre.
        val cy = h / 2f - liftPx
        val baseR = max(w, h) * 0.55f
        glowPaint.shader = RadialGradient(
            cx, cy, baseR,
            intArrayOf(0x66A24BFF, 0x33782BDB, 0x00000000),
            floatArrayOf(0f, 0.38f, 1f),
            Shader.TileMode.CLAMP,
        )
        // Runner streak: transparent at both ends, opaque in the middle
        runnerPaint.shader = LinearGradient(
            0f, 0f, 1f, 0f,
            intArrayOf(0x00C77DFF, 0xFFC77DFF.toInt(), 0x00C77DFF),
            null,
            Shader.TileMode.CLAMP,
        )
    }

    // ── drawing ───────────────────────────────────────────────────────────
    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(bgColor)

        // Ambient glow: fades in on intro, then "breathes"
        val r = glowIntro * (0.78f + glowPulse * 0.22f)
        glowPaint.alpha = (0xFF * r).toInt().coerceIn(0, 255)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), glowPaint)

        // Nothing is drawn until the loader is visibly faded in.
        if (loaderAlpha > 0.01f) {
            val barW = 64f * density
            val barH = 3f * density
            val cx = width / 2f
            val top = logo.bottom + 22f * density          // just below the logo
            val left = cx - barW / 2f
            rect.set(left, top, left + barW, top + barH)

            // Faint track
            trackPaint.alpha = (loaderAlpha * 0.14f * 255f).toInt()
            canvas.drawRoundRect(rect, barH / 2, barH / 2, trackPaint)

            // Bright runner, clipped to the track
            val runW = barW * 0.5f
            // At phase 0 the runner sits wholly left of the track, at x = left − runW. At phase 1
            // it sits wholly right, at x = left + barW. With barW = 64dp and runW = 32dp it
            // travels 96dp per cycle.
            val x = left - runW + (barW + runW) * loaderPhase
            canvas.save()
            clipPath.reset()
            clipPath.addRoundRect(rect, barH / 2, barH / 2, Path.Direction.CW)
            // The clip keeps the runner inside the rounded track while it enters and leaves.
            canvas.clipPath(clipPath)
            canvas.translate(x, top)
            canvas.scale(runW, barH)
            runnerPaint.alpha = (0xFF * loaderAlpha).toInt()
            canvas.drawRect(0f, 0f, 1f, 1f, runnerPaint)
            canvas.restore()
        }
    }

    // ── lifecycle ─────────────────────────────────────────────────────────
    /** Starts the animations and the dismiss watchdog. */
    fun start() {
        // MIN_SHOW_MS in dismiss is measured from this moment.
        shownAt = SystemClock.uptimeMillis()

        run(ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 900
            interpolator = DecelerateInterpolator()
            addUpdateListener { glowIntro = it.animatedValue as Float; invalidate() }
        })

        run(ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 2200
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            addUpdateListener { glowPulse = it.animatedValue as Float; invalidate() }
        })

        // The 120ms delay lets the glow begin before the logo appears.
        run(ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 550; startDelay = 120
            interpolator = DecelerateInterpolator()
            addUpdateListener { logo.alpha = it.animatedValue as Float }
        })
        run(ValueAnimator.ofFloat(0.82f, 1f).apply {
            duration = 900; startDelay = 120
            interpolator = OvershootInterpolator(1.1f)
            addUpdateListener {
                logo.scaleX = it.animatedValue as Float
                logo.scaleY = it.animatedValue as Float
            }
        })

        run(ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 400; startDelay = 600
            interpolator = DecelerateInterpolator()
            addUpdateListener { loaderAlpha = it.animatedValue as Float; invalidate() }
        })
        // The phase runs from the start, but the runner only shows once loaderAlpha passes 0.01,
        // about 600ms in.
        run(ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1100
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { loaderPhase = it.animatedValue as Float; invalidate() }
        })

        // Watchdog: never keep the splash up longer than MAX_SHOW_MS
        postDelayed({ dismiss() }, MAX_SHOW_MS)
    }

    /**
     * Fades the splash out (and zooms the logo softly) once the minimum
     * hold time has elapsed. Idempotent. Removes itself from its parent and
     * cancels its animators when done.
     */
    fun dismiss(onDone: (() -> Unit)? = null) {
        if (dismissing) return
        dismissing = true
        // Example: dismissed 500ms after start, the fade waits 1700 − 500 = 1200ms. After 2s the
        // wait is 0.
        val wait = (MIN_SHOW_MS - (SystemClock.uptimeMillis() - shownAt)).coerceAtLeast(0)
        postDelayed({
            logo.animate().scaleX(1.08f).scaleY(1.08f)
                .setDuration(FADE_OUT_MS).setInterpolator(AccelerateInterpolator()).start()
            animate().alpha(0f).setDuration(FADE_OUT_MS)
                .setInterpolator(AccelerateInterpolator())
                .withEndAction {
                    // The pulse and runner animators repeat forever, so they must be cancelled or
                    // they keep invalidating after removal.
                    cancelAnimators()
                    (parent as? ViewGroup)?.removeView(this)
                    onDone?.invoke()
                }
                .start()
        }, wait)
    }

    /**
     * Registering the animator here is what lets cancelAnimators stop it later.
     */
    private fun run(a: ValueAnimator) {
        animators.add(a)
        a.start()
    }

    private fun cancelAnimators() {
        animators.forEach { it.cancel() }
        animators.clear()
    }

    /**
     * Detaching without a dismiss would otherwise leave the infinite animators running.
     */
    override fun onDetachedFromWindow() {
        cancelAnimators()
        super.onDetachedFromWindow()
    }

    private companion object {
        /** Logo stays alone at least this long, so it is never a flash. */
        const val MIN_SHOW_MS = 1700L

        /** Hard cap after which the splash dismisses itself. */
        const val MAX_SHOW_MS = 7000L

        const val FADE_OUT_MS = 450L
    }
}
