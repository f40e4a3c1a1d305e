// Stand-in for Expo's Logger: writes to Android's log under its tag.
package expo.modules.core.logging

import android.util.Log

class Logger(private val tag: String) {
  fun warn(message: String) {
    Log.w(tag, message)
  }
}
