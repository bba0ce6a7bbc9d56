package com.eltenix.push.internal.logic.notification

/** What opening a push or button does; key is its value in the push data and in saved pushes. */
enum class ActionType(val key: String) {
	APP("app"),
	DEEPLINK("deeplink"),
}
