/*
 * Sends JSON requests to a server whose address and bearer token live in the private "circle"
 * preferences. get and post both go through call, which joins server() and the path into a URL,
 * adds the token only when auth is set and one is saved, and parses the reply. A status of 400 or
 * more becomes an IllegalStateException, while connection failures reach the caller as
 * IOException.
 */
package app.circle

import android.content.Context

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

object Api {
    // The "server" preference points the app at another server, one on this machine in tests and the start.
    private const val DEFAULT_SERVER = "http://localhost:8080"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("circle", Context.MODE_PRIVATE)

    fun token(ctx: Context): String? = prefs(ctx).getString("token", null)

    fun server(ctx: Context): String = prefs(ctx).getString("server", null) ?: DEFAULT_SERVER

    fun save(ctx: Context, server: String, token: String) =
        prefs(ctx).edit().putString("server", server).putString("token", token).apply()

    fun get(ctx: Context, path: String): JSONObject = call(ctx, path, null, true)

    fun post(ctx: Context, path: String, body: JSONObject, auth: Boolean = true): JSONObject = call(ctx, path, body, auth)

    private fun call(ctx: Context, path: String, body: JSONObject?, auth: Boolean): JSONObject {
        val c = URL(server(ctx) + path).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 10000; c.readTimeout = 20000
            if (auth) token(ctx)?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                c.doOutput = true; c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = c.responseCode
            // Error statuses are read from errorStream. A missing stream or a blank body gives an
            // empty object, so the message falls back to "HTTP <code>", for example "HTTP 502".
            val reply = (if (code >= 400) c.errorStream else c.inputStream)?.bufferedReader()?.use { it.readText() } ?: ""
            val j = if (reply.isBlank()) JSONObject() else JSONObject(reply)
            // A refusal is not an IOException, so sos() does not retry it.
            if (code >= 400) throw IllegalStateException(j.optString("error", "HTTP $code"))
            return j
        } finally { c.disconnect() }
    }
}
