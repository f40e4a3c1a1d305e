// Stand-in for React Native's app start: no JS engine or native libraries here; each step logs what it was told.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactHost

interface ReactPackage

/** Autolinking lists the native packages here; this stand-in links none. */
class PackageList(application: Application) {
  val packages: ArrayList<ReactPackage> = ArrayList()
}

object ReactNativeApplicationEntryPoint {
  fun loadReactNative(context: Context) {
    Log.i("ReactNative", "loadReactNative(${context.packageName}) at ${DefaultNewArchitectureEntryPoint.releaseLevel}")
  }
}

open class ReactActivityDelegate(protected val activity: Activity, val mainComponentName: String?) {
  protected open val isFabricEnabled: Boolean get() = false

  open fun onCreate(savedInstanceState: Bundle?) {
    (activity.application as ReactApplication).reactHost
    Log.i("ReactNative", "run \"$mainComponentName\", fabric $isFabricEnabled")
  }
}
