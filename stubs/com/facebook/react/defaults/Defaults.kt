// Stand-in for React Native's new-architecture defaults; this stand-in runs the new architecture only.
package com.facebook.react.defaults

import android.app.Activity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = true

  /** Set by the app before React Native loads. */
  lateinit var releaseLevel: ReleaseLevel
}

open class DefaultReactActivityDelegate(
  activity: Activity,
  mainComponentName: String,
  private val fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName) {
  override val isFabricEnabled: Boolean get() = fabricEnabled
}
