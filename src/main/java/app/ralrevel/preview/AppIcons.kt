/*
 * Renders installed apps' icons to 96x96 ARGB bitmaps and memoizes each result per package name,
 * including failures.
 */
package app.ralrevel.preview

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap

object AppIcons {
    private val packageRx = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$")
    private val cache = ConcurrentHashMap<String, Optional<ImageBitmap>>()

    fun load(
        pm: PackageManager,
        app: String,
    ): ImageBitmap? {
        // Accepts only names of two or more dot-separated segments that each start with a letter.
        // For example, a.b passes but a or 1a.b fails. Rejected names are never cached.
        if (app.length > 255 || !app.matches(packageRx)) return null
        // Wrapping results in Optional lets a missing package or a drawing error be cached as
        // empty, so that package is not retried.
        return cache.getOrPut(app) {
            try {
                val drawable = pm.getApplicationIcon(app)
                val bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
                drawable.setBounds(0, 0, 96, 96)
                drawable.draw(Canvas(bitmap))
                Optional.of(bitmap.asImageBitmap())
            } catch (_: PackageManager.NameNotFoundException) {
                Optional.empty()
            } catch (_: RuntimeException) {
                Optional.empty()
            }
        }.orElse(null)
    }
}
