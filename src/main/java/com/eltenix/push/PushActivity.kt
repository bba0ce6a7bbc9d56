/*
 * Passes its starting intent to ClickReceiver's click handling, then finishes at once within
 * onCreate.
 */
package com.eltenix.push

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.eltenix.push.internal.logic.ClickReceiver

class PushActivity : AppCompatActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		ClickReceiver().onReceive(this, intent)
		finish()
	}
}
