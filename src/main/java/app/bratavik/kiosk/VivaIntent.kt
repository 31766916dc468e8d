package app.bratavik.kiosk

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

/**
 * Helpers for resolving and launching Viva through VIEW intents.
 */
object VivaIntent {
  /**
   * The `{ packageName, activity }` that would handle [uri], or `null`
   * when nothing resolves it.
   */
  fun resolve(context: Context, uri: String): Map<String, Any?>? {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
    val info = try {
      // API 33 and later need the ResolveInfoFlags overload, and older releases take the int
      // flags.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.packageManager.resolveActivity(
          intent,
          PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())
        )
      } else {
        @Suppress("DEPRECATION")
        context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
      }
    } catch (_: Throwable) {
      // Any failure from the package manager counts as "nothing resolves it".
      null
    }
    val ai = info?.activityInfo ?: return null
    return mapOf("packageName" to ai.packageName, "activity" to ai.name)
  }

  /**
   * Open [uri] with the Activity transition suppressed
   * (`Intent.FLAG_ACTIVITY_NO_ANIMATION`).
   */
  fun openNoAnimation(activity: Activity?, context: Context, uri: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
      .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
    try {
      if (activity != null) {
        activity.startActivity(intent)
        // Passing zero for both animations right after the start also suppresses the transition
        // the Activity would otherwise run.
        activity.overridePendingTransition(0, 0)
      } else {
        // Without an Activity, starting from a plain Context requires FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
    } catch (_: ActivityNotFoundException) {
      // Nothing answers the VIEW intent.
      throw IllegalStateException("No Activity found to handle the Viva intent")
    }
  }

  /**
   * Start a package's default launcher Activity, returning whether it could.
   * Returns false when the package has no launch intent.
   */
  fun startPackage(context: Context, pkg: String): Boolean {
    val launchIntent = context.packageManager.getLaunchIntentForPackage(pkg)
      ?: return false
    return try {
      context.startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      true
    } catch (_: Throwable) {
      // Any start failure is reported as false rather than thrown.
      false
    }
  }
}
