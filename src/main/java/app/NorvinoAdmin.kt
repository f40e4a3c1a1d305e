package app

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

// Suffix appended to the package name to build the device admin receiver class name.
private const val RECEIVER_CLASS_SUFFIX = ".admin.NorvinoDeviceAdminReceiver"

/**
 * `NorvinoAdmin` — registration/state queries + settings deep-links
 * for NORVINO Device Admin (cannot uninstall while active).
 *
 * Honesty:
 *  - `checkAdminSetup` reports two INDEPENDENT facts: whether the receiver is
 *    packaged/enabled (`receiverPresent`, native config via PackageManager)
 *    and whether it is the ACTIVE admin (`active`, runtime policy state).
 *    Never collapse them into one boolean.
 *  - `openDeviceAdminSettings` routes through ACTION_ADD_DEVICE_ADMIN with
 *    the receiver and never auto-enables admin.
 */
@Suppress("DEPRECATION")
class NorvinoAdmin : Module() {

  /**
   * Whether the receiver is present/enabled in the package — receiver presence
   * is never user consent. Treats any lookup failure (missing receiver, flag
   * validation error) as "not found" rather than throwing.
   */
  private fun receiverExists(context: Context, admin: ComponentName): Boolean {
    return try {
      // On API 33 and above the ComponentInfoFlags overload is used, because the int-flags
      // overload is deprecated there.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.packageManager.getReceiverInfo(
          admin,
          PackageManager.ComponentInfoFlags.of(0)
        )
      } else {
        @Suppress("DEPRECATION")
        context.packageManager.getReceiverInfo(admin, 0)
      }
      // Reaching this line means the lookup returned without throwing, so the receiver counts as
      // present.
      true
    } catch (_: PackageManager.NameNotFoundException) {
      false
    } catch (_: Exception) {
      false
    }
  }

  /**
   * Start an intent from the current Activity (preferred) or, failing
   * that, the RN application context with FLAG_ACTIVITY_NEW_TASK. Returns
   * whether it actually launched; any exception while starting maps to `false`.
   */
  private fun launchIntent(intent: Intent): Boolean {
    // Without a React context there is nothing to start from, so this reports not launched.
    val ctx = appContext.reactContext ?: return false
    return try {
      val activity = appContext.currentActivity
      if (activity != null) {
        activity.startActivity(intent)
      } else {
        // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK throws,
        // so the flag is added only on this path.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
      }
      true
    } catch (_: Exception) {
      false
    }
  }

  override fun definition() = ModuleDefinition {
    Name("NorvinoAdmin")

    // Single-fact query: whether the receiver is the active device admin.
    AsyncFunction("isAdminActive") {
      // For a package named com.norvino.app the receiver name becomes
      // com.norvino.app.admin.NorvinoDeviceAdminReceiver.
      val ctx = appContext.reactContext ?: return@AsyncFunction false
      (ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager)
        ?.isAdminActive(ComponentName(ctx, ctx.packageName + RECEIVER_CLASS_SUFFIX)) ?: false
    }

    // Honest two-fact setup state: receiver packaged vs actually active.
    AsyncFunction("checkAdminSetup") {
      val ctx = appContext.reactContext
      if (ctx == null) {
        mapOf("receiverPresent" to false, "active" to false)
      } else {
        val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
        val admin = ComponentName(ctx, ctx.packageName + RECEIVER_CLASS_SUFFIX)
        // A failing isAdminActive counts as inactive, so receiverPresent is still reported on its
        // own.
        val active = try { dpm?.isAdminActive(admin) ?: false } catch (_: Exception) { false }
        mapOf(
          "receiverPresent" to receiverExists(ctx, admin),
          "active" to active
        )
      }
    }

    // Deep-link to the system activate-admin screen; never programmatic.
    // Returns `{opened:true}` when the intent actually launched;
    // `{opened:false, error}` for a missing context/receiver or a launch failure.
    AsyncFunction("openDeviceAdminSettings") {
      val ctx = appContext.reactContext
        ?: return@AsyncFunction mapOf("opened" to false, "error" to "unavailable")

      // If neither the active admin nor the packaged receiver can be found,
      // the activation flow cannot succeed — report it instead of launching.
      val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
      val admin = ComponentName(ctx, ctx.packageName + RECEIVER_CLASS_SUFFIX)
      val alreadyActive = try { dpm?.isAdminActive(admin) ?: false } catch (_: Exception) { false }
      // An already active admin skips the receiver lookup. The error is returned only when both
      // checks fail.
      if (!alreadyActive && !receiverExists(ctx, admin)) {
        return@AsyncFunction mapOf("opened" to false, "error" to "receiver-missing")
      }

      val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
        putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin)
        putExtra(
          DevicePolicyManager.EXTRA_ADD_EXPLANATION,
          "While this is on, NORVINO cannot be uninstalled. To uninstall, switch it off first."
        )
      }
      if (launchIntent(intent)) {
        mapOf("opened" to true)
      } else {
        mapOf("opened" to false, "error" to "start-failed")
      }
    }

    // Deep-links to app info / security settings. Never toggle anything
    // programmatically.
    AsyncFunction("openAppInfoSettings") {
      val ctx = appContext.reactContext ?: return@AsyncFunction false
      launchIntent(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
          // The package: scheme selects this app's own details page.
          data = Uri.parse("package:${ctx.packageName}")
        }
      )
    }

    AsyncFunction("openSecuritySettings") {
      // A missing context returns false before any intent is built.
      appContext.reactContext ?: return@AsyncFunction false
      launchIntent(Intent(Settings.ACTION_SECURITY_SETTINGS))
    }
  }
}
