package app.ralrevel.preview

import android.os.Build
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf

class FirstFrame(private val view: View, private val report: () -> Unit) {
    var theme = false; var day = false; var pulse = false; var totals = false; var account = false
    private var reported = false
    val ready get() = theme && day && pulse && totals && account

    fun shown() {
        // Runs once, only when all five flags are set.
        if (reported || !ready) return
        reported = true
        DayPerformance.once("meaningful")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) view.viewTreeObserver.registerFrameCommitCallback { report() }
        else view.post { report() }
        // Requests a new frame so the commit callback fires.
        view.invalidate()
    }
}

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
