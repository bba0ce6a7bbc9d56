package com.eltenix.push.internal.logic

import android.content.Context
import android.content.pm.PackageManager
import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.internal.bridge.EventsRouter
import com.eltenix.push.external.DTDPushListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging

internal object PushUtils {
	private const val PLAY_SERVICES_PACKAGE = "com.google.android.gms"
	
	/** True when Google Play services is installed; else the listener, if any, hears the failure. */
	fun checkPlayServices(context: Context, listener: DTDPushListener?): Boolean {
		return try {
			context.packageManager.getPackageInfo(PLAY_SERVICES_PACKAGE, 0)
			true
		} catch (e: PackageManager.NameNotFoundException) {
			listener?.onPushServiceRegistrationFailed("Google Play services is not installed.")
			false
		}
	}
	
	/** The registration token task, or null while FirebaseApp is not initialized. */
	fun getToken(context: Context): Task<String>? {
		return try {
			FirebaseMessaging.getInstance().token
		} catch (e: IllegalStateException) {
			EventsRouter.sendLog(DTDLogLevel.Warning, "FirebaseMessaging is not available", e)
			null
		}
	}
}
