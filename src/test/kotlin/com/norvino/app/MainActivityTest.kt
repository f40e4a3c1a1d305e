/*
 * Checks MainActivity's start against the logging stubs of React Native and Expo. Each stub step
 * writes a line to ShadowLog, so the tests assert the exact message sequence under the
 * "ReactNative" and "Expo" tags. JUnit makes a new instance for every test, so the activity is
 * built and taken through setup() again for each one.
 */
package com.norvino.app

import android.content.res.Configuration
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

  @Test
  fun `start loads React Native at the stable level and runs the component main through Expo`() {
    assertTrue(activity.application is MainApplication)
    // lateinit in the stub, so this read throws unless startup set the level.
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertEquals(R.style.AppTheme, activity.themeResId)
    // React Native must load before the component runs, with Fabric on.
    assertEquals(listOf("loadReactNative(com.norvino.app) at STABLE", "run \"main\", fabric true"), logs("ReactNative"))
    assertEquals(
      listOf(
        "onApplicationCreate(MainApplication)",
        "wrap DefaultReactActivityDelegate, new architecture true",
        "getDefaultReactHost(com.norvino.app, 0 packages)",
      ),
      logs("Expo"),
    )
  }

  @Test
  fun `a configuration change reaches Expo`() {
    // A copy of the current configuration, changed only to landscape, is handed to the
    // application, which is expected to pass it to Expo unchanged.
    val config = Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
    activity.application.onConfigurationChanged(config)
    assertEquals("onConfigurationChanged($config)", logs("Expo").last())
  }

  @Suppress("DEPRECATION")
  @Test
  fun `back on SDK 35 takes the default path`() {
    activity.onBackPressed()
    // Back takes the plain Activity path, which finishes the activity.
    assertTrue(activity.isFinishing)
  }
}
