/*
 * Robolectric tests that drive MainActivity, Api and Fix against stubs/server.py, started through
 * Host, and check screens, toasts, started intents and the lines the server logs. Most tests sign
 * in through the Join screen or member and then launch a fresh activity that reads the saved
 * preferences. Touch and location are fed by hand, and simulated time moves only through idleFor
 * or settle.
 */
package app.circle

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import java.io.IOException
import java.net.ServerSocket
import java.time.Duration

import kotlin.concurrent.thread

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

    private fun field(a: MainActivity) = shown(a).first { it is EditText } as EditText

    private fun join(a: MainActivity, code: String) {
        field(a).setText(code)
        button(a, "Join").performClick()
    }

    // A member of the running server, signed in the way Join does it.
    private fun member(code: String): String {
        // Pairs without auth because there is no token yet. A reply without "token" makes
        // getString throw and fails the test.
        val token = Api.post(app, "/api/pair", JSONObject().put("code", code), false).getString("token")
        Api.save(app, url, token)
        return token
    }

    private fun twoFingerTap(a: MainActivity, t: Long) {
        val props = Array(2) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(2) { MotionEvent.PointerCoords().apply { x = 100f + 200 * it; y = 400f } }
        // Puts pointer index 1 in the action's index bits, so POINTER_DOWN and POINTER_UP name the
        // second finger.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        // Sends four events 40 ms apart from t: one finger down, the second finger down and up
        // with two pointers, then the last finger up. obtain takes the first n entries of props
        // and coords.
        listOf(MotionEvent.ACTION_DOWN to 1, MotionEvent.ACTION_POINTER_DOWN or second to 2,
            MotionEvent.ACTION_POINTER_UP or second to 2, MotionEvent.ACTION_UP to 1).forEachIndexed { i, (action, n) ->
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        }
    }

    private fun ring(a: MainActivity) = shown(a).first { it is Button && it.text.isEmpty() }

    private fun hold(a: MainActivity, ms: Long) {
        // Only ACTION_DOWN is sent. The hold lasts as long as the main looper is advanced, ms of
        // simulated time, with no UP.
        ring(a).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    // The ring's image turns while an alert is on.
    private fun turning(a: MainActivity): Boolean {
        // Lets 100 ms pass first, so a running rotation has moved off zero before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return (shown(a).first { it is ImageView }).rotation != 0f
    }

    private fun locate(lat: Double) = shadowOf(app.getSystemService(LocationManager::class.java))
        .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // The time is now, so this fix is the newest known. Only the latitude differs between
            // calls, which tells cached fixes from fresh ones.
            latitude = lat; longitude = 2.0; accuracy = 5f; time = System.currentTimeMillis()
        })

    /**
     * Binds and closes port 0, which leaves a free port where nothing listens, so connecting there
     * fails.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    @Test fun startsOnJoinScreenWithoutTokenAndOnHomeWithOne() {
        val a = launch()
        val logo = shown(a).first { it is ImageView } as ImageView
        assertEquals(R.drawable.logo_ring, shadowOf(logo.drawable).createdFromResId)
        assertEquals(listOf("SOS", "Join your circle"), texts(a).take(2))
        assertTrue(field(a).isShown && texts(a).contains("Join"))
        prefs.edit().putString("token", "t").commit()
        assertTrue(texts(launch()).contains("Needs attention"))
    }

    @Test fun joinWithCodeSavesTokenAndServerAndErrorsStayOnJoinScreen() {
        serve("--code", "K7Q2M-9XD4F")
        val a = launch()
        // Tries empty, unknown and valid codes in turn. The first two must only toast and leave
        // the join screen up.
        join(a, "")
        settle("toast") { ShadowToast.getTextOfLatestToast() == "Enter the join code" }
        join(a, "NOPE")
        settle("toast") { ShadowToast.getTextOfLatestToast() == "Unknown code" }
        assertTrue(texts(a).contains("Join your circle"))
        join(a, "K7Q2M-9XD4F")
        settle { texts(a).contains("Needs attention") }
        // The server logs "pair <code> <token>", so this shows the saved token is the one issued
        // for that code.
        assertTrue(log.contains("pair K7Q2M-9XD4F " + Api.token(a)))
        assertEquals(url, prefs.getString("server", null))
    }

    @Test fun joinLinkFillsTheCodeAlsoWhileOpen() {
        val a = launch(Intent(Intent.ACTION_VIEW, Uri.parse("circle://join?c=K7Q2M")))
        assertEquals("K7Q2M", field(a).text.toString())
        assertTrue(texts(a).contains("Tap Join to finish."))
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        c.pause().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://circle.test/join?c=9XD4F"))).resume()
        assertEquals("9XD4F", field(c.get()).text.toString())
    }

    @Test fun pushTokenIsRegisteredAndHidesTheChecklistOrShowsTheRefusal() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        serve("--code", "K7Q2M")
        val a = launch()
        join(a, "K7Q2M")
        settle("push") { views(a.window.decorView).any { it is TextView && it.text == "Push: ✅ registered" } }
        assertFalse(texts(a).contains("Needs attention"))
        // Expects a "device" line with the member's token and a 36-character id of hex digits and
        // dashes.
        assertTrue(log.any { it.matches(Regex("device ${Api.token(a)} [0-9a-f-]{36}")) })
        // With a token the server does not know, registration is refused and the reply's error
        // text is shown.
        prefs.edit().putString("token", "unknown").commit()
        val b = launch()
        settle("refusal") { texts(b).contains("Push: ⚠ server said: not signed in") }
    }

    @Test fun checklistAsksForLocationThenOpensSettingsAfterTheAnswer() {
        serve()
        prefs.edit().putString("token", "unknown").commit()
        val a = launch()
        assertTrue(texts(a).containsAll(listOf("Needs attention", "○   Location permission", "○   Location: allow all the time")))
        button(a, "Grant permissions").performClick()
        val asked = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(asked, shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*asked.toTypedArray())
        a.onRequestPermissionsResult(1, asked.toTypedArray(), intArrayOf(0, 0))
        assertTrue(texts(a).contains("✓   Location permission"))
        button(a, "Allow all the time (opens Settings)").performClick()
        val settings = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:app.circle", settings.dataString)
    }

    @Test fun holdingTheRingThreeSecondsSendsSosWithTheCachedFixThenAFreshOne() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        serve("--code", "K7Q2M")
        val token = member("K7Q2M")
        locate(1.5)
        val a = launch()
        // The third child of the ring's parent is the countdown text.
        val count = (ring(a).parent as ViewGroup).getChildAt(2) as TextView
        hold(a, 10)
        // At 10 ms into the hold it shows 3, and at 1210 ms it shows 2.
        assertEquals("3", count.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        assertEquals("2", count.text.toString())
        // Letting go early and then waiting three seconds hides the countdown. The single sos line
        // checked below shows this hold sent nothing.
        ring(a).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100f, 100f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(View.GONE, count.visibility)
        // At 2990 ms the count shows 1. The next 100 ms passes three seconds and the alert goes
        // out.
        hold(a, 2990)
        assertEquals("1", count.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        settle("the alert") { log.any { it.startsWith("sos") } }
        assertTrue(turning(a))
        // Fix.get only hears fixes that arrive while it listens, so a fix at 3.5 is fed on every
        // round.
        settle("the fresh fix") { locate(3.5); log.any { it.startsWith("location") } }
        // The text from " {" on is the JSON body. Exactly one sos line, carrying this member's
        // token, must be logged.
        assertEquals(listOf("sos $token"), log.filter { it.startsWith("sos") }.map { it.substringBefore(" {") })
        assertTrue(log.first { it.startsWith("sos") }.contains("\"latitude\": 1.5"))
        // The alert carries the cached 1.5, and the follow-up location carries the fresh 3.5
        // tagged with kind sos.
        assertTrue(log.first { it.startsWith("location") }.contains(Regex("\"latitude\": 3.5.*\"kind\": \"sos\"")))
    }

    @Test fun sosRetriesWithoutConnectionAndReportsARefusal() {
        // Nothing listens on the free port, so each attempt fails with an IOException and the app
        // retries.
        prefs.edit().putString("token", "unknown").putString("server", "http://127.0.0.1:${freePort()}").commit()
        val a = launch()
        hold(a, 3100)
        settle("no connection") { texts(a).contains("⚠ No connection, retrying (1/6)…") }
        // serve saves its url into the prefs, and Api reads the server on every call. So a later
        // retry reaches it and is refused for the unknown token.
        serve()
        settle("refusal") { texts(a).contains("❌ Alert NOT sent: not signed in. Call emergency services.") }
    }

    @Test fun holdingAgainCancelsTheAlertAndAFailedCancelKeepsIt() {
        serve("--code", "K7Q2M")
        // With sos already true, a hold cancels instead. The unknown token makes the server
        // refuse, so the ring must keep turning.
        prefs.edit().putString("token", "unknown").putBoolean("sos", true).commit()
        val refused = launch()
        hold(refused, 3100)
        settle("refusal") { ShadowToast.getTextOfLatestToast() == "not signed in" }
        assertTrue(turning(refused))
        val token = member("K7Q2M")
        Api.post(app, "/api/sos", JSONObject())
        val a = launch()
        hold(a, 3100)
        settle("cancel") { ShadowToast.getTextOfLatestToast() == "Alert cancelled" }
        assertTrue(log.contains("cancel $token"))
        assertFalse(turning(a))
    }

    @Test fun serverStateTurnsTheRingOnKeepsAdminAndAsksForNotifications() {
        serve("--code", "K7Q2M:admin:notify")
        member("K7Q2M")
        Api.post(app, "/api/sos", JSONObject())
        val a = launch()
        settle("/api/me") { prefs.getBoolean("admin", false) && shadowOf(a).lastRequestedPermission != null }
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
        assertTrue(turning(a))
    }

    @Test fun newerVersionOffersTheApkAndNoVersionNoButton() {
        serve("--code", "K7Q2M")
        member("K7Q2M")
        val none = launch()
        // Nothing should appear, so there is no condition to settle on. Half a second and one idle
        // give the app's requests time to come back.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(texts(none).contains("Update available: tap to install"))
        stop()
        serve("--code", "K7Q2N", "--version", "2:1.1")
        member("K7Q2N")
        val a = launch()
        settle("update") { texts(a).contains("Update available: tap to install") }
        button(a, "Update available: tap to install").performClick()
        assertEquals("$url/download/circle-1.1.apk", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test fun twoFingerDoubleTapOpensAdminPageForAdminsOnly() {
        serve("--code", "A1:admin", "--code", "B2")
        val token = member("A1")
        val a = launch()
        settle("/api/me") { prefs.getBoolean("admin", false) }
        twoFingerTap(a, 10_000)
        twoFingerTap(a, 10_300)
        assertEquals("$url/admin#t=$token", shadowOf(a).nextStartedActivity.dataString)
        member("B2")
        val b = launch()
        settle("/api/me") { !prefs.getBoolean("admin", true) }
        twoFingerTap(b, 10_000)
        twoFingerTap(b, 10_300)
        assertNull(shadowOf(b).nextStartedActivity)
    }

    @Test fun apiSendsTheTokenOnlyWithAuthAndTellsARefusalFromNoConnection() {
        serve("--code", "K7Q2M")
        member("K7Q2M")
        assertFalse(Api.get(app, "/api/me").getBoolean("sos"))
        // A token is saved, but with auth false it is not sent. The refusal is an
        // IllegalStateException carrying the server's error, not an IOException.
        val refused = assertThrows(Exception::class.java) { Api.post(app, "/api/device", JSONObject(), false) }
        assertTrue(refused !is IOException && refused.message == "not signed in")
        prefs.edit().putString("server", "http://127.0.0.1:${freePort()}").commit()
        assertThrows(IOException::class.java) { Api.get(app, "/api/me") }
    }

    @Test fun fixWaitsForANewFixElseGivesTheLastKnown() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        locate(1.5)
        // The fix was simulated before the call, so one second is enough to get 1.5, whether fresh
        // or last known.
        assertEquals(1.5, Fix.get(app, 1)!!.latitude, 0.0)
        var fresh: Location? = null
        val started = System.currentTimeMillis()
        val waiting = thread { fresh = Fix.get(app, 15) }
        // Feeds 3.5 every 50 ms until get returns. Finishing well under its 15-second limit shows
        // it returned on a new fix, not on timeout.
        while (waiting.isAlive) { locate(3.5); waiting.join(50) }
        assertTrue(System.currentTimeMillis() - started < 10_000)
        assertEquals(3.5, fresh!!.latitude, 0.0)
    }
}
