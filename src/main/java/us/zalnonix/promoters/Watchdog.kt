package us.zalnonix.promoters

import java.io.File
import java.time.Instant

/** Remembers the current screen and appends tagged lines to files/watchdog.log, sent on to the office's diag log. */
object Watchdog {
    @Volatile var screen = ""
        private set

    fun setScreen(name: String) { screen = name }

    fun write(app: App, tag: String, msg: String) {
        val line = "${Instant.now()} $tag [$screen] $msg"
        Thread {
            runCatching { File(app.filesDir, "watchdog.log").appendText(line + "\n") }
            app.api.diag("watchdog", line)
        }.start()
    }
}
