/*
 * The host's callbacks for token registration success or failure and for received and opened
 * pushes.
 */
package com.eltenix.push.external

interface DTDPushListener {
	fun onPushServiceRegistrationSuccessful(token: String)
	
	fun onPushServiceRegistrationFailed(message: String)
	
	fun onPushNotificationReceived(data: Map<String, String>?)
	
	fun onPushNotificationOpened(message: DTDPushMessage, actionButton: DTDActionButton?)
}
