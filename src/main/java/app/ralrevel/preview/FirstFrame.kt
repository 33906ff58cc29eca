package app.ralrevel.preview

import android.os.Build
import android.view.View

class FirstFrame(private val view: View, private val report: () -> Unit) {
    var theme = false; var day = false; var pulse = false; var totals = false; var account = false
    private var reported = false
    val ready get() = theme && day && pulse && totals && account

    fun shown() {
        // Runs once, only when all five flags are set.
        if (reported || !ready) return
        reported = true
        DayPerformance.once("meaningful")
        if (Build.VERSION.SDK_INT >= 29) view.viewTreeObserver.registerFrameCommitCallback { report() }
        else view.post { report() }
        // Requests a new frame so the commit callback fires.
        view.invalidate()
    }
}
