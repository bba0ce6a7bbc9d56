/*
 * Keeps the push state of the process: one shared client holding the device token, the enabled
 * flag and the app's listener. getInstance creates it once, either from the Firebase setup already
 * present or from explicit Firebase option values, and loads the stored state and token. Received
 * and opened pushes go to EventsRouter when analytics is initialized; otherwise PushBase queues
 * them, and sendQueuedTokens replays the queue later from startPushService or setIntent. While no
 * listener is set, the last received and opened pushes are stored so setPushListener can replay
 * them. Opened pushes are recorded as used by systemId so a repeat open is skipped.
 */
package com.eltenix.push.internal.logic

import android.content.Context
import android.content.Intent
import android.util.Log
import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.internal.bridge.EventsRouter
import com.eltenix.push.external.DTDActionButton
import com.eltenix.push.external.DTDPushListener
import com.eltenix.push.external.DTDPushMessage
import com.eltenix.push.internal.logic.notification.ActionType
import com.eltenix.push.internal.utils.PushBase
import com.eltenix.push.internal.utils.PushConverter
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage

internal class PushClient(context: Context) {
	//#region fields
	companion object {
		/**
		 * Intent extra keys for the serialized message map and the tapped button id, read by
		 * ClickReceiver and setIntent.
		 */
		const val MESSAGE_BUNDLE = "com.eltenix.android.MESSAGE_BUNDLE"
		const val BUTTON_ID_BUNDLE = "com.eltenix.android.BUTTON_ID"
		const val ElteNixTag = "|ElteNix messaging|"
		
		//#region initialize
		@Volatile
		var instance: PushClient? = null
		/**
		 * Double-checked locking on the volatile instance; setupPush runs before the client is
		 * published, so no caller gets a client whose stored state is not loaded yet.
		 */
		fun getInstance(context: Context): PushClient {
			if (instance == null) {
				synchronized(PushClient::class) {
					if (instance == null) {
						// Keeps the application context, since the singleton outlives whatever
						// component asked for it.
						val client = PushClient(context.applicationContext)
						client.setupPush()
						instance = client
					}
				}
			}
			return instance!!
		}
		
		/**
		 * Locks on every call; once a client exists, the Firebase arguments are ignored and the
		 * existing client is returned unchanged.
		 */
		fun getInstance(
			context: Context,
			senderId: String,
			projectId: String,
			mobilesdkAppId: String,
			currentKey: String,
		): PushClient {
			synchronized(PushClient::class) {
				if (instance == null) {
					val client = PushClient(context.applicationContext)
					client.initPushClient(
						senderId,
						projectId,
						mobilesdkAppId,
						currentKey
					)
					instance = client
				}
				return instance!!
			}
		}
		//#endregion
		
	}
	
	var context: Context = context
	var pushState: Boolean = true
		private set
	internal var pushListener: DTDPushListener? = null
	var devicePushToken: String? = null
	//#endregion
	
	//#region methods
	fun setupPush() {
		if (!EventsRouter.isInit()) {
			EventsRouter.sendLog(
				DTDLogLevel.Error,
				"Do not use DTDMessaging module before initialize DTDAnalytics!",
				null
			)
		}
		
		// From getInstance or initPushClient on a new client, pushListener is still null here.
		// Without Play services, pushState and the token keep their current values.
		if (PushUtils.checkPlayServices(context, pushListener)) {
			
			pushState = PushBase.loadNotificationsState(context)
			
			val storedToken = PushBase.loadFirebaseToken(context)
			// An empty stored token means none was saved, so a fresh one is requested
			// asynchronously.
			if (storedToken.isNotEmpty()) {
				devicePushToken = storedToken
			} else {
				requestToken(DeviceTokenHandler(this))
			}
		} else {
			EventsRouter.sendLog(DTDLogLevel.Debug, "Play services not exist.", null)
		}
	}
	
	fun initPushClient(
		senderId: String,
		projectId: String,
		mobilesdkAppId: String,
		currentKey: String,
	) {
		val options = FirebaseOptionsLoader.loadOptions(
			senderId,
			projectId,
			mobilesdkAppId,
			currentKey,
		)
		
		if (options == null) {
			pushListener?.onPushServiceRegistrationFailed(
				"FirebaseOptions is not correct. Push notification can't work."
			)
			EventsRouter.sendLog(
				DTDLogLevel.Debug,
				"FirebaseOptions is not correct. Push notification can't work.",
				null
			)
			return
		}
		
		try {
			// FirebaseApp throws IllegalStateException when a default app already exists; it is
			// ignored so setupPush still runs against that app.
			FirebaseApp.initializeApp(context, options)
		} catch (e: IllegalStateException) {
		}
		setupPush()
	}
	
	// Sends the push events stored while analytics was not initialized
	fun sendQueuedTokens() {
		// An entry of an unhandled type is not sent and is still removed by the clear below; while
		// analytics is uninitialized the queue is kept.
		val queue = PushBase.loadTokensToSending(context)
		val l = queue.length()
		if (l > 0) {
			for (i in 0 until l) {
				// Each entry is a string that PushConverter reads by key; the type, timestamp and
				// push id are read before the type is checked.
				val entry = queue[i] as String
				val type =
					PushConverter.getByKey(PushConverter.Keys.PushType, entry)
				val timestamp =
					PushConverter.getByKey(PushConverter.Keys.Timestamp, entry) as Long
				val pushId =
					PushConverter.getByKey(PushConverter.Keys.PushId, entry) as Int
				
				if (type == PushConverter.PushType.PushOpened.name && EventsRouter.isInit()) {
					val buttonId =
						PushConverter.getByKey(PushConverter.Keys.ButtonId, entry) as String?
					val isApiSource =
						PushConverter.getByKey(PushConverter.Keys.IsApiSource, entry) as Boolean
					val isPerformed =
						PushConverter.getByKey(PushConverter.Keys.IsPerformed, entry) as Boolean
					val isHidden =
						PushConverter.getByKey(PushConverter.Keys.IsHidden, entry) as Boolean
					EventsRouter.sendPushOpened(timestamp, pushId, buttonId)
					// A replayed open is also marked used, stamped with the current time rather
					// than the queued one, so handleOpenedPush skips a later repeat of it unless
					// it is API-sourced.
					PushBase.saveUsedToken(
						context,
						System.currentTimeMillis(),
						PushConverter.PushType.PushOpened,
						pushId,
						isApiSource,
						isPerformed,
						isHidden,
						buttonId,
					)
				} else if (type == PushConverter.PushType.PushReceived.name && EventsRouter.isInit()) {
					EventsRouter.sendPushReceived(timestamp, pushId)
				}
			}
		}
		if (EventsRouter.isInit()) PushBase.clearTokensToSending(context)
	}
	
	fun findButton(message: DTDPushMessage, actionId: String?): DTDActionButton? {
		if (actionId == null) return null
		return message.actions.firstOrNull { it.id == actionId }
	}
	
	/**
	 * Sends the token with the current enabled flag on each call, then flushes the queue.
	 */
	fun startPushService() {
		if (devicePushToken != null) {
			EventsRouter.sendPushToken(devicePushToken!!, pushState)
		}
		sendQueuedTokens()
	}
	
	fun setPushListener(pushListener: DTDPushListener) {
		this.pushListener = pushListener
		
		// A new listener is told the token at once, then given the last stored received and opened
		// pushes.
		if (devicePushToken != null && devicePushToken!!.isNotEmpty()) {
			pushListener.onPushServiceRegistrationSuccessful(this.devicePushToken!!)
		}
		val lastPushReceived = PushBase.loadLastPushReceived(context)
		val lastPushOpen = PushBase.loadLastPushOpen(context)
		if (lastPushReceived.message.isNotEmpty()) pushListener.onPushNotificationReceived(
			lastPushReceived.message
		)
		if (lastPushOpen.message.isNotEmpty()) {
			val message = DTDPushMessage(HashMap(lastPushOpen.message))
			// The stored action key is mapped back to an ActionType; an unknown key leaves
			// actionType null.
			if (lastPushOpen.actionType != null) message.actionType =
				ActionType.values().firstOrNull { it.key == lastPushOpen.actionType }
			pushListener.onPushNotificationOpened(
				message,
				findButton(message, lastPushOpen.actionId)
			)
		}
	}
	
	fun onPushReceived(message: DTDPushMessage) {
		// The listener hears every received push, whether or not analytics is ready.
		pushListener?.onPushNotificationReceived(message.allPushData)
		if (EventsRouter.isInit()) {
			EventsRouter.sendPushReceived(System.currentTimeMillis(), message.systemId)
		} else {
			PushBase.saveTokensToSending(
				context,
				System.currentTimeMillis(),
				PushConverter.PushType.PushReceived,
				message.systemId,
				message.isApiSource,
				message.isPerformed,
				message.isHidden,
				message.actionString,
			)
		}
		// Stored only while no listener exists, for setPushListener to replay.
		if (pushListener == null) {
			PushBase.saveLastPushReceived(message.allPushData, context)
		}
	}
	
	fun onPushClicked(message: DTDPushMessage, actionId: String?) {
		val button = findButton(message, actionId)
		// perform() runs before handleOpenedPush, which notifies the listener only while
		// message.isPerformed is false.
		pushListener?.let {
			it.onPushNotificationOpened(message, button)
			message.perform()
		}
		if (EventsRouter.isInit()) {
			handleOpenedPush(context, message, actionId, true)
		} else {
			// Before analytics is ready the open is queued, not marked used, so no repeat check
			// applies to it until replay.
			PushBase.saveTokensToSending(
				context,
				System.currentTimeMillis(),
				PushConverter.PushType.PushOpened,
				message.systemId,
				message.isApiSource,
				message.isPerformed,
				message.isHidden,
				actionId,
			)
		}
		if (pushListener == null) {
			// A message without an actionType is stored as an APP action.
			PushBase.saveLastPushOpen(
				message.allPushData,
				actionId,
				message.actionType ?: ActionType.APP,
				context,
			)
		}
	}
	
	fun setIntent(intent: Intent) {
		try {
			val data = intent.getSerializableExtra(MESSAGE_BUNDLE) as HashMap<String, String>
			val message = DTDPushMessage(data)
			val actionId = intent.getStringExtra(BUTTON_ID_BUNDLE)
			// Clearing the extras means a second call on the same intent finds no map, fails the
			// cast and only logs, so one open is reported once.
			intent.removeExtra(MESSAGE_BUNDLE)
			intent.removeExtra(BUTTON_ID_BUNDLE)
			// No actionExecuted here, so handleOpenedPush runs the action itself for a non-hidden
			// push.
			if (EventsRouter.isInit()) handleOpenedPush(context, message, actionId)
			else PushBase.saveTokensToSending(
				context,
				System.currentTimeMillis(),
				PushConverter.PushType.PushOpened,
				message.systemId,
				message.isApiSource,
				message.isPerformed,
				message.isHidden,
				actionId,
			)
			sendQueuedTokens()
		} catch (ex: Exception) {
			Log.e(ElteNixTag, ex.toString())
		}
	}
	
	fun pushIsAllowed(allow: Boolean) {
		// Nothing happens when the flag is unchanged. Otherwise it is saved and, with a known
		// token, resent; the listener hears of success only when pushes become allowed.
		if (pushState != allow) {
			pushState = allow
			PushBase.saveNotificationsState(context, pushState)
			
			if (devicePushToken != null) {
				EventsRouter.sendPushToken(devicePushToken!!, pushState)
				if (pushState) pushListener?.onPushServiceRegistrationSuccessful(
					devicePushToken!!
				)
			}
		}
	}
	
	fun displayPushNotification(context: Context, remoteMessage: RemoteMessage) {
		val data = remoteMessage.data
		// Only data carrying a _k entry is shown; any other message is dropped silently.
		if (data["_k"] != null) {
			NotificationMaker(context.applicationContext, data).execute()
		}
	}
	
	fun displayPushNotification(context: Context, messageData: Map<String, String>) {
		if (messageData["_k"] != null) {
			NotificationMaker(context.applicationContext, messageData).execute()
		}
	}
	
	fun handleOpenedPush(
		context: Context,
		message: DTDPushMessage,
		buttonId: String?,
		actionExecuted: Boolean = false,
	) {
		val notificationId = message.systemId
		val button = findButton(message, buttonId)
		val usedToken = PushBase.loadUsedToken(context, notificationId.toString())
		
		// An API-sourced push skips this check and is handled on every open; any other push with a
		// used record, such as systemId 7 opened a second time, is only logged.
		if (usedToken != null && !message.isApiSource) {
			EventsRouter.sendLog(
				DTDLogLevel.Info,
				"You have already clicked on this push. Skipped...",
				null
			)
		} else {
			if (!message.isPerformed) {
				if (pushListener != null && !message.isHidden) {
					pushListener?.onPushNotificationOpened(message, button)
					message.perform()
				}
			}
			// A hidden push runs no action and notifies no listener, but it is still reported and
			// stored as used. onPushClicked passes actionExecuted, as its caller has run the action.
			if (!message.isHidden && !actionExecuted) {
				ActionExecutor(context).executeAction(message, button)
			}
			EventsRouter.sendPushOpened(
				System.currentTimeMillis(),
				message.systemId,
				buttonId,
			)
			PushBase.saveUsedToken(
				context,
				System.currentTimeMillis(),
				PushConverter.PushType.PushOpened,
				notificationId,
				message.isApiSource,
				message.isPerformed,
				message.isHidden,
				buttonId,
			)
		}
	}
	
	/**
	 * Returns without any callback when PushUtils yields no task; handler only runs with a
	 * successful token.
	 */
	fun requestToken(handler: (String) -> Unit) {
		val task: Task<String> = PushUtils.getToken(context) ?: return
		task
			.addOnCompleteListener {
				if (!it.isSuccessful) {
					EventsRouter.sendLog(
						DTDLogLevel.Warning,
						"Fetching FCM registration token failed",
						null,
					)
					// A failure is told by the failure listener below; only a cancel is told here.
					if (it.isCanceled) pushListener?.onPushServiceRegistrationFailed(
						it.exception.toString()
					)
					return@addOnCompleteListener
				}
				val token = it.result
				handler(token)
			}
			.addOnFailureListener {
				pushListener?.onPushServiceRegistrationFailed(it.toString())
			}
	}
	//#endregion
}
