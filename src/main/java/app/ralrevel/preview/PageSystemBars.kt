/*
 * Makes a Compose dialog page draw edge to edge in one colour. The dialog window background takes
 * the colour, both bar colours become transparent, and the bar appearance follows the colour's
 * luminance. The page's parent view pads itself by the system bar, cutout and IME insets and
 * passes them on cleared, and inset animations stop at that view. The effect reruns when the view
 * or colour changes and removes both callbacks on dispose. Outside a dialog window nothing is
 * applied.
 */
package app.ralrevel.preview

import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding

/**
 * These are the inset types the host pads itself by and then clears for its children.
 */
private val APPLIED =
    WindowInsetsCompat.Type.systemBars() or
        WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.ime()

@Composable
fun PageSystemBars(
    color: Color = MaterialTheme.colorScheme.background,
) {
    val view = LocalView.current
    val argb = color.toArgb()
    // Luminance runs from 0 to 1, so white at 1.0 marks the bars light-appearance and black at 0.0
    // does not.
    val lightIcons = color.luminance() > 0.5f
    // Because the effect is keyed on view and ARGB, a colour change disposes the callbacks and
    // installs them again.
    DisposableEffect(view, argb) {
        // The page's parent is the host, and it only counts when it also provides the dialog's
        // window.
        val page = view.parent as? View
        val window = (page as? DialogWindowProvider)?.window
        if (page != null && window != null) {
            // Fill the dialog window with the page colour and let the bars draw over
            // transparent insets.
            window.setBackgroundDrawable(ColorDrawable(argb))
            // An ARGB value of 0 is fully transparent, so the window background shows behind the
            // bars.
            window.statusBarColor = 0
            window.navigationBarColor = 0
            // Without this call, the system may draw a contrast scrim behind a transparent
            // navigation bar on Q and later.
            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) window.isNavigationBarContrastEnforced = false
            WindowCompat.getInsetsController(window, view).apply {
                isAppearanceLightStatusBars = lightIcons
                isAppearanceLightNavigationBars = lightIcons
            }
            ViewCompat.setOnApplyWindowInsetsListener(page) { inset, insets ->
                val pad = insets.getInsets(APPLIED)
                // Pad the host by the bars, cutout and IME, then pass the insets on with those
                // parts consumed.
                val host = WindowInsetsCompat.Builder(insets)
                    .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.NONE)
                    .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.NONE)
                    .setInsets(WindowInsetsCompat.Type.ime(), Insets.NONE)
                    .setDisplayCutout(null).build()
                // The padding takes each side of the combined insets, so a 24 px status bar and a
                // 48 px navigation bar give top 24 and bottom 48.
                inset.updatePadding(left = pad.left, top = pad.top, right = pad.right,
                    bottom = pad.bottom)
                // Child views receive zero bar, cutout and IME insets, so they add no second
                // padding.
                host
            }
            // Inset animations are not dispatched below the host.
            ViewCompat.setWindowInsetsAnimationCallback(page,
                object : WindowInsetsAnimationCompat.Callback(
                    WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_STOP) {
                    // Returns the insets unchanged, since the stop dispatch mode already keeps
                    // children from these callbacks.
                    override fun onProgress(insets: WindowInsetsCompat,
                        running: MutableList<WindowInsetsAnimationCompat>) = insets
                })
            // Forces an inset pass so the new listener runs now instead of at the next inset
            // change.
            ViewCompat.requestApplyInsets(page)
        }
        // Only the callbacks are removed, and the window colours and background stay as they were
        // set.
        onDispose {
            if (page != null) {
                ViewCompat.setOnApplyWindowInsetsListener(page, null)
                ViewCompat.setWindowInsetsAnimationCallback(page, null)
            }
        }
    }
}
