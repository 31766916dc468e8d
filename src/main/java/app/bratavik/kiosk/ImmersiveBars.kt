package app.bratavik.kiosk

import android.app.Activity
import android.os.Build
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController

/**
 * Hides the system status and navigation bars for a full-screen kiosk: through the
 * `WindowInsetsController` on API 30+, and through the immersive-sticky `View` flags before that.
 */
object ImmersiveBars {
    private const val TAG = "YeyaImmersive"

    fun apply(activity: Activity?) {
        val window = activity?.window ?: return
        // Any failure is only logged, so callers never crash here; the bars just stay visible.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Lay out edge-to-edge, then hide the bars through the insets controller.
                window.setDecorFitsSystemWindows(false)
                // A null controller skips hiding without error.
                window.insetsController?.apply {
                    // Bars can be revealed transiently by a swipe.
                    systemBarsBehavior =
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                }
            } else {
                // The LAYOUT_ flags size content as if the bars were hidden, so it does not jump
                // when a swipe shows them.
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        } catch (t: Throwable) {
            Log.w(TAG, "could not hide the system bars", t)
        }
    }

    /**
     * Hides the bars now and, on API 30+, hides them again whenever the soft keyboard closes.
     */
    fun keepHidden(activity: Activity) {
        apply(activity)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val decor = activity.window?.decorView ?: return
            // Starts false, so a first layout with the keyboard already closed does not reapply.
            var imeOpen = false
            try {
                decor.viewTreeObserver.addOnGlobalLayoutListener {
                    // Without root insets the pass is skipped and imeOpen keeps its previous
                    // value.
                    val open = decor.rootWindowInsets?.isVisible(WindowInsets.Type.ime()) ?: return@addOnGlobalLayoutListener
                    // Re-hide on the open→closed transition of the keyboard.
                    if (imeOpen && !open) apply(activity)
                    imeOpen = open
                }
            } catch (t: Throwable) {
                Log.w(TAG, "could not watch the keyboard", t)
            }
        }
    }
}
