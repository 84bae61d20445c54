/*
 * Test harness for the Robolectric tests. serve runs stubs/server.py as a child process, takes its
 * port from the first output line and saves that address as the server preference, while a daemon
 * thread copies every later line into log. launch, settle and the view finders drive MainActivity
 * and read its screen, and stop ends the process.
 */
package app.circle

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import java.util.concurrent.CopyOnWriteArrayList

import kotlin.concurrent.thread

import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The host's part: stubs/server.py on a free port, and MainActivity in Robolectric pointed at it.
open class Host {
    /**
     * The reader thread fills this while tests scan it, so a copy-on-write list lets them iterate
     * without a concurrent-modification failure.
     */
    val log = CopyOnWriteArrayList<String>()
    var server: Process? = null
    var url = ""
    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences("circle", Activity.MODE_PRIVATE)

    fun serve(vararg args: String) {
        val p = ProcessBuilder(listOf("python3", "stubs/server.py", "--port", "0") + args).start()
        server = p
        val out = p.inputStream.bufferedReader()
        url = "http://127.0.0.1:" + out.readLine()
        thread(isDaemon = true) { out.forEachLine { log += it } }
        prefs.edit().putString("server", url).commit()
    }

    fun launch(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    // Runs the main looper until the condition holds; the app's own threads run meanwhile.
    fun settle(what: String = "the screen", ok: () -> Boolean) {
        // 300 rounds with 20 ms sleeps give the app about six seconds, plus idling time, before
        // the test fails.
        repeat(300) { shadowOf(Looper.getMainLooper()).idle(); if (ok()) return; Thread.sleep(20) }
        fail("timed out waiting for $what")
    }

    fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    fun shown(a: Activity) = views(a.window.decorView).filter { it.isShown }
    fun texts(a: Activity) = shown(a).mapNotNull { (it as? TextView)?.text?.toString() }.filter { it.isNotEmpty() }
    fun button(a: Activity, label: String) = shown(a).first { it is Button && it.text == label } as Button

    fun stop() { server?.destroy() }
}
