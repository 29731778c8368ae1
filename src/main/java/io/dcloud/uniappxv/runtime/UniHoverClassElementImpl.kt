/*
 * Applies a temporary hover style set to a native element while it is being touched, and puts the
 * element's previous styles back afterwards. The touch handler runs on the main looper and
 * schedules two runnables. One applies the hover styles after the start delay. The other restores
 * the saved styles after the stay delay. Before a hover style is applied, backupAndUpdateStyle
 * reads and saves the current value of the same key, so restoreStyle can write it back. Each local
 * change is followed by a matching Bridge call queued on the DOM thread. The hoverApplied and
 * hoverCancelled flags keep the two runnables from applying or restoring twice.
 */
package io.dcloud.uniappxv.runtime

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import io.dcloud.uniappxv.ElementBase
import io.dcloud.uniappxv.bridge.Bridge
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uts.Map
import io.dcloud.uts.utsMapOf

open class UniHoverClassElementImpl() : ElementBase(), UniHoverClassElement {

    /**
     * Map from native style id to the value shown while hovered; when it is null, touch handling
     * does nothing.
     */
    private var hoverStyles: Map<Int, Any?>? = null
    /**
     * Milliseconds from touchstart to applying the hover styles; a tap that ends sooner leaves the
     * element unchanged.
     */
    private var hoverStartDelay: Int = 50
    /**
     * Milliseconds the hover styles stay after touchend before they are restored.
     */
    private var hoverStayDelay: Int = 400
    internal var stopPropagation: Boolean = false

    private val handler = Handler(Looper.getMainLooper())
    private var hoverApplied = false
    /**
     * Set when the finger leaves the element during a move; later moves and the touchend of that
     * gesture are then ignored, and the next touchstart clears it.
     */
    private var hoverCancelled = false
    /**
     * Reused for every touchmove so each move does not allocate a new Rect.
     */
    private val visibleRect = Rect()

    /**
     * Pre-hover values of exactly the keys in hoverStyles; non-null only while a hover is applied.
     */
    private var savedStyles: Map<Int, Any?>? = null

    private var hoverEnabled: Boolean = false

    /**
     * Restores any earlier backup first, so a second call never saves hover values as if they were
     * the originals. Then, for each hover key, it saves the current value and writes the hover
     * value, and finally asks the bridge to mirror the change.
     */
    override fun backupAndUpdateStyle() {
        if (savedStyles != null) {
            restoreStyle()
        }
        savedStyles = utsMapOf()
        hoverStyles?.entries?.forEach { (key, value) ->
            val currentValue = getNativeStyleValue(key)
            savedStyles?.put(key, currentValue)
            setNativeStyleValue(key, value)
        }
        ThreadManager.runOnDom {
            Bridge.backupAndUpdateElementStyle(nativePtr);
        }
    }

    /**
     * Drops pending start and stop runnables so they cannot touch a destroyed element. Saved
     * styles are discarded, not restored.
     */
    override fun destroy() {
        super.destroy()
        handler.removeCallbacksAndMessages(null)
        savedStyles = null
    }

    /**
     * While hover is disabled, hover-class reads as "none" whatever value is stored.
     */
    override fun getAnyAttribute(key: String): Any? {
        if (key == "hover-class") {
            if (hoverEnabled) {
                return super.getAnyAttribute(key)
            }
            return "none"
        }
        return super.getAnyAttribute(key)
    }

    fun getHoverStyles(): Map<Int, Any?>? {
        return hoverStyles
    }

    /**
     * Returns null when there is no native view, and that null is what gets saved and later
     * restored.
     */
    open fun getNativeStyleValue(key: Int): Any? {
        return getNativeView()?.getStyleAny(key)
    }

    /**
     * Does nothing unless hover is enabled and hover styles exist. For example, with the defaults,
     * a 30 ms tap removes the start runnable before it fires. A 200 ms press applies the styles at
     * 50 ms, and they are restored 400 ms after touchend.
     */
    internal fun handleMotionEvent(gestureType: String, motionEvent: MotionEvent?) {
        if (!hoverEnabled || hoverStyles == null) {
            return
        }
        when (gestureType) {
            "touchstart" -> {
                hoverCancelled = false
                // Clearing a pending stop keeps an applied hover on a quick re-tap; startHover
                // then returns early, so the original backup is kept.
                handler.removeCallbacks(startHoverRunnable)
                handler.removeCallbacks(stopHoverRunnable)
                handler.postDelayed(startHoverRunnable, hoverStartDelay.toLong())
            }

            "touchmove" -> {
                if (hoverCancelled || motionEvent == null) return
                // The touch's raw screen coordinates are compared with the element's on-screen
                // visible area.
                getGlobalVisibleRect(visibleRect)
                val rawX = motionEvent.rawX.toInt()
                val rawY = motionEvent.rawY.toInt()
                if (!visibleRect.contains(rawX, rawY)) {
                    handler.removeCallbacks(startHoverRunnable)
                    if (hoverApplied) {
                        // Restores right away rather than waiting out the stay delay.
                        stopHoverRunnable.run()
                    }
                    hoverCancelled = true
                }
            }

            "touchend", "touchcancel" -> {
                if (!hoverCancelled) {
                    handler.removeCallbacks(startHoverRunnable)
                    if (hoverApplied) {
                        handler.postDelayed(stopHoverRunnable, hoverStayDelay.toLong())
                    }
                }
            }
        }
    }

    override fun hover(value: Boolean) {
        hoverEnabled = value
    }

    /**
     * Stored both as an attribute and as a delay; toInt truncates, so 120.7 becomes 120 ms.
     */
    override fun hoverStartTime(value: Number) {
        getAttributes()["hover-start-time"] = value
        hoverStartDelay = value.toInt()
    }

    override fun hoverStayTime(value: Number) {
        getAttributes()["hover-stay-time"] = value
        hoverStayDelay = value.toInt()
    }

    override fun hoverStopPropagation(value: Boolean) {
        getAttributes()["hover-stop-propagation"] = value
        stopPropagation = value
    }

    /**
     * 还原 hover 样式
     */
    override fun restoreStyle() {
        // Writing back the saved values undoes exactly the keys that the backup changed.
        savedStyles?.entries?.forEach { (key, value) ->
            setNativeStyleValue(key, value)
        }
        ThreadManager.runOnDom {
            Bridge.restoreElementStyle(nativePtr);
        }
        savedStyles = null
    }

    /**
     * The three hover timing and propagation keys are handled here and reported as consumed. The
     * integer parsers get 50 and 400, the same values as the field initialisers. Every other key
     * goes to the base class.
     */
    override fun setAttrProp(key: String, value: Any?): Boolean {
        return when (key) {
            "hover-stop-propagation" -> {
                hoverStopPropagation(ValueHelper.toBoolean(value));
                true;
            }

            "hover-start-time" -> {
                hoverStartTime(ValueHelper.getInt(value, 50));
                true;
            }

            "hover-stay-time" -> {
                hoverStayTime(ValueHelper.getInt(value, 400));
                true;
            }

            else -> {
                super.setAttrProp(key, value)
            }
        }
    }

    /**
     * 设置 hover 状态的样式
     */
    override fun setHoverStyles(style: Map<Int, Any?>?) {
        this.hoverStyles = style
    }

    // key is the native style property id
    open fun setNativeStyleValue(key: Int, value: Any?) {
        // Ids with no branch are silently ignored. Several branches accept an already built
        // UniNativeBorderColors, UniNativeBorderStyles or Int as it is, and parse anything else.
        when (key) {
            49 -> {
                getNativeView()?.zIndex(ValueHelper.getInt(value))
            }

            50 -> {
                setStyleDisplay(UniCSSDisplayType.from(value))
            }

            52 -> {
                getNativeView()?.visibility(UniCSSVisibilityType.from(value))
            }

            53 -> {
                getNativeView()?.overflow(UniNativeOverflowType.from(value))
            }

            // 设置 边框样式
            54 -> {
                getNativeView()?.borderRadiusBottomLeft(
                    ValueHelper.parseUniCSSUnitValue(
                        value,
                        0.0f
                    )
                )
            }

            55 -> {
                getNativeView()?.borderRadiusBottomRight(
                    ValueHelper.parseUniCSSUnitValue(
                        value,
                        0.0f
                    )
                )
            }

            56 -> {
                getNativeView()?.borderColorTop(ValueHelper.valueToColor(value, 0))
            }

            57 -> {
                getNativeView()?.borderRadius(ValueHelper.parseUniCSSUnitValue(value, 0.0f))
            }

            58 -> {
                if (value is UniNativeBorderColors) {
                    getNativeView()?.borderColor(value)
                } else if (value is Int) {
                    getNativeView()?.borderColor(value)
                } else {
                    getNativeView()?.borderColor(ValueHelper.valueToColor(value, 0))
                }
            }

            59 -> {
                getNativeView()?.borderRadiusTopLeft(
                    ValueHelper.parseUniCSSUnitValue(
                        value,
                        0.0f
                    )
                )
            }

            60 -> {
                getNativeView()?.borderRadiusTopRight(ValueHelper.parseUniCSSUnitValue(value, 0.0f))
            }

            61 -> {
                getNativeView()?.borderColorLeft(ValueHelper.valueToColor(value, 0))
            }

            62 -> {
                getNativeView()?.borderColorBottom(ValueHelper.valueToColor(value, 0))
            }

            63 -> {
                getNativeView()?.borderColorRight(ValueHelper.valueToColor(value, 0))
            }

            // border shorthands: apply both style and color
            23 -> {
                // One parsed value supplies both the style and the color for these shorthand ids.
                val border = UniNativeBorder.from(value)
                getNativeView()?.borderStyle(border.style)
                getNativeView()?.borderColor(border.color)
            }

            26 -> {
                val border = UniNativeBorder.from(value)
                getNativeView()?.borderStyleTop(border.style)
                getNativeView()?.borderColorTop(border.color)
            }

            29 -> {
                val border = UniNativeBorder.from(value)
                getNativeView()?.borderStyleRight(border.style)
                getNativeView()?.borderColorRight(border.color)
            }

            32 -> {
                val border = UniNativeBorder.from(value)
                getNativeView()?.borderStyleBottom(border.style)
                getNativeView()?.borderColorBottom(border.color)
            }

            35 -> {
                val border = UniNativeBorder.from(value)
                getNativeView()?.borderStyleLeft(border.style)
                getNativeView()?.borderColorLeft(border.color)
            }

            28 -> {
                getNativeView()?.borderStyleTop(UniNativeBorderStyle.from(value))
            }

            31 -> {
                getNativeView()?.borderStyleRight(UniNativeBorderStyle.from(value))
            }

            34 -> {
                getNativeView()?.borderStyleBottom(UniNativeBorderStyle.from(value))
            }

            37 -> {
                getNativeView()?.borderStyleLeft(UniNativeBorderStyle.from(value))
            }

            25 -> {
                if (value is UniNativeBorderStyles) {
                    getNativeView()?.borderStyle(value)
                } else if (value is Int) {
                    getNativeView()?.borderStyle(value)
                } else {
                    getNativeView()?.borderStyle(UniNativeBorderStyle.from(value))
                }
            }

            64, 65 -> {
                getNativeView()?.backgroundColor(ValueHelper.valueToColor(value, 0))
            }

            94 -> {
                getNativeView()?.boxShadow(UniNativeBoxShadow.from(value))
            }

            93 -> {
                getNativeView()?.opacity(ValueHelper.getFloat(value, 1.0f))
            }

            // These ids go to the native view unconverted.
            66, 67, 84, 85, 86 -> {
                getNativeView()?.setStyleAny(key, value)
            }

            88, 89, 90, 91, 92 -> {
                getNativeView()?.setStyleAny(key, value)
            }

            95 -> {
                getNativeView()?.pointerEvents(UniNativePointerEventType.from(value))
            }
        }
    }

    private val startHoverRunnable = Runnable { this.startHover() }

    private fun startHover() {
        // The guard covers a start runnable that runs after cancellation or while a hover is
        // already applied.
        if (hoverCancelled || hoverApplied) return
        hoverApplied = true
        backupAndUpdateStyle()
    }

    private val stopHoverRunnable = Runnable { this.restoreHoverStyle() }

    /**
     * Only clears the flag and restores when a hover is applied, so calling it twice is harmless.
     */
    private fun restoreHoverStyle() {
        if (!hoverApplied) return
        hoverApplied = false
        restoreStyle()
    }

}
