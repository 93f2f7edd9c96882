/*
 * Shows the remote-control screen over a PadModel that survives configuration changes. The model's
 * discovery and session start in onStart and stop in onStop, and every key event goes to the model
 * before normal dispatch.
 */
package com.calbetix.pad

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {
  private val model: PadModel by viewModels()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    setContent { RemoteControlApp(model) }
  }

  override fun onStart() {
    super.onStart()
    model.onForeground()
  }

  override fun onStop() {
    model.onBackground()
    super.onStop()
  }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    // True means the model forwarded the key; false falls through to Android.
    if (model.consumeKey(event)) return true
    return super.dispatchKeyEvent(event)
  }
}
