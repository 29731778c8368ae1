/*
 * Turns an Android MotionEvent into touch data in two shapes: a UniTouchEvent of UniTouch objects,
 * or a flat float array with eight slots per pointer. Both paths convert coordinates the same way
 * and follow the same rules. For touchend and touchcancel, the pointer at the action index is the
 * changed touch and the others are the touches. For touchstart and longpress, the action pointer
 * is changed and every pointer is a touch. For touchmove, only pointers whose page position
 * differs from the previous move count as changed. That previous move is state the caller owns and
 * passes back in on every call, as a list or as an array plus a count.
 */
package io.dcloud.uniappxv

import android.view.MotionEvent
import io.dcloud.uniappxv.runtime.UniTouch
import io.dcloud.uniappxv.runtime.UniTouchEvent
import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uts.UTSArray

object TouchEventBuilder {
    @JvmStatic
    fun buildTouchEvent(
        eventType: String,
        event: MotionEvent,
        lastMoveTouches: MutableList<UniTouch>,
        tempTouches: ArrayList<UniTouch>,
        tempChangedTouches: ArrayList<UniTouch>,
        screenOffsetX: Int,
        screenOffsetY: Int,
        contentLeft: Float,
        contentTop: Float,
        pageXOffset: Float,
        pageYOffset: Float,
    ): UniTouchEvent {
        // Starts from empty scratch lists so nothing from an earlier call leaks into this event.
        tempTouches.clear()
        tempChangedTouches.clear()
        val actionIndex = event.actionIndex
        when (eventType) {
            "touchend", "touchcancel" -> {
                // Ending a gesture drops the move snapshot, so the next touchmove treats every
                // pointer as changed.
                lastMoveTouches.clear()
                tempChangedTouches.add(buildTouch(event, actionIndex, screenOffsetX, screenOffsetY, contentLeft, contentTop, pageXOffset, pageYOffset))
                // The lifted pointer is left out of touches: with three pointers and actionIndex
                // 1, changed holds pointer 1 and touches hold pointers 0 and 2.
                for (index in 0 until event.pointerCount) {
                    if (index != actionIndex) {
                        tempTouches.add(buildTouch(event, index, screenOffsetX, screenOffsetY, contentLeft, contentTop, pageXOffset, pageYOffset))
                    }
                }
            }
            else -> {
                // Any event type other than the four named ones also lands here, with touches
                // filled and changed left empty.
                if (eventType == "touchstart" || eventType == "longpress") {
                    tempChangedTouches.add(buildTouch(event, actionIndex, screenOffsetX, screenOffsetY, contentLeft, contentTop, pageXOffset, pageYOffset))
                }
                for (index in 0 until event.pointerCount) {
                    tempTouches.add(buildTouch(event, index, screenOffsetX, screenOffsetY, contentLeft, contentTop, pageXOffset, pageYOffset))
                }
                if (eventType == "touchmove") {
                    for (touch in tempTouches) {
                        val identifier = touch.identifier
                        val lastMoveTouch = lastMoveTouches.firstOrNull { it.identifier == identifier }
                        // A pointer counts as changed when it is missing from the snapshot or its
                        // pageX or pageY differs; changed entries are the same UniTouch objects
                        // held in touches.
                        if (lastMoveTouch == null || touch.pageX != lastMoveTouch.pageX || touch.pageY != lastMoveTouch.pageY) {
                            tempChangedTouches.add(touch)
                        }
                    }
                    // The snapshot becomes this move's touches; the list holds its own references,
                    // so clearing tempTouches below does not empty it.
                    lastMoveTouches.clear()
                    lastMoveTouches.addAll(tempTouches)
                }
            }
        }
        val uniEvent = UniTouchEvent(
            eventType,
            UTSArray.fromNative(tempTouches),
            UTSArray.fromNative(tempChangedTouches),
        )
        // Leaves the caller's scratch lists empty after each call.
        tempTouches.clear()
        tempChangedTouches.clear()
        return uniEvent
    }

    // Each touch takes 8 floats; changed touches are written starting at index 80.
    @JvmStatic
    fun buildTouchArrays(
        eventType: String?,
        event: MotionEvent,
        lastMoveArray: FloatArray,
        lastMoveCount: Int,
        outputArray: FloatArray,
        screenOffsetX: Int,
        screenOffsetY: Int,
        contentLeft: Float,
        contentTop: Float,
        pageXOffset: Float,
        pageYOffset: Float,
    ): TouchBridgePayload {
        // Touches are packed from index 0 and changed touches from index 80, so touches have ten
        // eight-float slots below 80 before reaching the changed region. The returned counts say
        // how many entries in each region are valid, and lastMoveArray together with the returned
        // lastMoveCount must be passed to the next call.
        val actionIndex = event.actionIndex
        var touchesCount = 0
        var changedTouchesCount = 0
        // Starts from the caller's count, so a null or other non-end type that isn't touchmove
        // leaves the snapshot count unchanged.
        var nextLastMoveCount = lastMoveCount
        when (eventType) {
            "touchend", "touchcancel" -> {
                nextLastMoveCount = 0
                // fillTouchArray returns the item index it was given, here 0, so the count comes
                // out as 1.
                changedTouchesCount = fillTouchArray(
                    event,
                    actionIndex,
                    outputArray,
                    0,
                    offset = 80,
                    screenOffsetX,
                    screenOffsetY,
                    contentLeft,
                    contentTop,
                    pageXOffset,
                    pageYOffset,
                ) + 1
                // The remaining pointers are packed without gaps: with three pointers and
                // actionIndex 1, pointers 0 and 2 go to offsets 0 and 8 and touchesCount ends at
                // 2.
                for (index in 0 until event.pointerCount) {
                    if (index != actionIndex) {
                        fillTouchArray(
                            event,
                            index,
                            outputArray,
                            touchesCount,
                            offset = 0,
                            screenOffsetX,
                            screenOffsetY,
                            contentLeft,
                            contentTop,
                            pageXOffset,
                            pageYOffset,
                        )
                        touchesCount++
                    }
                }
            }
            else -> {
                if (eventType == "touchstart" || eventType == "longpress") {
                    changedTouchesCount = 1
                    fillTouchArray(
                        event,
                        actionIndex,
                        outputArray,
                        changedTouchesCount - 1,
                        offset = 80,
                        screenOffsetX,
                        screenOffsetY,
                        contentLeft,
                        contentTop,
                        pageXOffset,
                        pageYOffset,
                    )
                }
                // touchesCount is incremented first, so each pointer is written at item
                // touchesCount - 1, giving offsets 0, 8, 16 and so on.
                for (index in 0 until event.pointerCount) {
                    touchesCount++
                    fillTouchArray(
                        event,
                        index,
                        outputArray,
                        touchesCount - 1,
                        offset = 0,
                        screenOffsetX,
                        screenOffsetY,
                        contentLeft,
                        contentTop,
                        pageXOffset,
                        pageYOffset,
                    )
                }
                if (eventType == "touchmove") {
                    val requiredTouches = touchesCount * 8
                    // On touchmove only differences from the snapshot count as changed; no changed
                    // entry was written earlier in this branch.
                    changedTouchesCount = 0
                    for (index in 0 until touchesCount) {
                        val offset = index * 8
                        // Slot 0 of each entry is the pointer id and slots 3 and 4 are pageX and
                        // pageY, as written by fillTouchArray.
                        val identifier = outputArray[offset]
                        var lastMoveOffset = -1
                        // Searches only the first nextLastMoveCount snapshot entries; at this
                        // point the count is still the one passed in.
                        for (lastIndex in 0 until nextLastMoveCount) {
                            if (lastMoveArray[lastIndex * 8] == identifier) {
                                lastMoveOffset = lastIndex * 8
                                break
                            }
                        }
                        val needsUpdate = lastMoveOffset < 0 ||
                            outputArray[offset + 3] != lastMoveArray[lastMoveOffset + 3] ||
                            outputArray[offset + 4] != lastMoveArray[lastMoveOffset + 4]
                        if (needsUpdate) {
                            // Copies the whole eight-float entry into the next free changed slot.
                            // For example, if id 0 hasn't moved and id 1 is absent from the
                            // snapshot, only id 1 is copied, to index 80, and the count becomes 1.
                            System.arraycopy(
                                outputArray,
                                offset,
                                outputArray,
                                80 + changedTouchesCount * 8,
                                8,
                            )
                            changedTouchesCount++
                        }
                    }
                    if (touchesCount > 0) {
                        // The snapshot is overwritten only after the comparison loop, so every
                        // comparison used the previous move; the changed region from index 80 is
                        // not copied.
                        System.arraycopy(outputArray, 0, lastMoveArray, 0, requiredTouches)
                    }
                    // With zero touches nothing is copied and the snapshot count becomes 0.
                    nextLastMoveCount = touchesCount
                }
            }
        }
        return TouchBridgePayload(touchesCount, changedTouchesCount, nextLastMoveCount)
    }

    fun buildTouch(
        event: MotionEvent,
        pointerIndex: Int,
        screenOffsetX: Int,
        screenOffsetY: Int,
        contentLeft: Float,
        contentTop: Float,
        pageXOffset: Float,
        pageYOffset: Float,
    ): UniTouch {
        // Positions are first made relative to the content origin. The screen offsets are added in
        // raw units before conversion, but the page offsets are added after it. For example, getX
        // 300, contentLeft 20 and screenOffsetX 100 give clientX converted from 280 and screenX
        // converted from 380.
        val clientXpx = event.getX(pointerIndex) - contentLeft
        val clientYpx = event.getY(pointerIndex) - contentTop
        val clientX = ValueHelper.value2dip(clientXpx)
        val clientY = ValueHelper.value2dip(clientYpx)
        val screenX = ValueHelper.value2dip(clientXpx + screenOffsetX)
        val screenY = ValueHelper.value2dip(clientYpx + screenOffsetY)
        return UniTouch().apply {
            this.clientX = clientX
            this.clientY = clientY
            this.pageX = clientX + pageXOffset
            this.pageY = clientY + pageYOffset
            this.screenX = screenX
            this.screenY = screenY
            // The pointer id stays the same for a pointer across the events of a gesture, unlike
            // its index, so move matching compares ids.
            this.identifier = event.getPointerId(pointerIndex).toFloat()
            this.force = event.getPressure(pointerIndex)
        }
    }

    fun fillTouchArray(
        event: MotionEvent,
        pointerIndex: Int,
        array: FloatArray,
        itemIndex: Int,
        offset: Int,
        screenOffsetX: Int,
        screenOffsetY: Int,
        contentLeft: Float,
        contentTop: Float,
        pageXOffset: Float,
        pageYOffset: Float,
    ): Int {
        val clientXpx = event.getX(pointerIndex) - contentLeft
        val clientYpx = event.getY(pointerIndex) - contentTop
        val clientX = ValueHelper.value2dip(clientXpx)
        val clientY = ValueHelper.value2dip(clientYpx)
        val screenX = ValueHelper.value2dip(clientXpx + screenOffsetX)
        val screenY = ValueHelper.value2dip(clientYpx + screenOffsetY)
        // Each entry holds id, clientX, clientY, pageX, pageY, screenX, screenY and pressure in
        // that order; offset selects the region, 0 for touches or 80 for changed touches.
        val baseOffset = offset + itemIndex * 8
        array[baseOffset] = event.getPointerId(pointerIndex).toFloat()
        array[baseOffset + 1] = clientX
        array[baseOffset + 2] = clientY
        array[baseOffset + 3] = clientX + pageXOffset
        array[baseOffset + 4] = clientY + pageYOffset
        array[baseOffset + 5] = screenX
        array[baseOffset + 6] = screenY
        array[baseOffset + 7] = event.getPressure(pointerIndex)
        // Returns the given itemIndex unchanged rather than a count.
        return itemIndex
    }
}
