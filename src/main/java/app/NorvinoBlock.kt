package app

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.text.TextUtils
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONArray
import org.json.JSONObject

// Packages the user must never be able to block: system Settings and the phone dialer.
private val NEVER_BLOCKABLE = setOf("com.android.settings", "com.android.dialer", "com.google.android.dialer")

/**
 * JS API for the Norvino blocking engine: holds the config in shared preferences
 * and opens the system Settings pages the blocking service depends on.
 */
class NorvinoBlock : Module() {
  private val prefs get() = appContext.reactContext?.getSharedPreferences("norvino_block", Context.MODE_PRIVATE)

  override fun definition() = ModuleDefinition {
    Name("NorvinoBlock")

    // ---- status checks ----------------------------------------------------------

    AsyncFunction("isAccessibilityEnabled") {
      val ctx = appContext.reactContext ?: return@AsyncFunction false
      val enabled = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        ?: return@AsyncFunction false
      // The enabled-services setting is a colon-separated list of component names. Only this fully
      // qualified form of the service is matched, ignoring case, so the service class must stay at
      // block.NorvinoBlockService under the app package.
      val component = "${ctx.packageName}/${ctx.packageName}.block.NorvinoBlockService"
      val splitter = TextUtils.SimpleStringSplitter(':').apply { setString(enabled) }
      for (s in splitter) if (s.equals(component, ignoreCase = true)) return@AsyncFunction true
      false
    }

    AsyncFunction("isUsageAccessGranted") {
      val ctx = appContext.reactContext ?: return@AsyncFunction false
      val appOps = ctx.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager
        ?: return@AsyncFunction false
      // Only MODE_ALLOWED counts as granted. MODE_DEFAULT, where the user never toggled the
      // switch, reads as not granted.
      val mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), ctx.packageName)
      mode == AppOpsManager.MODE_ALLOWED
    }

    AsyncFunction("isOverlayPermissionGranted") {
      val ctx = appContext.reactContext ?: return@AsyncFunction false
      Settings.canDrawOverlays(ctx)
    }

    // ---- app list + config ----------------------------------------------------

    AsyncFunction("getInstalledApps") {
      val ctx = appContext.reactContext ?: return@AsyncFunction "[]"
      val pm = ctx.packageManager
      val launcher = Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER)
      val resolved = pm.queryIntentActivities(launcher, 0)
      val out = JSONArray()
      val seen = LinkedHashSet<String>()
      for (ri in resolved) {
        val pkg = ri.activityInfo?.packageName ?: continue
        // An app with several launcher activities is resolved more than once. seen.add returns
        // false on every repeat, so each package is listed once.
        if (pkg == ctx.packageName || pkg in NEVER_BLOCKABLE || !seen.add(pkg)) continue
        // A package removed between the query and this lookup is skipped rather than failing the
        // whole list.
        val ai = try { pm.getApplicationInfo(pkg, 0) } catch (e: PackageManager.NameNotFoundException) { continue }
        out.put(JSONObject().apply {
          put("packageName", pkg)
          put("label", pm.getApplicationLabel(ai).toString())
        })
      }
      // sorted by label, ignoring case
      val sorted = (0 until out.length()).map { out.getJSONObject(it) }.sortedBy { it.optString("label").lowercase() }
      JSONArray(sorted).toString()
    }

    AsyncFunction("getConfig") {
      // An empty string means no config is stored, or there is no context. JS must treat it as "no
      // config".
      prefs?.getString("config", "") ?: ""
    }

    // The string is stored unparsed. commit writes synchronously and reports success, and false
    // comes back when there is no context.
    AsyncFunction("setConfig") { json: String ->
      prefs?.edit()?.putString("config", json)?.commit() ?: false
    }

    // Marks a prayer as confirmed today by merging today's date into the
    // "prayed" object of the stored config.
    AsyncFunction("confirmPrayer") { prayer: String ->
      val store = prefs ?: return@AsyncFunction false
      val raw = store.getString("config", "") ?: ""
      if (raw.isEmpty()) return@AsyncFunction false
      // Malformed stored JSON throws here.
      val cfg = JSONObject(raw)
      val prayed = cfg.optJSONObject("prayed") ?: JSONObject()
      // Uses the device's default time zone. Locale.US keeps the digits ASCII.
      val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
      // Replaces any earlier date for this prayer, so confirming again the same day writes the
      // same value.
      prayed.put(prayer, today)
      cfg.put("prayed", prayed)
      store.edit().putString("config", cfg.toString()).commit()
    }

    // Exact alarms need a user grant on API 31+; below that they are always allowed.
    AsyncFunction("canScheduleExactAlarms") {
      val ctx = appContext.reactContext ?: return@AsyncFunction false
      if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) return@AsyncFunction true
      val am = ctx.getSystemService(Context.ALARM_SERVICE) as? android.app.AlarmManager
        ?: return@AsyncFunction false
      am.canScheduleExactAlarms()
    }

    Function<Any?>("openExactAlarmSettings") {
      val ctx = appContext.reactContext ?: return@Function null
      // ACTION_REQUEST_SCHEDULE_EXACT_ALARM only exists from API 31, so older versions get the app
      // details page.
      val intent = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
        Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
          data = android.net.Uri.parse("package:${ctx.packageName}")
          // NEW_TASK is needed whenever ctx is not an Activity.
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
      } else {
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
          data = android.net.Uri.parse("package:${ctx.packageName}")
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
      }
      ctx.startActivity(intent)
      null
    }

    // ---- system Settings pages ------------------------------------------------

    Function<Any?>("openAccessibilitySettings") {
      val ctx = appContext.reactContext ?: return@Function null
      val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      ctx.startActivity(intent)
      null
    }

    Function<Any?>("openUsageAccessSettings") {
      val ctx = appContext.reactContext ?: return@Function null
      val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      ctx.startActivity(intent)
      null
    }

    Function<Any?>("openOverlaySettings") {
      val ctx = appContext.reactContext ?: return@Function null
      val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      ctx.startActivity(intent)
      null
    }
  }
}
