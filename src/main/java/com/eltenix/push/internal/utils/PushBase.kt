/*
 * Keeps the module's state in one private SharedPreferences file: whether pushes are allowed, the
 * last token, a JSON array of event entries waiting for analytics, one opened-entry per push id,
 * and the last received and last opened push for replay to a listener. Each write goes through
 * apply(), so the next read sees the new value at once while the disk write happens later. Event
 * entries are built by PushConverter.toEntry, and saved pushes are JSON objects whose MESSAGE
 * field holds the data map. takePush removes each saved push as it reads it.
 */
package com.eltenix.push.internal.utils

import android.content.Context
import android.content.SharedPreferences
import com.eltenix.push.internal.logic.notification.ActionType
import org.json.JSONArray
import org.json.JSONObject

/** Keeps the module's state in the app's SharedPreferences. */
internal object PushBase {
	private const val PREFERENCES = "com.eltenix.push"
	private const val NOTIFICATIONS_STATE = "notificationsState"
	private const val FIREBASE_TOKEN = "firebaseToken"
	private const val TOKENS_TO_SENDING = "tokensToSending"
	/**
	 * A prefix: the key is this plus the push id, as usedToken.42, so each push keeps one entry
	 * and saving again replaces it.
	 */
	private const val USED_TOKEN = "usedToken."
	private const val LAST_PUSH_RECEIVED = "lastPushReceived"
	private const val LAST_PUSH_OPEN = "lastPushOpen"
	private const val MESSAGE = "message"
	private const val ACTION_ID = "actionId"
	private const val ACTION_TYPE = "actionType"
	
	/** A push saved while no listener was set; message is empty when none is saved. */
	class SavedPush(val message: Map<String, String>, val actionId: String?, val actionType: String?)
	
	private fun preferences(context: Context): SharedPreferences =
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
	
	fun saveNotificationsState(context: Context, state: Boolean) {
		preferences(context).edit().putBoolean(NOTIFICATIONS_STATE, state).apply()
	}
	
	/**
	 * True until false has been saved, so pushes count as allowed until a state is stored.
	 */
	fun loadNotificationsState(context: Context): Boolean =
		preferences(context).getBoolean(NOTIFICATIONS_STATE, true)
	
	fun saveFirebaseToken(context: Context, token: String) {
		preferences(context).edit().putString(FIREBASE_TOKEN, token).apply()
	}
	
	/**
	 * An empty string, not null, when no token has been saved.
	 */
	fun loadFirebaseToken(context: Context): String =
		preferences(context).getString(FIREBASE_TOKEN, null) ?: ""
	
	/** Queues an event until analytics is initialized. */
	fun saveTokensToSending(
		context: Context,
		timestamp: Long,
		type: PushConverter.PushType,
		pushId: Int,
		isApiSource: Boolean,
		isPerformed: Boolean,
		isHidden: Boolean,
		buttonId: String?,
	) {
		// The whole queue is read, appended to and written back as one string, so entries stay in
		// the order they were queued.
		val tokens = loadTokensToSending(context).put(
			PushConverter.toEntry(timestamp, type, pushId, isApiSource, isPerformed, isHidden, buttonId)
		)
		preferences(context).edit().putString(TOKENS_TO_SENDING, tokens.toString()).apply()
	}
	
	fun loadTokensToSending(context: Context): JSONArray =
		JSONArray(preferences(context).getString(TOKENS_TO_SENDING, null) ?: "[]")
	
	fun clearTokensToSending(context: Context) {
		// Removes the whole queue, so the next load gives an empty array.
		preferences(context).edit().remove(TOKENS_TO_SENDING).apply()
	}
	
	/** Marks a push as opened. */
	fun saveUsedToken(
		context: Context,
		timestamp: Long,
		type: PushConverter.PushType,
		pushId: Int,
		isApiSource: Boolean,
		isPerformed: Boolean,
		isHidden: Boolean,
		buttonId: String?,
	) {
		preferences(context).edit().putString(
			USED_TOKEN + pushId,
			PushConverter.toEntry(timestamp, type, pushId, isApiSource, isPerformed, isHidden, buttonId)
		).apply()
	}
	
	/** The entry saved when the push was opened, or null when it wasn't. */
	fun loadUsedToken(context: Context, pushId: String): String? =
		preferences(context).getString(USED_TOKEN + pushId, null)
	
	fun saveLastPushReceived(message: Map<String, String>, context: Context) {
		// Only the data map is kept, so the loaded SavedPush has a null actionId and actionType.
		savePush(context, LAST_PUSH_RECEIVED, JSONObject().put(MESSAGE, JSONObject(message)))
	}
	
	fun saveLastPushOpen(
		message: Map<String, String>,
		actionId: String?,
		actionType: ActionType,
		context: Context,
	) {
		// JSONObject.put with a null value leaves the key out, so a null actionId saves no
		// ACTION_ID key and loads back as null through optString.
		savePush(
			context,
			LAST_PUSH_OPEN,
			JSONObject()
				.put(MESSAGE, JSONObject(message))
				.put(ACTION_ID, actionId)
				.put(ACTION_TYPE, actionType.key)
		)
	}
	
	/** Each saved push is handed out once, so it is replayed to one listener only. */
	fun loadLastPushReceived(context: Context): SavedPush = takePush(context, LAST_PUSH_RECEIVED)
	
	fun loadLastPushOpen(context: Context): SavedPush = takePush(context, LAST_PUSH_OPEN)
	
	private fun savePush(context: Context, key: String, push: JSONObject) {
		preferences(context).edit().putString(key, push.toString()).apply()
	}
	
	private fun takePush(context: Context, key: String): SavedPush {
		// Nothing saved yields an empty message and null fields.
		val saved = preferences(context).getString(key, null) ?: return SavedPush(emptyMap(), null, null)
		// The key is removed before parsing, so the saved push is handed out at most once, even if
		// reading it fails.
		preferences(context).edit().remove(key).apply()
		val push = JSONObject(saved)
		// Values are read back with getString, as they were saved from a string map.
		val message = push.getJSONObject(MESSAGE)
		return SavedPush(
			message.keys().asSequence().associateWith { message.getString(it) },
			push.optString(ACTION_ID, null),
			push.optString(ACTION_TYPE, null),
		)
	}
}
