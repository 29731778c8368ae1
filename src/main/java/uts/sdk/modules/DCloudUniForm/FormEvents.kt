package uts.sdk.modules.DCloudUniForm

import io.dcloud.uniappxv.runtime.UniEvent

/** An event of an `<input>` or a `<textarea>` on its element, with its detail. */
class UniFormEvent(type: String, val detail: Any) : UniEvent(type)

/** input: the value after the change, and the cursor in it. */
class UniInputEventDetail(val value: String, val cursor: Number)

/** focus: the value, and the height of the keyboard in css px. */
class UniInputFocusEventDetail(val value: String, val height: Number)

/** blur: the value, and where the cursor was. */
class UniInputBlurEventDetail(val value: String, val cursor: Number)

/** confirm: the value when the keyboard's confirm key was pressed. */
class UniInputConfirmEventDetail(val value: String)

/** keyboardheightchange: the keyboard's height in css px, and how long it takes to get there in ms. */
class UniInputKeyboardHeightChangeEventDetail(val height: Number, val duration: Number)

/** linechange: the textarea's line count and the height of its text in css px and in rpx. */
class UniTextareaLineChangeEventDetail(val lineCount: Number, val heightRpx: Number, val height: Number)
