package com.eltenix.push.internal.logic

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.eltenix.push.PushActivity
import com.eltenix.push.external.DTDActionButton
import com.eltenix.push.external.DTDPushMessage

/** Posts the notification of a push, unless it is hidden, and hands the push to the client. */
internal class NotificationMaker(private val context: Context, private val data: Map<String, String>) {
	companion object {
		const val CHANNEL_ID = "com.eltenix.push"
		const val CHANNEL_NAME = "Notifications"
	}
	
	fun execute() {
		val message = DTDPushMessage(HashMap(data))
		if (!message.isHidden) {
			val manager = NotificationManagerCompat.from(context)
			manager.createNotificationChannel(
				NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
					.setName(CHANNEL_NAME)
					.build()
			)
			val builder = NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(context.applicationInfo.icon)
				.setContentTitle(data[DTDPushMessage.TITLE])
				.setContentText(data[DTDPushMessage.TEXT])
				.setAutoCancel(true)
				.setContentIntent(clickIntent(message, null))
			for (button in message.actions) {
				builder.addAction(0, button.text, clickIntent(message, button))
			}
			manager.notify(message.systemId, builder.build())
		}
		PushClient.getInstance(context).onPushReceived(message)
	}
	
	/** Starts PushActivity with the push, and the button's id when a button was tapped. */
	private fun clickIntent(message: DTDPushMessage, button: DTDActionButton?): PendingIntent {
		val intent = Intent(context, PushActivity::class.java)
			.setAction(ClickReceiver.ACTION_CLICK)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			.putExtra(PushClient.MESSAGE_BUNDLE, HashMap(message.allPushData))
			.putExtra(PushClient.BUTTON_ID_BUNDLE, button?.id)
		// Each push and button needs its own request code, or their intents would replace each other.
		return PendingIntent.getActivity(
			context,
			"${message.systemId}/${button?.id}".hashCode(),
			intent,
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
		)
	}
}
