/*
 * Builds the whole interface in code and drives one device's membership in a circle and its SOS
 * alert. onResume takes a join code from an incoming link and calls render, which shows the join
 * form while Api.token returns null and the home screen once it returns a token. The home screen
 * holds a ring button: holding it for three seconds calls sos() or cancelSos(), and while an alert
 * is active styleBtn animates the ring. Network calls run on background threads and reach views
 * only through ui. The "circle" preferences hold state shared between calls and restarts: "sos",
 * "push" and "admin".
 */
package app.circle

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.messaging.FirebaseMessaging

import java.io.IOException

import kotlin.concurrent.thread

import org.json.JSONObject

class MainActivity : Activity() {
    /**
     * Palette used by the view builders below; each ARGB literal is converted to an Int color.
     */
    private val cBg = 0xFF0B1220.toInt()
    private val cCard = 0xFF141C2B.toInt()
    private val cField = 0xFF0E1523.toInt()
    private val cText = 0xFFE8EDF3.toInt()
    private val cMuted = 0xFF8B98A8.toInt()
    private val cBlue = 0xFF2F7BFF.toInt()
    private val cRed = 0xFFE5383B.toInt()
    private val cGreen = 0xFF3DDC84.toInt()
    private val cAmber = 0xFFFFB020.toInt()

    /**
     * Mirrors the server's alert state and is persisted under "sos"; it decides whether a
     * completed hold sends or cancels the alert, and whether styleBtn animates the ring.
     */
    private var sosOn = false

    /**
     * Kept so that the last status message appears again in the new TextView each time homeView
     * rebuilds the screen.
     */
    private var status = ""
    /**
     * These view references are replaced on every homeView, and background callbacks reach them
     * only through null-safe access.
     */
    private var statusView: TextView? = null
    private var panicBtn: Button? = null
    private var pushLine: TextView? = null
    private var setupCard: View? = null
    private lateinit var root: LinearLayout

    /**
     * Event time at which a second finger went down; 0 means no two-finger tap is pending.
     */
    private var twoDownT = 0L

    /**
     * Time of the previous quick two-finger tap; a second quick tap within 700 ms completes the
     * gesture.
     */
    private var lastTwoTapT = 0L

    // A quick two-finger double tap opens the admin page for admin users.
    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        // Trace: the second finger lands at 1000 ms and lifts at 1200 ms, so the tap is quick (200
        // < 350). If the previous quick tap was at 600 ms, then 1200 - 600 = 600 < 700 and the
        // admin page opens, provided a token exists and the admin flag is set.
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> twoDownT = 0
            MotionEvent.ACTION_POINTER_DOWN -> {
                if (e.pointerCount == 2) twoDownT = e.eventTime
            }
            MotionEvent.ACTION_POINTER_UP -> {
                if (e.pointerCount == 2 && twoDownT != 0L) {
                    val quick = e.eventTime - twoDownT < 350
                    twoDownT = 0
                    if (quick) {
                        if (e.eventTime - lastTwoTapT < 700 && Api.token(this) != null &&
                            getSharedPreferences("circle", MODE_PRIVATE).getBoolean("admin", false)) {
                            lastTwoTapT = 0
                            // A cancelled copy is dispatched so that any view tracking this
                            // gesture, such as the hold button, resets before the browser opens.
                            val cancel = MotionEvent.obtain(e)
                            cancel.action = MotionEvent.ACTION_CANCEL
                            super.dispatchTouchEvent(cancel)
                            startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse(Api.server(this) + "/admin#t=" + Api.token(this))))
                            return true
                        }
                        // A non-admin or a first tap only records the time, so the next quick tap
                        // can pair with it.
                        lastTwoTapT = e.eventTime
                    }
                }
            }
        }
        // Every other event, and every tap that does not complete the gesture, still reaches the
        // views normally.
        return super.dispatchTouchEvent(e)
    }

    /**
     * Lets background threads update views and show toasts safely on the main thread.
     */
    private fun ui(f: () -> Unit) = runOnUiThread(f)
    private fun toast(s: String) = ui { Toast.makeText(this, s, Toast.LENGTH_LONG).show() }
    /**
     * The ring is the smaller of the screen width and 62% of the height; for a 1080x2400 screen,
     * min(1080, 1488) gives 1080.
     */
    private val ringSize: Int get() {
        val dm = resources.displayMetrics
        return minOf(dm.widthPixels, (dm.heightPixels * 0.62).toInt())
    }

    /**
     * Code taken from a join link; it prefills the join field and is cleared after pairing
     * succeeds.
     */
    private var pendingCode: String? = null

    /**
     * Persists the flag before restyling, so a later homeView starts in the right state. It is
     * called from background threads, which is why it runs inside ui.
     */
    private fun showCancel(on: Boolean) = ui {
        sosOn = on
        getSharedPreferences("circle", MODE_PRIVATE).edit().putBoolean("sos", on).apply()
        panicBtn?.let { styleBtn(it) }
    }

    private var ringView: ImageView? = null
    private var countView: TextView? = null

    private val ringHandler = Handler(Looper.getMainLooper())

    /**
     * The ring animation currently running; styleBtn removes it before starting a new one, so at
     * most one loop runs.
     */
    private var ringTick: Runnable? = null

    /**
     * Clears the button text, stops any running loop and resets the ring's transforms. Only when
     * sosOn is set does it start a roughly 60 fps loop. It returns early if the ring has not been
     * built yet.
     */
    private fun styleBtn(b: Button): Button {
        b.text = ""
        ringTick?.let { ringHandler.removeCallbacks(it) }
        ringTick = null
        val ring = ringView ?: return b
        ring.rotation = 0f; ring.scaleX = 1f; ring.scaleY = 1f; ring.alpha = 1f
        if (!sosOn) return b
        val t0 = SystemClock.uptimeMillis()
        val tick = object : Runnable {
            override fun run() {
                val el = SystemClock.uptimeMillis() - t0
                // The ring makes a full turn every 2200 ms. A triangle wave with a 1400 ms period
                // drives the pulse: at el = 1050, ph = 1.5 and tri = 0.5, so the scale is 1.04 and
                // the alpha is 0.85.
                ring.rotation = 360f * ((el % 2200) / 2200f)
                val ph = (el % 1400) / 700f
                val tri = if (ph <= 1f) ph else 2f - ph
                ring.scaleX = 1f + 0.08f * tri
                ring.scaleY = 1f + 0.08f * tri
                ring.alpha = 1f - 0.3f * tri
                ringHandler.postDelayed(this, 16)
            }
        }
        ringTick = tick
        ringHandler.post(tick)
        return b
    }

    /**
     * Stops the frame loop while the activity is hidden; onResume then calls render, and homeView
     * restarts the loop through styleBtn.
     */
    override fun onPause() {
        super.onPause()
        ringTick?.let { ringHandler.removeCallbacks(it) }
        ringTick = null
    }

    /**
     * Builds only the scrolling container here; onResume fills it through render.
     */
    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(44), dp(22), dp(32))
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(cBg)
            isFillViewport = true
            addView(root)
        })
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent lets onResume read the latest join link.
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // A link counts as a join link if its host is "join" or its path starts with "/join". Once
        // a code is read from "c", the intent is replaced so a later resume does not read it
        // again.
        val d = intent?.data
        if (d != null && (d.host == "join" || d.path?.startsWith("/join") == true)) {
            d.getQueryParameter("c")?.let { pendingCode = it; setIntent(Intent()) }
        }
        render()
    }

    /**
     * Converts dp to pixels, truncating any fraction.
     */
    private fun dp(x: Int) = (x * resources.displayMetrics.density).toInt()

    private fun shape(color: Int, r: Int, stroke: Int = 0, strokeColor: Int = 0) =
        GradientDrawable().apply {
            setColor(color); cornerRadius = dp(r).toFloat()
            if (stroke > 0) setStroke(dp(stroke), strokeColor)
        }

    /**
     * Replaces the layout params with full-width LinearLayout params, so it only suits children of
     * a LinearLayout.
     */
    private fun <T : View> margin(view: T, top: Int = 0, bottom: Int = 0): T {
        view.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(0, dp(top), 0, dp(bottom)) }
        return view
    }

    private fun text(s: String, size: Float = 15f, color: Int = cText, bold: Boolean = false) =
        TextView(this).apply {
            text = s; textSize = size; setTextColor(color); if (bold) setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(3), 0, dp(3))
        }

    private fun card(vararg children: View): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = shape(cCard, 18)
        setPadding(dp(18), dp(16), dp(18), dp(16))
        children.forEach { addView(it) }
        margin(this, 0, 14)
    }

    private fun button(label: String, primary: Boolean = true, click: (View) -> Unit): Button =
        Button(this).apply {
            text = label; isAllCaps = false; textSize = 16f
            stateListAnimator = null
            minHeight = dp(52)
            setTextColor(cText)
            // Secondary buttons are transparent with a one-dp outline and muted text.
            background = if (primary) shape(cBlue, 14) else shape(Color.TRANSPARENT, 14, 1, 0x668B98A8)
            setTextColor(if (primary) Color.WHITE else cMuted)
            setOnClickListener(click)
            margin(this, 6, 0)
        }

    private fun edit(hint: String, v: String = "", pw: Boolean = false): EditText =
        EditText(this).apply {
            this.hint = hint; setText(v); isSingleLine = true; textSize = 16f
            setTextColor(cText); setHintTextColor(0xFF5E6B7C.toInt())
            background = shape(cField, 12, 1, 0xFF223049.toInt())
            setPadding(dp(14), dp(14), dp(14), dp(14))
            if (pw) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            margin(this, 8, 0)
        }

    /**
     * Background location is checked only from Android 10 onward; earlier versions have no
     * separate permission for it.
     */
    private fun permsOk(): Boolean {
        if (!Fix.allowed(this)) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) return false
        return true
    }

    /**
     * Push counts as working only if the stored status text contains "registered"; a missing value
     * becomes "" and fails.
     */
    private fun pushOk(): Boolean =
        (getSharedPreferences("circle", MODE_PRIVATE).getString("push", "") ?: "").contains("registered")

    private fun healthy(): Boolean = permsOk() && pushOk()

    /**
     * Rebuilds the whole screen from scratch on each call; the logo header is shown only when
     * logged out.
     */
    private fun render() {
        root.removeAllViews()
        root.gravity = Gravity.TOP
        if (Api.token(this) == null) {
            root.addView(margin(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(ImageView(context).apply {
                    setImageResource(R.drawable.logo_ring)
                    layoutParams = LinearLayout.LayoutParams(dp(46), dp(46))
                })
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(14), 0, 0, 0)
                    addView(text("SOS", 28f, bold = true))
                })
            }, 0, 22))
        }
        if (Api.token(this) == null) loginView() else homeView()
    }

    private fun loginView() {

        val code = edit("Join code (e.g. K7Q2M-9XD4F)", pendingCode ?: "").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            textSize = 22f; gravity = Gravity.CENTER; letterSpacing = 0.1f
        }

        root.addView(margin(text("Join your circle", 20f, bold = true), 0, 4))
        root.addView(margin(text(if (pendingCode != null) "Tap Join to finish."
            else "Scan the QR code the admin showed you with your camera, or type the code here.", 14f, cMuted), 0, 8))
        root.addView(card(code))
        root.addView(button("Join") {
            // Pairing runs off the main thread. It posts the code, saves the server and the
            // returned token, then registers push and re-renders, which now shows the home screen.
            // Any failure, including a missing "token", only shows a toast.
            thread {
                try {
                    val r = Api.post(this, "/api/pair", JSONObject().put("code", code.text.toString()), false)
                    Api.save(this, Api.server(this), r.getString("token"))
                    pendingCode = null
                    registerPush()
                    ui { render() }
                } catch (e: Exception) { toast(e.message ?: "failed") }
            }
        })
    }

    private fun pushStatus(s: String) {
        // Persists the text so the next homeView shows it. The setup card hides only when
        // permissions and push are both healthy.
        getSharedPreferences("circle", MODE_PRIVATE).edit().putString("push", s).apply()
        ui {
            pushLine?.let { it.text = "Push: $s"; it.setTextColor(if (s.contains("registered")) cMuted else cAmber) }
            setupCard?.visibility = if (healthy()) View.GONE else View.VISIBLE
        }
    }

    private fun registerPush() {
        // Runs on every homeView. The token listener runs on the main thread, so the upload is
        // moved to a worker thread.
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { t ->
                thread {
                    try {
                        Api.post(this, "/api/device", JSONObject().put("fcm_token", t))
                        pushStatus("✅ registered")
                    } catch (e: Exception) {
                        pushStatus("⚠ server said: ${e.message}")
                    }
                }
            }
            .addOnFailureListener { e -> pushStatus("⚠ no FCM token (${e.message})") }
    }

    private fun checkRow(label: String, ok: Boolean): TextView =
        text((if (ok) "✓   " else "○   ") + label, 15f, if (ok) cGreen else cAmber)

    private fun homeView() {
        registerPush()
        val fine = Fix.allowed(this)
        val bg = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
        val ready = fine && bg
        // Shows "checking…" until the first pushStatus is stored; since that text lacks
        // "registered", the card stays visible and the line is amber until then.
        val push = getSharedPreferences("circle", MODE_PRIVATE).getString("push", "checking…")!!
        val pushOk = push.contains("registered")

        val pushTv = text("Push: $push", 13f, if (pushOk) cMuted else cAmber)
        pushLine = pushTv
        val setup = card(
            text("Needs attention", 18f, bold = true),
            checkRow("Location permission", fine),
            checkRow("Location: allow all the time", bg),
            pushTv
        )
        setup.visibility = if (ready && pushOk) View.GONE else View.VISIBLE
        root.addView(setup); setupCard = setup
        // Each permission request ends in onRequestPermissionsResult, which re-renders the screen
        // with the new state.
        if (!fine) root.addView(button("Grant permissions") {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 1)
        })
        if (fine && !bg) root.addView(button("Allow all the time (opens Settings)") {
            // From Android 11 onward this opens the app's settings page instead of the permission
            // dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
            else requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), 2)
        })

        val panic = Button(this).apply {
            isAllCaps = false; textSize = 18f; setTypeface(typeface, Typeface.BOLD)
            stateListAnimator = null
            setTextColor(Color.WHITE)
            setPadding(dp(40), 0, dp(40), 0)

            background = null
        }
        // Loaded from preferences before styleBtn so the ring shows the stored state at once; the
        // /api/me call below corrects it.
        sosOn = getSharedPreferences("circle", MODE_PRIVATE).getBoolean("sos", false)
        val count = TextView(this).apply {
            gravity = Gravity.CENTER; textSize = 96f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.WHITE); visibility = View.GONE; isClickable = false
        }
        countView = count
        // A 3000 ms hold shows the countdown 3, 2, 1 over the ring, then toggles the alert
        // according to sosOn.
        panic.holdFor(3000, onTick = { n ->
            countView?.let { cv ->
                if (n == null) cv.visibility = View.GONE else { cv.text = n.toString(); cv.visibility = View.VISIBLE }
            }
        }) {
            panic.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            if (sosOn) cancelSos() else sos()
        }
        panicBtn = panic
        val updateBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }

        val ringImage = ImageView(this).apply {
            setImageResource(R.drawable.logo_ring)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }

        val mid = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
        }
        ringView = ringImage
        val ringBtn = FrameLayout(this).apply {
            addView(ringImage, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(panic, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(count, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            // The frame is a square of ringSize. Its negative side margins of 22 dp let it reach
            // into root's 22 dp side padding.
            layoutParams = LinearLayout.LayoutParams(ringSize, ringSize).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                val bleed = dp(22)
                setMargins(-bleed, dp(14), -bleed, dp(14))
            }
        }
        mid.addView(ringBtn)
        styleBtn(panic)
        val st = text(status, 15f).apply { gravity = Gravity.CENTER }
        mid.addView(st)
        statusView = st
        root.addView(mid)
        root.addView(updateBox)
        // Syncs the alert state and the admin flag from the server. When sosNotify is set on
        // Android 13 or later, it asks for notification permission. Any failure is ignored.
        thread {
            try { val me = Api.get(this, "/api/me")
                showCancel(me.optBoolean("sos"))
                getSharedPreferences("circle", MODE_PRIVATE).edit().putBoolean("admin", me.optBoolean("admin")).apply()
                if (me.optBoolean("sosNotify") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                    ui { requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 3) } } catch (_: Exception) {}
        }
        thread {
            try {
                // A missing version object gives code 0, which never exceeds the installed code,
                // so no update button appears.
                val j = Api.get(this, "/api/app").optJSONObject("version")
                val code = j?.optInt("code") ?: 0; val vname = j?.optString("name") ?: ""
                val cur = packageManager.getPackageInfo(packageName, 0).longVersionCode
                if (code > cur) ui {
                    updateBox.addView(button("Update available: tap to install") {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${Api.server(this)}/download/circle-$vname.apk")))
                    })
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Every permission result, granted or not, triggers a full re-render.
     */
    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, res: IntArray) = render()

    // Runs action once the view has been held for ms; onTick gets the remaining seconds, or null when released.
    private fun View.holdFor(ms: Long, onTick: (Int?) -> Unit, action: () -> Unit) {
        // Each call keeps its own handler and hold state, captured by the listener below.
        val h = Handler(Looper.getMainLooper())
        var start = 0L; var holding = false
        lateinit var tick: Runnable
        // Ends a hold: stops the ticks, hides the countdown and restores the view's scale and
        // alpha.
        fun reset() { holding = false; h.removeCallbacks(tick)
            onTick(null); scaleX = 1f; scaleY = 1f; alpha = 1f }
        tick = Runnable {
            if (!holding) return@Runnable
            val el = SystemClock.uptimeMillis() - start
            // The view is reset before action runs, so the action sees the view restored.
            if (el >= ms) { reset(); isPressed = false; action(); return@Runnable }
            val f = el.toFloat() / ms
            // Over the hold the view shrinks by up to 6% and fades by up to 35%.
            scaleX = 1f - 0.06f * f; scaleY = 1f - 0.06f * f; alpha = 1f - 0.35f * f

            // Shows the seconds left, rounded up and clamped to 1..ms/1000. With ms = 3000: at el
            // = 0 it shows 3999/1000 = 3, and at el = 1200 it shows 2799/1000 = 2.
            onTick((((ms - el) + 999) / 1000).toInt().coerceIn(1, (ms / 1000).toInt()))
            h.postDelayed(tick, 40)
        }
        setOnTouchListener { v, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Stops the ScrollView from taking over the gesture, which would otherwise
                    // cancel the hold.
                    v.parent?.requestDisallowInterceptTouchEvent(true)
                    isPressed = true
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    start = SystemClock.uptimeMillis(); holding = true
                    h.post(tick)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { isPressed = false
                    reset(); v.parent?.requestDisallowInterceptTouchEvent(false) }
            }
            // Every event is consumed, so the button's normal click handling never runs; only a
            // completed hold acts.
            true
        }
    }

    /**
     * Stores the text for later re-renders and updates the visible line on the UI thread.
     */
    private fun setStatus(t: String) { status = t; ui { statusView?.text = t } }

    private fun sos() = thread {

        val cached = Fix.get(this, 1)
        // The last known position is sent with the alert; an empty object is sent if there is
        // none.
        val base = cached?.let { Fix.json(it) } ?: JSONObject()
        // Up to six attempts, 5 s apart, so about 25 s of waiting plus request time before giving
        // up.
        for (i in 1..6) {
            try {
                Api.post(this, "/api/sos", base)
                setStatus("")
                showCancel(true)

                // After success, a fresh fix is posted as an "sos" location; runCatching ignores
                // any failure of that post.
                Fix.get(this, 15)?.let { f -> runCatching { Api.post(this, "/api/location", Fix.json(f).put("kind", "sos")) } }
                return@thread
            } catch (e: IOException) {

                setStatus("⚠ No connection, retrying ($i/6)…")
                if (i < 6) Thread.sleep(5000)
            } catch (e: Exception) {
                setStatus("❌ Alert NOT sent: ${e.message}. Call emergency services."); return@thread
            }
        }
        // Reached only after all six attempts have failed with IOException.
        setStatus("❌ Alert NOT sent (no connection). Call emergency services.")
    }

    private fun cancelSos() = thread {
        // The local flag and the ring are cleared only after the server accepts the cancel, so a
        // failed request leaves the alert shown as active.
        try { Api.post(this, "/api/sos/cancel", JSONObject()); showCancel(false); setStatus(""); toast("Alert cancelled") }
        catch (e: Exception) { toast(e.message ?: "failed") }
    }
}
