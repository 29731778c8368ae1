/*
 * Validates a token and, on the main thread, opens it in a browser as a link fragment, reporting
 * the outcome through a callback. A shared generation counter ties the functions together: each
 * open or cancel increments it, and a queued launch proceeds only if no later call came first. The
 * ByJs functions forward to the lambdas.
 */
package uts.sdk.modules.noraGoogleBrowser

import android.content.Intent
import android.net.Uri
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import java.util.UUID

// Bumped by every open or cancel; a pending launch only runs while it is still current.
var generation: Number = 0

val createGoogleBrowserChallenge = fun(): String {
	return UUID.randomUUID().toString()
}

val cancelGoogleBrowser = fun(): Unit {
	generation = generation + 1
}

val openGoogleBrowser = fun(idToken: String, complete: (ok: Boolean) -> Unit): Unit {
	generation = generation + 1
	val currentGeneration = generation
	// The token must be exactly 64 lowercase hex characters; otherwise complete(false) runs at
	// once on the caller's thread.
	val tokenPattern = UTSRegExp("^[a-f0-9]{64}$", "");
	if (!tokenPattern.test(idToken)) {
		complete(false)
		return;
	}
	UTSAndroid.getDispatcher("main").async({
		// A superseded launch returns without calling complete at all.
		if (!numberEquals(generation, currentGeneration)) {
			return@async
		}
		val activity = UTSAndroid.getUniActivity()
		// A launch needs a live, focused activity, so a backgrounded app reports false.
		if (activity == null || activity.isFinishing() || !activity.hasWindowFocus()) {
			complete(false)
			return@async
		}
		try {
			val deepLink = Intent(
				Intent.ACTION_VIEW,
				Uri.parse("https://login-app.example/google-app-login.html#${idToken}")
			)
			deepLink.addCategory(Intent.CATEGORY_BROWSABLE)
			activity.startActivity(deepLink)
			complete(true)
		} catch (error: Throwable) {
			complete(false)
		}
	}, null)
}

fun createGoogleBrowserChallengeByJs(): String {
	return createGoogleBrowserChallenge()
}

fun cancelGoogleBrowserByJs(): Unit {
	cancelGoogleBrowser()
}

fun openGoogleBrowserByJs(idToken: String, complete: UTSCallback): Unit {
	openGoogleBrowser(idToken, if (complete.fnJS != null) {
		complete.fnJS as (ok: Boolean) -> Unit
	} else {
		complete.fnJS = fun(ok: Boolean) {
			complete(ok)
		}
		complete.fnJS as (ok: Boolean) -> Unit
	})
}
