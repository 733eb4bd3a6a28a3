// The start: Robolectric is the app's host here. Runs MainActivity with the dongle stand-in paired
// and taps its buttons as a user would, printing what the app shows after each tap:
//   mvn -B -q test -Dtest=RunApp -Dframes=stubs/frames.txt -Dtaps=connect,start,stop,share,disconnect
// Taps: connect, start, stop, share, disconnect (the buttons), unplug (the dongle ends the link).
package com.example.obdlinkcansniffer

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RunApp {

    private val buttons = mapOf(
        "connect" to R.id.btnConnect, "disconnect" to R.id.btnDisconnect,
        "start" to R.id.btnStartMonitor, "stop" to R.id.btnStopMonitor, "share" to R.id.btnShareLog
    )

    @Test
    fun run() {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val dongle = Dongle(File(System.getProperty("frames", "stubs/frames.txt")).readLines())
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val tvLog = activity.findViewById<TextView>(R.id.tvLog)

        for (tap in System.getProperty("taps", "connect,start,stop,share,disconnect").split(',')) {
            if (tap == "unplug") dongle.unplug() else activity.findViewById<TextView>(buttons.getValue(tap)).performClick()
            settle { tvLog.text.toString() }
            val enabled = buttons.filterValues { activity.findViewById<TextView>(it).isEnabled }.keys
            println("== $tap\n${tvLog.text}\nenabled: $enabled\n")
        }

        println("Dongle received: " + dongle.received.joinToString(" ") { it.ifEmpty { "<break>" } })
        activity.getExternalFilesDir(null)?.listFiles()?.filter { it.name.startsWith("can_log_") }?.forEach {
            println("\nLog file ${it.name}:\n${it.readText()}")
        }
        shadowOf(activity).nextStartedActivity?.let { chooser ->
            val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            println("Share: ${chooser.action} of ${share.action} ${share.type} ${share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)}")
        }
        controller.destroy()
        dongle.stop()
    }

    /** Runs the main looper until the app's own threads are done and what it shows stays put. */
    private fun settle(shown: () -> String) {
        val workers = setOf("bt-connect", "monitor-start", "monitor-stop", "auto-restart")
        var last = ""
        var stableSince = System.currentTimeMillis()
        while (System.currentTimeMillis() - stableSince < 600) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            val now = shown()
            if (now != last || Thread.getAllStackTraces().keys.any { it.isAlive && it.name in workers }) {
                last = now
                stableSince = System.currentTimeMillis()
            }
        }
    }
}
