/*
 * Reads the device location and turns a fix into JSON with latitude, longitude, accuracy and time.
 * get registers one listener on every enabled provider, with delivery on a private HandlerThread,
 * and a latch releases the waiting caller on the first fix.
 */
package app.circle

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.HandlerThread

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.json.JSONObject

object Fix {
    fun allowed(ctx: Context): Boolean =
        ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    // Blocks, so it is called off the main thread. Waits at most seconds for a new fix from the enabled
    // providers; without one it gives the newest last-known fix, or null.
    @SuppressLint("MissingPermission")
    fun get(ctx: Context, seconds: Int): Location? {
        // Without fine location it returns null without asking any provider.
        if (!allowed(ctx)) return null
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = lm.getProviders(true)
        var fresh: Location? = null
        val got = CountDownLatch(1)
        val listener = LocationListener { fresh = it; got.countDown() }
        val t = HandlerThread("fix").apply { start() }
        try {
            providers.forEach { lm.requestLocationUpdates(it, 0L, 0f, listener, t.looper) }
            got.await(seconds.toLong(), TimeUnit.SECONDS)
        } finally { lm.removeUpdates(listener); t.quitSafely() }
        // Fallback example: last-known fixes with times 1000 and 2000 give the one at 2000, and no
        // enabled providers give null.
        return fresh ?: providers.mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }

    fun json(fix: Location): JSONObject = JSONObject().put("latitude", fix.latitude).put("longitude", fix.longitude)
        .put("accuracy", fix.accuracy.toDouble()).put("time", fix.time)
}
