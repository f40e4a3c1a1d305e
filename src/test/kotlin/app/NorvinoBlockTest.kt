/*
 * Robolectric tests of the NorvinoBlock module through `call`. They cover the four permission
 * checks, the listing of launcher apps, the config string kept in the "norvino_block" preferences,
 * confirmPrayer's edit of that JSON, and the settings pages opened as new-task intents. Every call
 * builds a new module on the application, so only device state and preferences persist between
 * calls. The last test repeats everything with a null context and expects nothing read, stored or
 * started.
 */
package app

import android.app.AppOpsManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Process
import android.provider.Settings
import expo.modules.kotlin.modules.AppContext
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class NorvinoBlockTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  /**
   * The results are compared by position: accessibility, usage access, overlay, exact alarms.
   */
  private val statusChecks = listOf("isAccessibilityEnabled", "isUsageAccessGranted", "isOverlayPermissionGranted", "canScheduleExactAlarms")
  /**
   * Each function is paired with the Settings action its intent must carry; the pairs are walked
   * in this insertion order.
   */
  private val settingsPages = mapOf(
    "openExactAlarmSettings" to Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
    "openAccessibilitySettings" to Settings.ACTION_ACCESSIBILITY_SETTINGS,
    "openUsageAccessSettings" to Settings.ACTION_USAGE_ACCESS_SETTINGS,
    "openOverlaySettings" to Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
  )

  private fun block(context: Context? = app) = NorvinoBlock().apply { appContext = AppContext(context, null) }

  private fun call(name: String, vararg args: Any?) = block().call(name, *args)

  /**
   * Registers a package with a non-localised label, so the label resolves without resources. It
   * gives each named activity a MAIN/LAUNCHER filter, which makes the activity show up in a
   * launcher query.
   */
  private fun install(pkg: String, label: String, vararg launcherActivities: String) {
    val packages = shadowOf(app.packageManager)
    packages.installPackage(PackageInfo().apply {
      packageName = pkg
      applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    })
    for (activity in launcherActivities) {
      val component = ComponentName(pkg, activity)
      packages.addActivityIfNotPresent(component)
      packages.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
  }

  @Test
  fun `status checks read the system state`() {
    // Before any change, only usage access reads true; the last step of this test shows it turning
    // false once the mode is MODE_DEFAULT.
    assertEquals(listOf(false, true, false, false), statusChecks.map { call(it) })
    // A colon-separated list in which the NORVINO entry follows another service and has an
    // upper-case package. The check is expected to split on ':' and match the package ignoring
    // case.
    Settings.Secure.putString(
      app.contentResolver,
      Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
      "other.app/other.app.Service:COM.NORVINO.APP/com.norvino.app.block.NorvinoBlockService",
    )
    ShadowSettings.setCanDrawOverlays(true)
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    assertEquals(listOf(true, true, true, true), statusChecks.map { call(it) })
    // A switch that the user never touched is not a grant.
    shadowOf(app.getSystemService(AppOpsManager::class.java))
      .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_DEFAULT)
    assertEquals(false, call("isUsageAccessGranted"))
  }

  @Test
  fun `getInstalledApps lists other launcher apps once each, sorted by label ignoring case`() {
    // Banana has two launcher activities but must appear once. Lower-case "apple" must sort before
    // "Banana", which a case-sensitive sort would reverse.
    install("com.example.banana", "Banana", "Main", "Widgets")
    install("com.example.apple", "apple", "Main")
    // Settings and Phone are launchable too, yet the expected list leaves them out.
    install("com.android.settings", "Settings", "Settings")
    install("com.android.dialer", "Phone", "Dialer")
    // The result is a JSON string: an array of objects with packageName and label.
    val apps = JSONArray(call("getInstalledApps") as String)
    assertEquals(
      listOf("com.example.apple" to "apple", "com.example.banana" to "Banana"),
      (0 until apps.length()).map { apps.getJSONObject(it).run { getString("packageName") to getString("label") } },
    )
  }

  @Test
  fun `setConfig keeps the string that getConfig returns`() {
    // Before any write, the config is the empty string, not null.
    assertEquals("", call("getConfig"))
    assertEquals(true, call("setConfig", """{"apps":["com.example"]}"""))
    assertEquals("""{"apps":["com.example"]}""", call("getConfig"))
    // The stored preference must equal the given text exactly, with no re-serialising.
    assertEquals("""{"apps":["com.example"]}""", app.getSharedPreferences("norvino_block", Context.MODE_PRIVATE).getString("config", null))
  }

  @Test
  fun `confirmPrayer merges today's date into prayed and keeps the rest`() {
    val today = LocalDate.now().toString()
    // With no stored config there is nothing to merge into, so the call reports false.
    assertEquals(false, call("confirmPrayer", "fajr"))
    call("setConfig", """{"apps":["com.example"]}""")
    assertEquals(true, call("confirmPrayer", "fajr"))
    // The exact string shows that "prayed" is added after the existing keys and that "apps" is
    // kept.
    assertEquals("""{"apps":["com.example"],"prayed":{"fajr":"$today"}}""", call("getConfig"))
    // This replaces the whole config. Only fajr should change to today, and dhuhr should keep its
    // old date.
    call("setConfig", """{"prayed":{"fajr":"2000-01-01","dhuhr":"2000-01-01"}}""")
    assertEquals(true, call("confirmPrayer", "fajr"))
    // Both sides pass through JSONObject, so they are compared in the same serialisation.
    assertEquals(JSONObject(mapOf("fajr" to today, "dhuhr" to "2000-01-01")).toString(),
      JSONObject(call("getConfig") as String).getJSONObject("prayed").toString())
  }

  @Test
  fun `settings pages open in a new task`() {
    for ((function, action) in settingsPages) {
      // These functions return nothing to JS; the effect is the started intent.
      assertNull(call(function))
      val intent = shadowOf(app).nextStartedActivity
      assertEquals(action, intent.action)
      assertNotEquals(0, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
      // Only the exact-alarm page carries this app's package URI.
      if (function == "openExactAlarmSettings") assertEquals("package:com.norvino.app", intent.dataString)
    }
  }

  @Test
  fun `without a context nothing is read, kept or opened`() {
    val block = block(null)
    // Usage access, true by default above, also reads false here.
    assertEquals(listOf(false, false, false, false), statusChecks.map { block.call(it) })
    assertEquals("[]", block.call("getInstalledApps"))
    assertEquals("", block.call("getConfig"))
    assertEquals(false, block.call("setConfig", "{}"))
    assertEquals(false, block.call("confirmPrayer", "fajr"))
    settingsPages.keys.forEach { assertNull(block.call(it)) }
    // No settings page may have been started.
    assertNull(shadowOf(app).nextStartedActivity)
  }
}
