package com.eltenix.push.internal.logic

import com.google.firebase.FirebaseOptions

internal object FirebaseOptionsLoader {
	/** The options for the default FirebaseApp, or null when FirebaseOptions refuses the values. */
	fun loadOptions(
		senderId: String,
		projectId: String,
		mobilesdkAppId: String,
		currentKey: String,
	): FirebaseOptions? {
		return try {
			FirebaseOptions.Builder()
				.setGcmSenderId(senderId)
				.setProjectId(projectId)
				.setApplicationId(mobilesdkAppId)
				.setApiKey(currentKey)
				.build()
		} catch (e: RuntimeException) {
			null
		}
	}
}
