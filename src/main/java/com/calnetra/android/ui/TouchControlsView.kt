/*
 * Draws an on-screen PlayStation 2 pad and turns multi-touch input into pad state sent to
 * NativeBridge. onSizeChanged lays out every button rectangle and the stick from the view size and
 * density, so hit tests and drawing depend on a layout pass first. onTouchEvent routes each
 * pointer to a button, the stick or a single free touch pointer. Button masks are kept per pointer
 * and ORed together whenever state is drawn or pushed. Every control change calls
 * pushTouchPadState and then invalidate, so the native pad and the drawing read the same fields.
 */
package com.calnetra.android.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import com.calnetra.android.NativeBridge
import kotlin.math.hypot
import kotlin.math.roundToInt

internal class TouchControlsView(context: Context) : View(context) {
    /**
     * One touchable control whose rect starts empty and is overwritten in place by setRect, so the
     * list can exist before the view has a size.
     */
    private data class PadButtonZone(
        val label: String,
        val mask: Int,
        val rect: RectF = RectF(),
        val isTrigger: Boolean = false
    )

    /**
     * Order matters: hitTestButton returns the first zone containing the point, so overlapping
     * rectangles resolve to the earlier entry. Labels act as keys for setRect and for the
     * circle-or-rounded-rect choice in onDraw.
     */
    private val buttons = listOf(
        PadButtonZone("L2", Ps2Buttons.L2, isTrigger = true), PadButtonZone("L1", Ps2Buttons.L1),
        PadButtonZone("R1", Ps2Buttons.R1), PadButtonZone("R2", Ps2Buttons.R2, isTrigger = true),
        PadButtonZone("▲", Ps2Buttons.UP), PadButtonZone("▼", Ps2Buttons.DOWN), PadButtonZone("◀", Ps2Buttons.LEFT), PadButtonZone("▶", Ps2Buttons.RIGHT),
        PadButtonZone("△", Ps2Buttons.TRIANGLE), PadButtonZone("○", Ps2Buttons.CIRCLE), PadButtonZone("×", Ps2Buttons.CROSS), PadButtonZone("□", Ps2Buttons.SQUARE),
        PadButtonZone("SEL", Ps2Buttons.SELECT), PadButtonZone("START", Ps2Buttons.START)
    )

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pressedFillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 3f }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    /**
     * -1 means the stick is free; otherwise this is the MotionEvent pointer id that grabbed it.
     */
    private var stickPointerId = -1
    private var stickCenterX = 0f
    private var stickCenterY = 0f
    /**
     * Knob position in view pixels; it rests at the stick centre.
     */
    private var stickKnobX = 0f
    private var stickKnobY = 0f
    /**
     * Overwritten with 56 dp in onSizeChanged.
     */
    private var stickBaseRadius = 110f
    /**
     * Maps pointer id to the mask under that pointer. A value of 0 means the pointer began on a
     * button but slid off every button; it stays owned by the buttons until it lifts.
     */
    private val activePointerButtons = HashMap<Int, Int>()
    /**
     * The only pointer forwarded as a free touch. Only a down that misses every control, while
     * this is -1, claims it.
     */
    private var pointerTrackId = -1

    /**
     * Hiding releases the stick and all buttons and sends a neutral pad state, so nothing stays
     * held while the overlay cannot be touched.
     */
    var overlayVisible: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            if (!value) resetTouchPad()
            invalidate()
        }
    /**
     * Clamped to 0.2..1, so 1.5 becomes 1 and 0.1 becomes 0.2. A value that clamps to the current
     * one skips the redraw.
     */
    var overlayAlpha: Float = 0.65f
        set(value) {
            val clamped = value.coerceIn(0.2f, 1f)
            if (field == clamped) return
            field = clamped
            invalidate()
        }

    override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
        super.onSizeChanged(w, h, oldW, oldH)
        // A zero-size layout returns early and leaves the previous rectangles unchanged.
        if (w <= 0 || h <= 0) return
        // Sizes are in dp times density; at density 2 the 18 dp margin is 36 px and a shoulder
        // button is 168 by 88 px.
        val d = resources.displayMetrics.density
        val pad = 18f * d

        val btnR = 30f * d
        val smallW = 64f * d
        val smallH = 34f * d
        val shoulderW = 84f * d
        val shoulderH = 44f * d

        // L2 sits above L1 on the left and R2 above R1 on the right, starting 62 dp down with a 10
        // dp gap.
        setRect("L2", pad, 62f * d, shoulderW, shoulderH)
        setRect("L1", pad, 62f * d + shoulderH + 10f * d, shoulderW, shoulderH)
        setRect("R2", w - pad - shoulderW, 62f * d, shoulderW, shoulderH)
        setRect("R1", w - pad - shoulderW, 62f * d + shoulderH + 10f * d, shoulderW, shoulderH)

        val dpCx = pad + 78f * d
        // D-pad vertical position is proportional to the view height
        val dpCy = h * 0.44f
        val dpStep = 40f * d
        val dpSize = 38f * d
        // Each arrow is a 38 dp square centred 40 dp from the d-pad centre, which leaves a 2 dp
        // gap between neighbouring arrows.
        setRect("▲", dpCx - dpSize / 2f, dpCy - dpStep - dpSize / 2f, dpSize, dpSize)
        setRect("▼", dpCx - dpSize / 2f, dpCy + dpStep - dpSize / 2f, dpSize, dpSize)
        setRect("◀", dpCx - dpStep - dpSize / 2f, dpCy - dpSize / 2f, dpSize, dpSize)
        setRect("▶", dpCx + dpStep - dpSize / 2f, dpCy - dpSize / 2f, dpSize, dpSize)

        // The base circle touches the bottom margin. The knob is re-centred because the centre may
        // have moved.
        stickBaseRadius = 56f * d
        stickCenterX = pad + 84f * d
        stickCenterY = h - pad - stickBaseRadius
        stickKnobX = stickCenterX
        stickKnobY = stickCenterY

        val midX = w * 0.5f
        // SEL and START sit on the bottom margin on either side of the horizontal centre, 28 dp
        // apart.
        setRect("SEL", midX - smallW - 14f * d, h - pad - smallH, smallW, smallH)
        setRect("START", midX + 14f * d, h - pad - smallH, smallW, smallH)

        val fCx = w - pad - 94f * d
        val fCy = h - pad - 86f * d
        val fStep = 50f * d
        // The face buttons form a diamond with 50 dp arms around (fCx, fCy). Each is a 60 dp
        // square that onDraw renders as a circle.
        setRect("△", fCx - btnR, fCy - fStep - btnR, btnR * 2f, btnR * 2f)
        setRect("×", fCx - btnR, fCy + fStep - btnR, btnR * 2f, btnR * 2f)
        setRect("□", fCx - fStep - btnR, fCy - btnR, btnR * 2f, btnR * 2f)
        setRect("○", fCx + fStep - btnR, fCy - btnR, btnR * 2f, btnR * 2f)
    }

    private fun setRect(label: String, left: Float, top: Float, width: Float, height: Float) {
        // Looks the zone up by label and sets its rect in place; an unknown label does nothing.
        buttons.find { it.label == label }?.rect?.set(left, top, left + width, top + height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!overlayVisible) return

        // At the default 0.65, a is 166, which gives fill alpha 60, pressed alpha 141, stroke 166
        // and text 166. Text alpha never drops below 160.
        val a = (255f * overlayAlpha).roundToInt().coerceIn(40, 255)
        fillPaint.color = Color.argb((a * 0.36f).roundToInt(), 12, 26, 46)
        pressedFillPaint.color = Color.argb((a * 0.85f).roundToInt(), 0, 140, 255)
        strokePaint.color = Color.argb(a, 140, 215, 255)
        textPaint.color = Color.argb(a.coerceAtLeast(160), 234, 244, 255)
        textPaint.textSize = 14f * resources.displayMetrics.density

        canvas.drawCircle(stickCenterX, stickCenterY, stickBaseRadius, fillPaint)
        canvas.drawCircle(stickCenterX, stickCenterY, stickBaseRadius, strokePaint)
        // The knob is 42% of the base radius and uses the pressed colour only while a pointer
        // holds the stick.
        canvas.drawCircle(stickKnobX, stickKnobY, stickBaseRadius * 0.42f, if (stickPointerId != -1) pressedFillPaint else fillPaint)
        canvas.drawCircle(stickKnobX, stickKnobY, stickBaseRadius * 0.42f, strokePaint)

        // Pressed state comes from the live pointer map and is not stored per zone.
        val pressedMask = combinedMask()
        val corner = 12f * resources.displayMetrics.density
        for (btn in buttons) {
            val p = if ((btn.mask and pressedMask) != 0) pressedFillPaint else fillPaint
            // Face buttons are drawn as circles of half the rect width; all others are rounded
            // rectangles.
            if (setOf("△", "○", "×", "□").contains(btn.label)) {
                val cx = btn.rect.centerX(); val cy = btn.rect.centerY(); val r = btn.rect.width() * 0.5f
                canvas.drawCircle(cx, cy, r, p); canvas.drawCircle(cx, cy, r, strokePaint)
            } else {
                canvas.drawRoundRect(btn.rect, corner, corner, p); canvas.drawRoundRect(btn.rect, corner, corner, strokePaint)
            }
            // ascent is negative, so subtracting half of descent plus ascent centres the glyphs
            // vertically on the rect instead of placing the baseline there.
            val ty = btn.rect.centerY() - ((textPaint.descent() + textPaint.ascent()) * 0.5f)
            canvas.drawText(btn.label, btn.rect.centerX(), ty, textPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val idx = event.actionIndex; val pid = event.getPointerId(idx); val x = event.getX(idx); val y = event.getY(idx)
                // Controls are tried first, and only while the overlay is visible. A miss becomes
                // the touch pointer with both flags true, if none is tracked yet. The event is
                // always consumed, so later MOVE and UP events for the gesture arrive here.
                if (overlayVisible && handleDownOnControl(pid, x, y)) {
                    pushTouchPadState(); invalidate()
                } else if (pointerTrackId == -1) {
                    pointerTrackId = pid
                    NativeBridge.nativeSetTouchPointer(x, y, true, true)
                }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Each pointer is checked as stick, then button, then touch pointer. A button
                // pointer that slides onto another button switches its mask without lifting. State
                // is pushed at most once per event, and only when a control changed.
                var controlDirty = false
                for (i in 0 until event.pointerCount) {
                    val p = event.getPointerId(i); val x = event.getX(i); val y = event.getY(i)
                    if (p == stickPointerId) { updateStick(x, y); controlDirty = true }
                    else if (activePointerButtons.containsKey(p)) {
                        val hit = hitTestButton(x, y)
                        if (hit != (activePointerButtons[p] ?: 0)) { activePointerButtons[p] = hit; controlDirty = true }
                    } else if (p == pointerTrackId) {
                        // Moves of the touch pointer are sent with the second flag false, unlike
                        // its initial down.
                        NativeBridge.nativeSetTouchPointer(x, y, true, false)
                    }
                }
                if (controlDirty) { pushTouchPadState(); invalidate() }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> {
                val idx = event.actionIndex; val pid = event.getPointerId(idx); val x = event.getX(idx); val y = event.getY(idx)
                // CANCEL releases everything; UP and POINTER_UP release only the lifting pointer.
                // The knob snaps to centre so the next push reports 128, 128.
                if (pid == stickPointerId || event.actionMasked == MotionEvent.ACTION_CANCEL) { stickPointerId = -1; stickKnobX = stickCenterX; stickKnobY = stickCenterY }
                if (event.actionMasked == MotionEvent.ACTION_CANCEL) activePointerButtons.clear() else activePointerButtons.remove(pid)

                if (pid == pointerTrackId || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                    // Sent with both flags false at the lifting pointer's last position.
                    pointerTrackId = -1; NativeBridge.nativeSetTouchPointer(x, y, false, false)
                }
                // State is pushed on every release, even when the lifting pointer held nothing.
                pushTouchPadState(); invalidate()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * Buttons take precedence, so a touch on a button never grabs the stick. The stick takes a new
     * pointer only while free and within 1.45 times its base radius; at density 2 the radius is
     * 112 px and capture reaches about 162 px.
     */
    private fun handleDownOnControl(pid: Int, x: Float, y: Float): Boolean {
        val hitMask = hitTestButton(x, y)
        if (hitMask != 0) { activePointerButtons[pid] = hitMask; return true }
        if (stickPointerId == -1) {
            val dist = hypot(x - stickCenterX, y - stickCenterY)
            if (dist <= stickBaseRadius * 1.45f) { stickPointerId = pid; updateStick(x, y); return true }
        }
        return false
    }

    private fun hitTestButton(x: Float, y: Float): Int = buttons.firstOrNull { it.rect.contains(x, y) }?.mask ?: 0

    /**
     * Inside the base the knob follows the finger; outside, it is scaled back onto the rim along
     * the same direction. With radius 100 and the finger 200 px right, s is 0.5 and the knob lands
     * 100 px right.
     */
    private fun updateStick(x: Float, y: Float) {
        val dx = x - stickCenterX; val dy = y - stickCenterY; val dist = hypot(dx, dy)
        if (dist > stickBaseRadius && dist > 0.001f) {
            val s = stickBaseRadius / dist; stickKnobX = stickCenterX + dx * s; stickKnobY = stickCenterY + dy * s
        } else { stickKnobX = x; stickKnobY = y }
    }

    /**
     * Two fingers on one button still give one bit, and lifting one of them leaves the bit set.
     */
    private fun combinedMask(): Int = activePointerButtons.values.fold(0) { acc, m -> acc or m }

    private fun pushTouchPadState() {
        val mask = combinedMask()
        // hasActivity is true while any button bit is set or the stick is held. With only CROSS
        // held, mask 0x4000 gives activeLow 0xBFFF; with nothing held it gives 0xFFFF.
        val hasActivity = mask != 0 || stickPointerId != -1
        // Pressed buttons are reported as cleared bits
        val activeLow = 0xFFFF and mask.inv()
        val lxNorm = ((stickKnobX - stickCenterX) / stickBaseRadius).coerceIn(-1f, 1f)
        val lyNorm = ((stickKnobY - stickCenterY) / stickBaseRadius).coerceIn(-1f, 1f)

        // Maps -1..1 to 1..255 with 128 at rest: full right gives 255, full left gives 1, and a
        // knob lower on screen gives a larger ly.
        val lx = (128f + 127f * lxNorm).roundToInt().coerceIn(0, 255)
        val ly = (128f + 127f * lyNorm).roundToInt().coerceIn(0, 255)
        // Triggers are all or nothing, 255 or 0.
        val l2 = if ((mask and Ps2Buttons.L2) != 0) 255 else 0
        val r2 = if ((mask and Ps2Buttons.R2) != 0) 255 else 0
        // The second stick pair is always sent centred at 128.
        NativeBridge.nativeSetTouchPadState(hasActivity, activeLow, lx, ly, 128, 128, l2, r2)
    }

    private fun resetTouchPad() {
        // Sends the neutral state directly: inactive, all buttons released (0xFFFF), both sticks
        // at 128 and triggers at 0. pointerTrackId is left untouched.
        stickPointerId = -1; stickKnobX = stickCenterX; stickKnobY = stickCenterY; activePointerButtons.clear()
        NativeBridge.nativeSetTouchPadState(false, 0xFFFF, 128, 128, 128, 128, 0, 0)
    }
}
