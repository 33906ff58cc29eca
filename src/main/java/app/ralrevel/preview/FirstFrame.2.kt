package app.ralrevel.preview

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf

/** Текущий первый кадр экрана; `null`, если его никто не предоставил. */
val LocalFirstFrame = staticCompositionLocalOf<FirstFrame?> { null }

/**
 * Если в composition предоставлен [FirstFrame], после применения composition передаёт его в
 * [part] и затем вызывает `shown()`. Без предоставленного кадра ничего не делает.
 */
@Composable
fun FirstFrameReady(part: (FirstFrame) -> Unit) {
    val frame = LocalFirstFrame.current ?: return
    // Runs after every successful composition, not once, so part and shown() may repeat; part
    // always runs first.
    SideEffect {
        part(frame)
        frame.shown()
    }
}
