package com.eltenix.push.internal.utils

import org.json.JSONObject

/** The fields of a queued or used push event, which PushBase keeps as a JSON object string. */
internal object PushConverter {
	enum class Keys { PushType, Timestamp, PushId, ButtonId, IsApiSource, IsPerformed, IsHidden }
	
	enum class PushType { PushReceived, PushOpened }
	
	/** Reads one field back out of an entry; null when the entry lacks it. */
	fun getByKey(key: Keys, entry: String): Any? {
		val json = JSONObject(entry)
		if (!json.has(key.name)) return null
		return when (key) {
			Keys.Timestamp -> json.getLong(key.name)
			Keys.PushId -> json.getInt(key.name)
			Keys.IsApiSource, Keys.IsPerformed, Keys.IsHidden -> json.getBoolean(key.name)
			Keys.PushType, Keys.ButtonId -> json.getString(key.name)
		}
	}
	
	fun toEntry(
		timestamp: Long,
		type: PushType,
		pushId: Int,
		isApiSource: Boolean,
		isPerformed: Boolean,
		isHidden: Boolean,
		buttonId: String?,
	): String = JSONObject()
		.put(Keys.PushType.name, type.name)
		.put(Keys.Timestamp.name, timestamp)
		.put(Keys.PushId.name, pushId)
		.put(Keys.IsApiSource.name, isApiSource)
		.put(Keys.IsPerformed.name, isPerformed)
		.put(Keys.IsHidden.name, isHidden)
		.put(Keys.ButtonId.name, buttonId)
		.toString()
}
