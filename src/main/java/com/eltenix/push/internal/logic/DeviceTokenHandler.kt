package com.eltenix.push.internal.logic

import com.eltenix.analytics.internal.bridge.EventsRouter
import com.eltenix.push.internal.utils.PushBase

/** Takes a newly issued token: saves it, sets it on the client, sends it and tells the listener. */
internal class DeviceTokenHandler(private val pushClient: PushClient) : (String) -> Unit {
	override fun invoke(token: String) {
		PushBase.saveFirebaseToken(pushClient.context, token)
		pushClient.devicePushToken = token
		if (EventsRouter.isInit()) EventsRouter.sendPushToken(token, pushClient.pushState)
		pushClient.pushListener?.onPushServiceRegistrationSuccessful(token)
	}
}
