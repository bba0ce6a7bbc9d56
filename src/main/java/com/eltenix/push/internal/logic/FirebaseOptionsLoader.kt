package com.eltenix.push.internal.logic

import com.google.firebase.FirebaseOptions

internal object FirebaseOptionsLoader {
	/** The options for the default FirebaseApp, or null when FirebaseOptions refuses the values. */
	fun loadOptions(
		senderId: String,
		projectId: String,
		mobilesdkIdApp: String,
		currentKey: String,
	): FirebaseOptions? {
		return try {
			FirebaseOptions.Builder()
				.setGcmSenderId(senderId)
				.setProjectId(projectId)
				.setApplicationId(mobilesdkIdApp)
				.setApiKey(currentKey)
				.build()
		} catch (e: RuntimeException) {
			null
		}
	}
}
