package com.eltenix.push.internal.logic

import android.content.Context
import android.os.Build
import com.eltenix.push.external.DTDActionButton
import com.eltenix.push.external.DTDPushMessage

internal class ActionExecutor(private val context: Context) {
	/**
	 * From API 31 on, the app is opened here for the matched button, or for the push when no button
	 * matched, unless that target is background-only; below 31 ClickReceiver opens it.
	 */
	fun executeAction(message: DTDPushMessage, button: DTDActionButton?) {
		if (Build.VERSION.SDK_INT < 31) return
		val isBackground = button?.isBackground ?: message.isBackground
		if (!isBackground) ClickReceiver().launchApp(context, message, button)
	}
}
