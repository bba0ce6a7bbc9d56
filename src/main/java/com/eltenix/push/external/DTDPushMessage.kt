package com.eltenix.push.external

import com.eltenix.push.internal.logic.notification.ActionType
import org.json.JSONArray

/**
 * A push as it arrives: its data map, read through the keys below. Flags are "true" or absent.
 */
class DTDPushMessage(data: HashMap<String, String>) {
	companion object {
		/** The push id, a number; it is also the id of the posted notification. */
		const val PUSH_ID = "_k"
		const val TITLE = "title"
		const val TEXT = "text"
		const val ACTION_TYPE = "actionType"
		const val ACTION = "action"
		const val BACKGROUND = "background"
		const val API_SOURCE = "apiSource"
		const val HIDDEN = "hidden"
		/** A JSON array of buttons, each an object with BUTTON_ID, TEXT, ACTION_TYPE, ACTION, BACKGROUND. */
		const val BUTTONS = "buttons"
		const val BUTTON_ID = "id"
	}
	
	val allPushData: Map<String, String> = data
	val systemId: Int = data.getValue(PUSH_ID).toInt()
	val actions: List<DTDActionButton> = JSONArray(data[BUTTONS] ?: "[]").let { buttons ->
		(0 until buttons.length()).map { i ->
			val button = buttons.getJSONObject(i)
			DTDActionButton(button.keys().asSequence().associateWith { button.getString(it) })
		}
	}
	var actionType: ActionType? = actionTypeOf(data[ACTION_TYPE])
	val actionString: String? = data[ACTION]
	val isBackground: Boolean = data[BACKGROUND] == "true"
	val isApiSource: Boolean = data[API_SOURCE] == "true"
	val isHidden: Boolean = data[HIDDEN] == "true"
	var isPerformed: Boolean = false
		private set
	
	fun perform() {
		isPerformed = true
	}
}

internal fun actionTypeOf(key: String?): ActionType? = ActionType.values().firstOrNull { it.key == key }
