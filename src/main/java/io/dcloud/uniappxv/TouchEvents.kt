/*
 * Converts an Android MotionEvent into UniTouch and UniTouchEvent objects. createTouch reads one
 * pointer by index. It sets page and client to the same view-local coordinates and screen to raw
 * coordinates. createTouchEvent puts the action's pointer in changedTouches and fills touches with
 * the pointers that remain down.
 */
package io.dcloud.uniappxv

import android.os.Build
import android.view.MotionEvent
import io.dcloud.uniappxv.runtime.UniTouch
import io.dcloud.uniappxv.runtime.UniTouchEvent
import io.dcloud.uts.UTSArray

abstract class TouchEvents
{
	companion object
	{
		fun createTouch(event: MotionEvent, index: Int): UniTouch
		{
			val id = event.getPointerId(index)
			val x = event.getX(index)
			val y = event.getY(index)

			val rawX: Float
			val rawY: Float
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				rawX = event.getRawX(index)
				rawY = event.getRawY(index)
			} else {
				// Below Q there is no per-pointer raw position. The primary pointer's
				// raw-minus-local offset is added to this pointer's local position. Example: rawX
				// 500, x 100, pointer x 150 gives screenX 550.
				val offsetX = event.rawX - event.x
				val offsetY = event.rawY - event.y
				rawX = offsetX + event.getX(index)
				rawY = offsetY + event.getY(index)
			}

			val touch = UniTouch()
			touch.setIdentifier(id)
			touch.setPageX(x)
			touch.setPageY(y)
			touch.setClientX(x)
			touch.setClientY(y)
			touch.setScreenX(rawX)
			touch.setScreenY(rawY)
			return touch
		}

		fun createTouchEvent(type: String, event: MotionEvent): UniTouchEvent
		{
			val touches = UTSArray<UniTouch>()
			val changedTouches = UTSArray<UniTouch>()

			// For end and cancel, the released pointer is left out of touches and appears only in
			// changedTouches.
			if (type == "touchend" || type == "touchcancel") {
				val releasedIndex = event.actionIndex
				changedTouches.add(createTouch(event, releasedIndex))
				for (i in 0 until event.pointerCount) {
					if (i != releasedIndex) {
						touches.add(createTouch(event, i))
					}
				}
			} else {
				changedTouches.add(createTouch(event, event.actionIndex))
				for (i in 0 until event.pointerCount) {
					touches.add(createTouch(event, i))
				}
			}

			return UniTouchEvent(type, touches, changedTouches)
		}
	}
}
