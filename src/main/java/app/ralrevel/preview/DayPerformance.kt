package app.ralrevel.preview

import java.io.File

import org.json.JSONObject

/** Startup timing marks. The recording methods currently do nothing. */
object DayPerformance {
  private var out: File? = null
  private val marks = JSONObject()

  /**
   * Calls share the object's lock, so calls from different threads run one at a time.
   */
  @Synchronized fun start(directory: File) {
  }

  @Synchronized fun mark(name: String) {
  }

  @Synchronized fun once(name: String) {
  }

  @Synchronized fun drawn() {
  }

  @Synchronized
  fun fullyDrawn() {
  }
}
