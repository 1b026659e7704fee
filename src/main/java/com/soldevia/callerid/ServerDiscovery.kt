/*
 * Finds the register by probing every host in the /24 subnet of the phone's IPv4 address for a
 * /discover reply on port 5055, then saves the first match as the configured server. The scan and
 * the callback run on a background thread. Probes run on a 32-thread pool and share an
 * AtomicReference that holds the winner.
 */
package com.soldevia.callerid

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

object ServerDiscovery {
    private const val PORT = 5055

    fun find(context: Context, onResult: (String?, String) -> Unit) {
        Thread {
            try {
                val localIp = findLocalIpv4(context.getSharedPreferences("soldevia", Context.MODE_PRIVATE).getString("probe_host", "8.8.8.8"))
                // Requires a dotted address, since the prefix below is cut at the last dot.
                if (localIp.isNullOrBlank() || !localIp.contains(".")) {
                    onResult(null, "Telefonun Wi-Fi IP adresi bulunamadı.")
                    return@Thread
                }

                val prefix = localIp.substringBeforeLast(".")
                val found = AtomicReference<String?>(null)
                val executor = Executors.newFixedThreadPool(32)

                for (i in 1..254) {
                    val host = "$prefix.$i"
                    executor.submit {
                        // Tasks that start after a match skip their probe. If several hosts
                        // answer, compareAndSet keeps the first.
                        if (found.get() != null) return@submit
                        if (checkHost(host)) {
                            found.compareAndSet(null, host)
                        }
                    }
                }

                executor.shutdown()
                // Waits at most nine seconds. shutdownNow then interrupts any probes still
                // running, and whatever found holds by then is the result.
                executor.awaitTermination(9, TimeUnit.SECONDS)
                executor.shutdownNow()

                val ip = found.get()
                if (ip != null) {
                    context.getSharedPreferences("soldevia", Context.MODE_PRIVATE)
                        .edit()
                        .putString("ip", ip)
                        .putString("port", "$PORT")
                        .putBoolean("configured", true)
                        .apply()
                    onResult(ip, "Ana kasa bulundu: $ip:$PORT")
                } else {
                    onResult(null, "Ana kasa bulunamadı. Aynı Wi-Fi ağında olduğunuzu ve SOLDEVIA Caller ID'nin açık olduğunu kontrol edin.")
                }
            } catch (ex: Exception) {
                onResult(null, ex.message ?: "Otomatik arama hatası")
            }
        }.start()
    }

    private fun findLocalIpv4(probeHost: String?): String? {
        return try {
            // Connecting a UDP socket sends no packet but makes the system pick the local address
            // of the route to the probe host. That address is read back as the phone's IP.
            DatagramSocket().use { socket ->
                socket.connect(InetAddress.getByName(probeHost), 53)
                socket.localAddress.hostAddress
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun checkHost(ip: String): Boolean {
        return try {
            val url = URL("http://$ip:$PORT/discover")
            val connection = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 450
                readTimeout = 600
                requestMethod = "GET"
            }
            val code = try {
                connection.responseCode
            } catch (ex: Exception) {
                connection.disconnect()
                throw ex
            }
            // A failed body read counts as empty text. A host is accepted only if it answered 2xx
            // and its body contains the marker, matched ignoring case.
            val text = try {
                BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { reader ->
                    reader.readText()
                }
            } catch (_: Exception) {
                ""
            }
            connection.disconnect()
            code in 200..299 && text.contains("SOLDEVIA_CALLER_ID", true)
        } catch (_: Exception) {
            false
        }
    }
}
