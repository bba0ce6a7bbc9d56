package com.eltenix.push.external

import com.eltenix.push.external.DTDPushMessage.Companion.ACTION
import com.eltenix.push.external.DTDPushMessage.Companion.ACTION_TYPE
import com.eltenix.push.external.DTDPushMessage.Companion.BACKGROUND
import com.eltenix.push.external.DTDPushMessage.Companion.BUTTON_ID
import com.eltenix.push.external.DTDPushMessage.Companion.TEXT

/** A button of a push; data holds its fields as the push sent them. */
class DTDActionButton(val data: Map<String, String>) {
	val id: String? = data[BUTTON_ID]
	val text: String? = data[TEXT]
	val actionType = actionTypeOf(data[ACTION_TYPE])
	val actionString: String? = data[ACTION]
	val isBackground: Boolean = data[BACKGROUND] == "true"
}
