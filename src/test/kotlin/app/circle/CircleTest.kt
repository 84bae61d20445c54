package app.circle

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import java.io.IOException
import java.net.ServerSocket
import java.time.Duration

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CircleTest : Host() {
    @After fun after() = stop()

    private fun join(a: MainActivity, code: String) {
        (shown(a).first { it is EditText } as EditText).setText(code)
        button(a, "Join").performClick()
    }

    // A member of the running server, signed in the way Join does it.
    private fun member(code: String): String {
        val token = Api.post(app, "/api/pair", JSONObject().put("code", code), false).getString("token")
        Api.save(app, url, token)
        return token
    }

    private fun twoFingerTap(a: MainActivity, t: Long) {
        val props = Array(2) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(2) { MotionEvent.PointerCoords().apply { x = 100f + 200 * it; y = 400f } }
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        listOf(MotionEvent.ACTION_DOWN to 1, MotionEvent.ACTION_POINTER_DOWN or second to 2,
            MotionEvent.ACTION_POINTER_UP or second to 2, MotionEvent.ACTION_UP to 1).forEachIndexed { i, (action, n) ->
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        }
    }

    @Test fun startsOnJoinScreenWithoutTokenAndOnHomeWithOne() {
        val a = launch()
        val logo = shown(a).first { it is ImageView } as ImageView
        assertEquals(R.drawable.logo_ring, shadowOf(logo.drawable).createdFromResId)
        assertEquals(listOf("SOS", "Join your circle"), texts(a).take(2))
        assertTrue(shown(a).any { it is EditText } && texts(a).contains("Join"))
        prefs.edit().putString("token", "t").commit()
        assertTrue(texts(launch()).contains("Needs attention"))
    }

    @Test fun joinWithCodeSavesTokenAndServerAndErrorsStayOnJoinScreen() {
        serve("--code", "K7Q2M-9XD4F")
        val a = launch()
        join(a, "")
        settle("toast") { ShadowToast.getTextOfLatestToast() == "Enter the join code" }
        join(a, "NOPE")
        settle("toast") { ShadowToast.getTextOfLatestToast() == "Unknown code" }
        assertTrue(texts(a).contains("Join your circle"))
        join(a, "K7Q2M-9XD4F")
        settle { texts(a).contains("Needs attention") }
        assertTrue(log.contains("pair K7Q2M-9XD4F " + Api.token(a)))
        assertEquals(url, prefs.getString("server", null))
    }

    @Test fun joinLinkFillsTheCodeAlsoWhileOpen() {
        val a = launch(Intent(Intent.ACTION_VIEW, Uri.parse("circle://join?c=K7Q2M")))
        assertEquals("K7Q2M", (shown(a).first { it is EditText } as EditText).text.toString())
        assertTrue(texts(a).contains("Tap Join to finish."))
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        c.pause().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://circle.test/join?c=9XD4F"))).resume()
        assertEquals("9XD4F", (shown(c.get()).first { it is EditText } as EditText).text.toString())
    }

    @Test fun pushTokenIsRegisteredAndHidesTheChecklistOrShowsTheRefusal() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        serve("--code", "K7Q2M")
        val a = launch()
        join(a, "K7Q2M")
        settle("push") { views(a.window.decorView).any { it is TextView && it.text == "Push: ✅ registered" } }
        assertFalse(texts(a).contains("Needs attention"))
        assertTrue(log.any { it.matches(Regex("device ${Api.token(a)} [0-9a-f-]{36}")) })
        prefs.edit().putString("token", "unknown").commit()
        val b = launch()
        settle("refusal") { texts(b).contains("Push: ⚠ server said: not signed in") }
    }
}
