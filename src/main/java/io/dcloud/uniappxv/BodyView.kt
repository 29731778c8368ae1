package io.dcloud.uniappxv

import android.content.Context
import android.widget.FrameLayout

/** The page body: the view that holds the page's rendered element views. */
class BodyView(context: Context, val page: Page) : FrameLayout(context)
