/*
 * Starts the Android app process for a React Native app hosted through Expo: it sets the release
 * level, loads React Native, forwards create and configuration-change events to Expo, and builds
 * the React host lazily.
 */
package com.norvino.app

import android.app.Application
import android.content.res.Configuration

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

import java.util.Locale

/**
 * MainApplication — point d'entrée de l'app Android.
 */
class MainApplication : Application(), ReactApplication {

  /**
   * Built on first access rather than at process start.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList = PackageList(this).packages
    )
  }

  override fun onCreate() {
    super.onCreate()
    DefaultNewArchitectureEntryPoint.releaseLevel =
      try {
        // Locale.ROOT keeps the case mapping locale-independent, so "stable" always becomes
        // "STABLE" and matches ReleaseLevel.STABLE.
        ReleaseLevel.valueOf("stable".uppercase(Locale.ROOT))
      } catch (e: IllegalArgumentException) {
        ReleaseLevel.STABLE
      }
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    // The platform handler runs first, then Expo modules receive the new configuration.
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
