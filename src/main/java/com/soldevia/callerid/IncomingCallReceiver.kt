/*
 * Reacts to phone-state broadcasts only after setup is saved. On a ringing call with a non-blank
 * number, it forwards the number through BridgeSender and skips a repeat of the same number within
 * five seconds.
 */
package com.soldevia.callerid

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager

class IncomingCallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return

        val prefs = context.getSharedPreferences("soldevia", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("configured", false)) return

        val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
        if (state != TelephonyManager.EXTRA_STATE_RINGING) return

        val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)?.trim().orEmpty()
        if (number.isBlank()) return

        val now = System.currentTimeMillis()
        val lastNumber = prefs.getString("last_number", "") ?: ""
        val lastTime = prefs.getLong("last_time", 0L)

        // Aynı arama için tekrar göndermeyi önle.
        if (number == lastNumber && now - lastTime < 5_000) return

        // Recorded before sending, so a repeated ringing broadcast for the same call falls inside
        // the five-second window.
        prefs.edit().putString("last_number", number).putLong("last_time", now).apply()
        // Keeps the broadcast pending until the send callback calls finish, which BridgeSender
        // invokes on success, on failure and when no IP is saved.
        val pending = goAsync()
        BridgeSender.send(context, number) { _, _ -> pending.finish() }
    }
}
