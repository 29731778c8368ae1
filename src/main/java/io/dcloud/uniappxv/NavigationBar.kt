package io.dcloud.uniappxv

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import io.dcloud.uniappxv.utils.ValueHelper

/**
 * The page's title bar: a back button and the title, in the colours of the page style
 * (navigationBarTitleText, navigationBarBackgroundColor, navigationBarTextStyle "black" or "white").
 */
class NavigationBar(context: Context) : FrameLayout(context) {
    val backButton = TextView(context).apply {
        text = "Back"
        gravity = Gravity.CENTER
        // A padding of 12, converted by value2px.
        val pad = ValueHelper.value2px(12).toInt()
        setPadding(pad, 0, pad, 0)
    }
    val titleView = TextView(context).apply {
        gravity = Gravity.CENTER
        textSize = 17f
    }

    init {
        // The title spans the whole bar, so it stays centred whatever the button's width. The
        // button is added after it, so it sits on top and receives the clicks.
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(backButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START))
    }

    fun applyStyle(style: Map<String, Any?>, extra: Any?) {
        titleView.text = ValueHelper.value2String(style["navigationBarTitleText"])
        // White when the colour is missing or cannot be read.
        setBackgroundColor(ValueHelper.valueToColor(style["navigationBarBackgroundColor"], Color.WHITE))
        // Any value other than "white", including none, gives black.
        val textColor = if (style["navigationBarTextStyle"] == "white") Color.WHITE else Color.BLACK
        titleView.setTextColor(textColor)
        backButton.setTextColor(textColor)
    }

    /** The back button acts as the back key in the page's activity. */
    fun setOnBackClickListener(listener: BackClickListener) {
        // pageActivity is read at click time; if there is none, the click does nothing.
        backButton.setOnClickListener { listener.delegate.page.pageActivity?.onBackPressed() }
    }
}
