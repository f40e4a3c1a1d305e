/*
 * Robolectric tests of the NorvinoAdmin module, driven through `call` by function name as the JS
 * side would drive it. Each assertion builds a fresh module on an AppContext whose context or
 * activity may be null. Between calls, the tests change device state through shadows: they mark
 * the receiver active in DevicePolicyManager or remove it from the package manager. That state
 * carries on within a test, so the order of the assertions matters.
 */
package app

import android.app.Activity
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.provider.Settings
import com.norvino.app.MainActivity
import expo.modules.kotlin.modules.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NorvinoAdminTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  /**
   * Built from the class name as a string, so it names the receiver as the package manager and the
   * device policy see it.
   */
  private val receiver = ComponentName(app, "com.norvino.app.admin.NorvinoDeviceAdminReceiver")
  /**
   * A getter, so each use looks the DevicePolicyManager shadow up again.
   */
  private val policy get() = shadowOf(app.getSystemService(DevicePolicyManager::class.java))

  /**
   * By default the module runs on the application with no activity; passing null models a module
   * that has no context at all.
   */
  private fun admin(context: Context? = app, activity: Activity? = null) =
    NorvinoAdmin().apply { appContext = AppContext(context, activity) }

  /**
   * The map shape that openDeviceAdminSettings is expected to give when it does not open, with a
   * short error code.
   */
  private fun notOpened(error: String) = mapOf("opened" to false, "error" to error)

  @Test
  fun `isAdminActive follows the device policy`() {
    assertEquals(false, admin().call("isAdminActive"))
    // From here on the receiver is active, so the null-context check below shows that a missing
    // context reads false even when the policy says active.
    policy.setActiveAdmin(receiver)
    assertEquals(true, admin().call("isAdminActive"))
    assertEquals(false, admin(null).call("isAdminActive"))
  }

  @Test
  fun `checkAdminSetup reports receiverPresent and active independently`() {
    assertEquals(mapOf("receiverPresent" to true, "active" to false), admin().call("checkAdminSetup"))
    policy.setActiveAdmin(receiver)
    // The receiver is now active yet missing from the package manager, which proves the two keys
    // are read separately.
    shadowOf(app.packageManager).removeReceiver(receiver)
    assertEquals(mapOf("receiverPresent" to false, "active" to true), admin().call("checkAdminSetup"))
    assertEquals(mapOf("receiverPresent" to false, "active" to false), admin(null).call("checkAdminSetup"))
  }

  @Test
  fun `openDeviceAdminSettings starts the activation screen with the receiver and explanation`() {
    // setup() takes the activity through create and resume, so the module has a live activity to
    // start from.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals(mapOf("opened" to true), admin(app, activity).call("openDeviceAdminSettings"))
    // The intent is read from the activity's shadow, not the application's, because the activation
    // screen is expected to start from the activity.
    val intent = shadowOf(activity).nextStartedActivity
    assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, intent.action)
    assertEquals(receiver, intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName::class.java))
    assertEquals(
      "While this is on, NORVINO cannot be uninstalled. To uninstall, switch it off first.",
      intent.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION),
    )
  }

  @Test
  fun `openDeviceAdminSettings reports why it did not open`() {
    // No context at all gives "unavailable" before anything is started.
    assertEquals(notOpened("unavailable"), admin(null).call("openDeviceAdminSettings"))
    // Stands in for a device with no activation screen; the thrown ActivityNotFoundException must
    // come back as "start-failed" rather than escape.
    val refusing = object : ContextWrapper(app) {
      override fun startActivity(intent: Intent) {
        throw ActivityNotFoundException()
      }
    }
    assertEquals(notOpened("start-failed"), admin(refusing).call("openDeviceAdminSettings"))
    shadowOf(app.packageManager).removeReceiver(receiver)
    assertEquals(notOpened("receiver-missing"), admin().call("openDeviceAdminSettings"))
    // An admin that is already active needs no receiver lookup.
    policy.setActiveAdmin(receiver)
    // The receiver is still removed here, so opened=true holds only if the active check comes
    // before the receiver check.
    assertEquals(mapOf("opened" to true), admin().call("openDeviceAdminSettings"))
  }

  @Test
  fun `app info and security settings open from the app context, not without one`() {
    assertEquals(true, admin().call("openAppInfoSettings"))
    val info = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.action)
    assertEquals("package:com.norvino.app", info.dataString)
    // Started from the application rather than an activity, these intents need
    // FLAG_ACTIVITY_NEW_TASK.
    assertNotEquals(0, info.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    assertEquals(true, admin().call("openSecuritySettings"))
    assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
    assertEquals(false, admin(null).call("openAppInfoSettings"))
    assertEquals(false, admin(null).call("openSecuritySettings"))
  }
}
