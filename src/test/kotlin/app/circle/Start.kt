package app.circle

import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The start: stubs/server.py with the join code from -Dcode, and MainActivity in Robolectric against it.
// Prints what the screen shows, a text field as [its text or hint] and an image by its name.
@RunWith(RobolectricTestRunner::class)
class Start : Host() {
    @Test fun start() {
        val code = System.getProperty("code", "K7Q2M-9XD4F")
        serve("--code", code)
        val a = launch()
        val screen = shown(a).mapNotNull { v ->
            when (v) {
                is EditText -> "[${v.text.ifEmpty { v.hint }}]"
                is ImageView -> "(image ${a.resources.getResourceEntryName(shadowOf(v.drawable).createdFromResId)})"
                else -> (v as? TextView)?.text?.ifEmpty { null }
            }
        }
        println("server: $url\n" + screen.joinToString("\n", "screen:\n"))
        stop()
    }
}
