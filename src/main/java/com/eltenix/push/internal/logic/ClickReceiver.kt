/*
 * Handles a tap on a push notification or one of its buttons. onReceive rebuilds the
 * DTDPushMessage from the intent's serialized map, finds the tapped button by id, and below API 31
 * opens the app unless the tapped target is marked background. It then runs the action, reports
 * the click to PushClient, cancels the notification and logs any exception.
 */
package com.eltenix.push.internal.logic

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.internal.bridge.EventsRouter
import com.eltenix.push.external.DTDActionButton
import com.eltenix.push.external.DTDPushMessage
import com.eltenix.push.internal.logic.notification.ActionType

internal class ClickReceiver {
	companion object {
		const val ACTION_CLICK = "com.eltenix.android.push.CLICKED"
		
		/**
		 * The button decides when present: a button without a deep-link action yields null even if
		 * the message itself has one.
		 */
		internal fun getDeepLink(pushMessage: DTDPushMessage, button: DTDActionButton?): String? {
			return if (button != null) {
				if (button.actionType == ActionType.DEEPLINK) return button.actionString
				null
			} else {
				if (pushMessage.actionType == ActionType.DEEPLINK) return pushMessage.actionString
				null
			}
		}
		
		/**
		 * A null id or one matching no action yields null, and onReceive then treats the tap as a
		 * tap on the notification body.
		 */
		internal fun getClickedButton(pushMessage: DTDPushMessage, id: String?): DTDActionButton? {
			if (id == null) return null
			for (button in pushMessage.actions) {
				if (button.id == id) return button
			}
			return null
		}
	}
	
	
	//#region methods
	fun launchApp(context: Context, message: DTDPushMessage, button: DTDActionButton?) {
		val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
		if (launchIntent != null) {
			// CLEAR_TOP with SINGLE_TOP reuses a running instance of the launch activity instead
			// of stacking a new one.
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
			val deepLink = getDeepLink(message, button)
			if (deepLink != null) launchIntent.data = Uri.parse(deepLink)
			context.startActivity(launchIntent)
		}
	}
	
	fun onReceive(context: Context, intent: Intent) {
		try {
			val data = intent.getSerializableExtra(PushClient.MESSAGE_BUNDLE) ?: return
			data as HashMap<String, String>
			val pushMessage = DTDPushMessage(data)
			val notificationId = pushMessage.systemId
			val buttonId = intent.getStringExtra(PushClient.BUTTON_ID_BUNDLE)
			val button = getClickedButton(pushMessage, buttonId)
			if (Build.VERSION.SDK_INT < 31) {
				if (button != null) {
					if (!button.isBackground) launchApp(context, pushMessage, button)
				} else {
					if (!pushMessage.isBackground) launchApp(context, pushMessage, button)
				}
			}
			ActionExecutor(context).executeAction(pushMessage, button)
			PushClient.getInstance(context).onPushClicked(pushMessage, buttonId)
			NotificationManagerCompat.from(context).cancel(notificationId)
			if (Build.VERSION.SDK_INT < 31) context.sendBroadcast(
				Intent(
					Intent.ACTION_CLOSE_SYSTEM_DIALOGS
				)
			)
		} catch (e: Exception) {
			EventsRouter.sendLog(DTDLogLevel.Error, "onReceive", e)
		}
	}
	//#endregion
}
