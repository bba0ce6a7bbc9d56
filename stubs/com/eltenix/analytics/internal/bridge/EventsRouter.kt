// Stand-in for the analytics SDK's bridge; the SDK is a separate module that this project doesn't
// hold. isInit() returns `initialized`, which the host sets (initializing the real SDK does that),
// and each event and log line is written to the Android log under the tag EventsRouter.
package com.eltenix.analytics.internal.bridge

import android.util.Log
import com.eltenix.analytics.external.DTDLogLevel

object EventsRouter {
	const val TAG = "EventsRouter"
	var initialized = false
	
	fun isInit(): Boolean = initialized
	
	fun sendLog(level: DTDLogLevel, message: String, throwable: Throwable?) {
		Log.println(level.priority, TAG, if (throwable == null) message else "$message: $throwable")
	}
	
	fun sendPushToken(token: String, isAllowed: Boolean) {
		Log.i(TAG, "pushToken token=$token isAllowed=$isAllowed")
	}
	
	fun sendPushReceived(timestamp: Long, pushId: Int) {
		Log.i(TAG, "pushReceived pushId=$pushId timestamp=$timestamp")
	}
	
	fun sendPushOpened(timestamp: Long, pushId: Int, buttonId: String?) {
		Log.i(TAG, "pushOpened pushId=$pushId buttonId=$buttonId timestamp=$timestamp")
	}
}
