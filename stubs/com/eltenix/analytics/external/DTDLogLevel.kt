// Stand-in for the analytics SDK's log levels; the SDK is a separate module that this project doesn't hold.
package com.eltenix.analytics.external

import android.util.Log

enum class DTDLogLevel(val priority: Int) {
	Error(Log.ERROR),
	Warning(Log.WARN),
	Info(Log.INFO),
	Debug(Log.DEBUG),
}
