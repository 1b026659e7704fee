/*
 * Setup screen where the user enters or discovers the register's IP, saves it with the configured
 * flag that turns on the call receiver, and tests the link with a sample send. Discovery starts on
 * open unless a configured IP already exists. Discovery and test results arrive on background
 * threads, so UI changes are posted with runOnUiThread. Phone permissions are requested on every
 * open and again after saving or finding a server.
 */
package com.soldevia.callerid

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity() {
    private lateinit var ipBox: EditText
    private lateinit var statusText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        ipBox = findViewById(R.id.serverIp)
        statusText = findViewById(R.id.statusText)

        val prefs = getSharedPreferences("soldevia", MODE_PRIVATE)
        // Prefills the box with the saved IP, or an empty string when nothing is stored.
        ipBox.setText(prefs.getString("ip", ""))

        findViewById<Button>(R.id.discoverButton).setOnClickListener {
            discoverServer()
        }

        findViewById<Button>(R.id.saveButton).setOnClickListener {
            val ip = ipBox.text.toString().trim()
            if (ip.isBlank()) {
                statusText.text = "Ana kasa IP adresini girin. Örnek: 192.168.1.50"
                return@setOnClickListener
            }

            // Setting configured is what makes IncomingCallReceiver start forwarding calls. The
            // port is stored here, but BridgeSender uses its own constant.
            prefs.edit()
                .putString("ip", ip)
                .putString("port", "5055")
                .putBoolean("configured", true)
                .apply()

            requestPhonePermissions()
            statusText.text = "HAZIR • SOLDEVIA $ip:5055\nUygulamayı kapatabilirsiniz. Gelen aramalar otomatik gönderilir."
        }

        findViewById<Button>(R.id.testButton).setOnClickListener {
            val ip = ipBox.text.toString().trim()
            if (ip.isBlank()) {
                statusText.text = "Önce Ana Kasa IP adresini girin."
                return@setOnClickListener
            }
            // Saves the IP without the configured flag, because BridgeSender reads the IP from
            // preferences instead of taking it as an argument. A test alone does not turn on call
            // forwarding.
            prefs.edit().putString("ip", ip).putString("port", "5055").apply()
            BridgeSender.send(this, "05321234567") { ok, msg ->
                runOnUiThread {
                    statusText.text = if (ok) {
                        "TEST BAŞARILI • Ana kasa bağlantısı hazır ($msg)"
                    } else {
                        "TEST BAŞARISIZ • $msg\nTelefon ve ana kasa aynı Wi-Fi ağında mı kontrol edin."
                    }
                }
            }
        }

        requestPhonePermissions()

        // Discovery is skipped only when the flag is set and the IP is non-blank. Otherwise a scan
        // starts at once.
        if (prefs.getBoolean("configured", false) && !prefs.getString("ip", "").isNullOrBlank()) {
            statusText.text = "AKTİF • Gelen aramalar otomatik olarak SOLDEVIA ana kasaya gönderilir."
        } else {
            discoverServer()
        }
    }

    private fun discoverServer() {
        statusText.text = "ANA KASA ARANIYOR...\nAynı Wi-Fi ağındaki SOLDEVIA kasalar kontrol ediliyor."
        // Disabled during a scan so a second scan can't start; it is re-enabled on either result.
        findViewById<Button>(R.id.discoverButton).isEnabled = false

        ServerDiscovery.find(this) { ip, message ->
            runOnUiThread {
                findViewById<Button>(R.id.discoverButton).isEnabled = true
                if (!ip.isNullOrBlank()) {
                    // ServerDiscovery has already saved this IP with configured set, so only the
                    // box needs updating.
                    ipBox.setText(ip)
                    statusText.text = "BULUNDU • $message\nCaller ID otomatik aktif edildi."
                    requestPhonePermissions()
                } else {
                    statusText.text = "BULUNAMADI • $message\nİsterseniz Ana Kasa IP adresini elle girebilirsiniz."
                }
            }
        }
    }

    private fun requestPhonePermissions() {
        val needed = arrayOf(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG
        )

        if (needed.any { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }) {
            ActivityCompat.requestPermissions(this, needed, 1001)
        }
    }
}
