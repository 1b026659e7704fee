/*
 * Launches MainActivity under Robolectric, presses its buttons and checks the status text, the
 * stored preferences and, when a Register runs, the lines it prints. Results of background work
 * are awaited with waitFor.
 */
package com.soldevia.callerid

import android.Manifest
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val prefs = prefs()

    private fun launch(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup() takes the activity through creation and resume, so work started on launch, such
        // as the permission request and the first discovery, has already begun.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun MainActivity.ip() = findViewById<EditText>(R.id.serverIp)
    private fun MainActivity.status() = findViewById<TextView>(R.id.statusText).text.toString()
    private fun MainActivity.click(id: Int) = findViewById<Button>(id).performClick()

    @Test
    fun opensConfiguredWithSavedIpAndAsksForPhonePermissions() {
        prefs.edit().putString("ip", "127.0.0.9").putBoolean("configured", true).commit()
        val activity = launch()
        assertEquals("127.0.0.9", activity.ip().text.toString())
        assertTrue(activity.status().startsWith("AKTİF"))
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions
            .contains(Manifest.permission.READ_PHONE_STATE))
    }

    @Test
    fun saveNeedsAnIpThenStoresIt() {
        val activity = launch()
        activity.click(R.id.saveButton)
        assertTrue(activity.status().startsWith("Ana kasa IP adresini girin"))
        // An empty IP must leave both keys unwritten, not merely keep configured false.
        assertFalse(prefs.contains("ip") || prefs.contains("configured"))

        activity.ip().setText("127.0.0.7")
        activity.click(R.id.saveButton)
        assertEquals("127.0.0.7", prefs.getString("ip", null))
        // No port was typed, so "5055" is the value that save writes by default.
        assertEquals("5055", prefs.getString("port", null))
        assertTrue(prefs.getBoolean("configured", false))
        assertTrue(activity.status().startsWith("HAZIR • SOLDEVIA 127.0.0.7:5055"))
    }

    @Test
    fun testButtonSendsTheTestNumberAndReportsFailures() = Register().use { register ->
        prefs.edit().putString("ip", "127.0.0.2").putBoolean("configured", true).commit()
        val activity = launch()
        activity.ip().setText("")
        activity.click(R.id.testButton)
        // This is read without waitFor, so the empty-IP message is set before the click returns.
        assertEquals("Önce Ana Kasa IP adresini girin.", activity.status())

        activity.ip().setText("127.0.0.2") // nothing listens there
        activity.click(R.id.testButton)
        // The failure is reported from background work, so the status is polled instead of read at
        // once.
        waitFor { activity.status().startsWith("TEST BAŞARISIZ") }

        activity.ip().setText("127.0.0.1")
        activity.click(R.id.testButton)
        waitFor { activity.status().startsWith("TEST BAŞARILI") }
        assertEquals("caller phone=05321234567 source=android", register.next())
        assertEquals(null, register.next(1))
    }

    @Test
    fun firstStartFindsNothingThenDiscoverButtonFindsTheRegister() {
        val activity = launch()
        // No button is clicked: launching with nothing configured starts a discovery, which finds
        // nothing because no Register is running yet.
        waitFor { activity.status().startsWith("BULUNAMADI") }
        assertFalse(prefs.getBoolean("configured", false))

        Register().use {
            activity.click(R.id.discoverButton)
            waitFor { activity.status().startsWith("BULUNDU") }
        }
        // This is checked after the register has stopped, because discovery has already stored the
        // host and port it found.
        assertEquals("127.0.0.1", activity.ip().text.toString())
        assertEquals("127.0.0.1", prefs.getString("ip", null))
        assertEquals("5055", prefs.getString("port", null))
        assertTrue(prefs.getBoolean("configured", false))
    }
}
