/*
 * Checks which ringing calls reach the register process: each test writes the preferences the
 * receiver reads, posts ACTION_PHONE_STATE_CHANGED broadcasts, and reads the lines that Register
 * collects.
 */
package com.soldevia.callerid

import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingCallReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = prefs()

    private fun configure(configured: Boolean = true) =
        prefs.edit().putString("ip", "127.0.0.1").putBoolean("configured", configured).commit()

    /**
     * Idling the main looper after sending lets the receiver handle the broadcast before the next
     * one is sent.
     */
    private fun phoneState(state: String, number: String) {
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state)
            .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun forwardsARingingNumberOnceWithinFiveSeconds() = Register().use { register ->
        configure()
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+905321112233")
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+905321112233")
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "05324445566")
        // The lines are compared as a set because the two requests may arrive in either order; the
        // repeated number must yield just one line.
        val received = setOf(register.next(), register.next())
        assertEquals(setOf("caller phone=+905321112233 source=android", "caller phone=05324445566 source=android"), received)
        // Null after one second means there is no third line, so the duplicate was not forwarded.
        assertEquals(null, register.next(1))
    }

    @Test
    fun sendsNothingUnconfiguredNotRingingOrWithoutNumber() = Register().use { register ->
        configure(false)
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "05320000001")
        configure()
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "05320000002")
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "  ")
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "05320000003")
        // Only the first line is read, so matching the last number shows that the three earlier
        // broadcasts sent nothing.
        assertEquals("caller phone=05320000003 source=android", register.next())
    }

    @Test
    fun bridgeSenderWithoutIpSaysSo() {
        var result: Pair<Boolean, String>? = null
        // With no "ip" stored, the callback must run before send returns, because the assertion
        // follows without idling the looper.
        BridgeSender.send(app, "05320000004") { ok, message -> result = ok to message }
        assertEquals(false to "Ana kasa IP girilmemiş", result)
    }
}
