/*
 * Toggles WebView remote debugging on the main thread, and drops any request that a newer one
 * overtakes before it runs.
 */
package uts.sdk.modules.testServerWebviewDiagnostics

import android.webkit.WebView
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus

// Only the latest request is applied on the main thread.
var requestGeneration: Number = 0

val setWebViewInspectionEnabled = fun(enabled: Boolean): Unit {
	requestGeneration = requestGeneration + 1
	val currentGeneration = requestGeneration
	UTSAndroid.getDispatcher("main").async({
		// If calls pass true and then false in quick succession, only false is applied.
		if (!numberEquals(currentGeneration, requestGeneration)) {
			return@async
		}
		WebView.setWebContentsDebuggingEnabled(enabled)
	}, null)
}

fun setWebViewInspectionEnabledByJs(enabled: Boolean): Unit {
	setWebViewInspectionEnabled(enabled)
}
