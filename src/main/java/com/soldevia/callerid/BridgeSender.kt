/*
 * Sends one phone number to the register's HTTP endpoint at the saved IP and reports the outcome
 * through an optional callback. The request runs on a new thread, so the callback runs there too,
 * except when no IP is saved, which reports at once on the calling thread.
 */
package com.soldevia.callerid

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object BridgeSender {
    private const val PORT = 5055

    fun send(context: Context, phone: String, onResult: ((Boolean, String) -> Unit)? = null) {
        val prefs = context.getSharedPreferences("soldevia", Context.MODE_PRIVATE)
        val ip = prefs.getString("ip", "")?.trim().orEmpty()

        if (ip.isBlank()) {
            onResult?.invoke(false, "Ana kasa IP girilmemiş")
            return
        }

        Thread {
            try {
                val encoded = URLEncoder.encode(phone, "UTF-8")
                val url = URL("http://$ip:$PORT/android/caller?phone=$encoded&source=android")
                val connection = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 3500
                    readTimeout = 3500
                    requestMethod = "GET"
                }
                // Disconnects even if reading the status code throws. Only a 2xx status counts as
                // success, so a 404 reports false with "HTTP 404".
                val code = try { connection.responseCode } finally { connection.disconnect() }
                onResult?.invoke(code in 200..299, "HTTP $code")
            } catch (ex: Exception) {
                onResult?.invoke(false, ex.message ?: "Bağlantı hatası")
            }
        }.start()
    }
}
