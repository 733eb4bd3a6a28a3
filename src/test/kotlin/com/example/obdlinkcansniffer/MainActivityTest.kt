/*
 * Robolectric tests drive MainActivity through its buttons against a Dongle, which pairs a device
 * on the default adapter and answers the app's serial commands over a shadow RFCOMM socket. They
 * check the spinner, the tvLog text, which views are enabled, the commands the dongle received and
 * the can_log_ file. Before each test the Bluetooth permissions are granted. A test builds its
 * Dongle before launch so that the activity lists it at start. The app works on its own threads
 * and posts to the paused main looper, so waitUntil alternates short sleeps with idling that
 * looper.
 */
package com.example.obdlinkcansniffer

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val btPermissions = arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    private val initCommands =
        listOf("ATZ", "ATE0", "ATL0", "ATS0", "ATH1", "ATAL", "ATSP6", "ATCAF0", "ATCFC0", "STFCP", "STFAC")
    private val ready = "✅ Initialisation done. Ready to monitor."

    /**
     * Held in a field so that tearDown stops the dongle's worker even when an assertion fails.
     */
    private var dongle: Dongle? = null
    private var controller: ActivityController<MainActivity>? = null
    /**
     * Throws if launch has not run yet.
     */
    private val activity get() = controller!!.get()

    @Before
    fun grantBluetooth() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*btPermissions)
    }

    @After
    fun tearDown() {
        // The activity is destroyed first, then Dongle.stop ends the serve loop and waits up to 2
        // s for its thread.
        controller?.destroy()
        dongle?.stop()
    }

    private fun launch() {
        // setup() takes the activity through create, start and resume, so the paired list and
        // permission request happen here.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun spinnerItems(): List<String> {
        // A spinner with no adapter, as when the list was never filled, reads as empty.
        val adapter = activity.findViewById<Spinner>(R.id.spinnerDevices).adapter ?: return emptyList()
        return (0 until adapter.count).map { adapter.getItem(it).toString() }
    }

    private fun enabled(id: Int) = activity.findViewById<View>(id).isEnabled

    private val views = mapOf(
        "spinner" to R.id.spinnerDevices, "connect" to R.id.btnConnect, "disconnect" to R.id.btnDisconnect,
        "start" to R.id.btnStartMonitor, "stop" to R.id.btnStopMonitor, "share" to R.id.btnShareLog
    )

    /**
     * Gives the keys of enabled views; tests compare them as sets, so map order does not matter.
     */
    private fun enabledViews() = views.filterValues { enabled(it) }.keys

    private fun tvLog() = activity.findViewById<TextView>(R.id.tvLog).text.toString()

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    /** Runs the paused main looper while the app's threads work, until [done] holds. */
    private fun waitUntil(done: () -> Boolean) {
        // The deadline is ten seconds; on timeout the failure message carries tvLog.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; tvLog: ${tvLog()}" }
            Thread.sleep(20)
            // Idling runs the posts that the app's threads have queued, so UI updates become
            // visible.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun connect() {
        click(R.id.btnConnect)
        // Both conditions must hold: the ready text alone does not prove that Start is enabled.
        waitUntil { tvLog() == ready && enabled(R.id.btnStartMonitor) }
    }

    private fun launchAndConnect(frames: List<String> = emptyList()): Dongle {
        val d = Dongle(frames).also { dongle = it }
        launch()
        connect()
        return d
    }

    private fun logFile(): File? =
        activity.getExternalFilesDir(null)!!.listFiles { f -> f.name.startsWith("can_log_") }!!.singleOrNull()

    private fun logLines(): List<String> = logFile()?.readLines() ?: emptyList()

    /** Start, then wait until the log file holds the frame [last]. */
    private fun monitorUntilLogged(last: String) {
        click(R.id.btnStartMonitor)
        waitUntil { last in logLines() }
    }

    private fun stop() {
        click(R.id.btnStopMonitor)
        waitUntil { enabled(R.id.btnStartMonitor) }
    }

    /** What the dongle received after the STMA that the user's Start sent. */
    private fun receivedAfterFirstStma(d: Dongle) = d.received.drop(d.received.indexOf("STMA") + 1)

    @Test
    fun listsPairedDevices() {
        // A second bonded device shows that the list holds every bonded device, not only the
        // dongle.
        val other = ShadowBluetoothDevice.newInstance("11:22:33:44:55:66")
        shadowOf(other).setName("Car radio")
        val d = Dongle(emptyList()).also { dongle = it }
        // Replaces the bonded set that the Dongle's init set to its device alone.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(d.device, other))

        launch()

        assertEquals(
            setOf("OBDII\n00:04:3E:5A:21:7C", "Car radio\n11:22:33:44:55:66"),
            spinnerItems().toSet()
        )
        assertEquals(setOf("spinner", "connect"), enabledViews())
    }

    @Test
    fun nothingPairedListsNothingAndLeavesNothingToConnectOrShare() {
        launch()
        assertEquals(emptyList<String>(), spinnerItems())
        assertEquals("Ready.", tvLog())

        click(R.id.btnConnect)
        assertEquals("❌ No device selected.", tvLog())
        click(R.id.btnShareLog)
        assertEquals("⚠️ No log file available to share.", tvLog())
    }

    @Test
    fun permissionsAreRequestedAndTheAnswerDecidesTheList() {
        // Both launches find the permissions denied; the loop then answers once with denied and
        // once with granted, on a fresh activity each time.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(*btPermissions)
        dongle = Dongle(emptyList())
        for (answer in listOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)) {
            controller?.destroy()
            launch()
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(btPermissions.toList(), request.requestedPermissions.toList())
            // The test answers the recorded request itself, with one result per permission.
            activity.onRequestPermissionsResult(request.requestCode, btPermissions, intArrayOf(answer, answer))
            shadowOf(Looper.getMainLooper()).idle()

            if (answer == PackageManager.PERMISSION_DENIED) {
                assertTrue(tvLog(), tvLog().startsWith("❌ Bluetooth permissions denied: "))
                assertEquals(emptyList<String>(), spinnerItems())
            } else {
                assertEquals("✅ 1 connected devices found.", tvLog())
                assertEquals(listOf("OBDII\n00:04:3E:5A:21:7C"), spinnerItems())
            }
        }
    }

    @Test
    fun connectInitialisesTheDongle() {
        val d = launchAndConnect()

        assertEquals(initCommands, d.received)
        assertEquals(setOf("disconnect", "start"), enabledViews())
    }

    @Test
    fun aFailedConnectReportsTheErrorAndLeavesConnectEnabled() {
        dongle = Dongle(emptyList())
        // This is the socket the app's next Connect gets, so the exception set on it reaches the
        // app.
        val socket = dongle!!.socket()
        shadowOf(socket).setConnectException(IOException("read failed, socket might closed"))
        socket.close()
        launch()

        click(R.id.btnConnect)
        waitUntil { tvLog() == "🔌 Disconnected." }

        // The error goes to the OBD log tag, while tvLog ends at the disconnect text.
        assertTrue(ShadowLog.getLogsForTag("OBD").any { it.msg == "❌ Connect error: read failed, socket might closed" })
        assertEquals(setOf("spinner", "connect"), enabledViews())
    }

    @Test
    fun monitorLogsFrameLinesByTheLineRules() {
        // The first frame comes after the '>' prompt of the last init answer: ">0C98412345600000000".
        launchAndConnect(
            listOf("0C98412345600000000", "1200A1B2<DATA ERROR", "<DATA ERROR", "OK", "ELM327 v1.4b", "  ",
                "7DF0201000000000000")
        )
        // Traced: "1200A1B2<DATA ERROR" keeps "1200A1B2", while "<DATA ERROR", "OK", the ELM327
        // banner and the blank line are all left out, giving three logged lines.
        monitorUntilLogged("7DF0201000000000000")

        // The name is can_log_ followed by eight digits, an underscore, six digits and .txt.
        assertTrue(logFile()!!.name.matches(Regex("can_log_\\d{8}_\\d{6}\\.txt")))
        assertEquals(listOf("0C98412345600000000", "1200A1B2", "7DF0201000000000000"), logLines())
        assertTrue(tvLog(), tvLog().startsWith("File: ${logFile()!!.name}\nFrames logged: "))
        assertTrue(tvLog(), tvLog().contains("Overflows (BUFFER FULL): 0"))
        assertTrue(enabled(R.id.btnStopMonitor))
    }

    @Test
    fun bufferFullRestartsTheMonitorOnce() {
        // BUFFER FULL ends the dongle's monitor mode. The app then restarts, the dongle sends
        // "STOPPED" as an ordinary frame line and then the last frame, and both marker lines are
        // logged.
        val d = launchAndConnect(listOf("0C98412345600000000", "BUFFER FULL", "STOPPED", "12370990E852285638F"))
        monitorUntilLogged("12370990E852285638F")
        waitUntil { tvLog().contains("Overflows (BUFFER FULL): 1") }
        // The pause lets any further restart show up in received before the check.
        Thread.sleep(400)

        assertEquals(listOf("0C98412345600000000", "BUFFER FULL", "STOPPED", "12370990E852285638F"), logLines())
        // The restart is a break, then STFCP and STMA, and happens once.
        assertEquals(listOf("", "STFCP", "STMA"), receivedAfterFirstStma(d))
    }

    @Test
    fun stoppedWithoutOverflowDoesNotRestart() {
        // A STOPPED line with no preceding BUFFER FULL leaves the monitor running; nothing is sent
        // after STMA.
        val d = launchAndConnect(listOf("0C98412345600000000", "STOPPED", "12370990E852285638F"))
        monitorUntilLogged("12370990E852285638F")
        Thread.sleep(400)

        assertEquals(listOf("0C98412345600000000", "STOPPED", "12370990E852285638F"), logLines())
        assertEquals(emptyList<String>(), receivedAfterFirstStma(d))
    }

    @Test
    fun stopBreaksTheMonitorAndClosesTheFile() {
        val d = launchAndConnect(listOf("0C98412345600000000", "12370990E852285638F"))
        monitorUntilLogged("12370990E852285638F")
        stop()

        // Stop sends a break, which the dongle in monitor mode answers with STOPPED; the app then
        // sends ATE0, ATL0 and ATS0.
        assertEquals(listOf("", "ATE0", "ATL0", "ATS0"), receivedAfterFirstStma(d))
        // The dongle's STOPPED answer is logged as the third line, hence the count of 3 below.
        assertEquals(listOf("0C98412345600000000", "12370990E852285638F", "STOPPED"), logLines())
        assertTrue(tvLog(), tvLog().contains("Frames logged: 3\n"))
        // Share becomes usable once a log file is closed.
        assertEquals(setOf("disconnect", "start", "share"), enabledViews())
    }

    @Test
    fun shareSendsTheLastLogThroughTheFileProvider() {
        launchAndConnect(listOf("0C98412345600000000"))
        monitorUntilLogged("0C98412345600000000")
        stop()
        click(R.id.btnShareLog)

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The send intent is wrapped in a chooser.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.example.obdlinkcansniffer.fileprovider", uri.authority)
        // Reading through the content resolver proves that the provider serves the same bytes as
        // the file.
        val shared = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.US_ASCII) }
        assertEquals(logFile()!!.readText(), shared)
    }

    @Test
    fun disconnectEndsTheLinkAndConnectWorksAgain() {
        val d = launchAndConnect()
        click(R.id.btnDisconnect)
        // This text is set at once by the click; the reader's own message follows later.
        assertEquals("🔌 Disconnected.", tvLog())
        // The link's end also ends the reader, which says so.
        waitUntil { tvLog() == "📥 Disconnected." && enabled(R.id.btnConnect) }

        assertEquals(setOf("spinner", "connect"), enabledViews())

        connect()
        // Each Connect sends the full init sequence, so the list holds it twice.
        assertEquals(initCommands + initCommands, d.received)
    }

    @Test
    fun afterTheDongleEndsTheLinkANewConnectLogsFramesAgain() {
        val d = launchAndConnect(listOf("0C98412345600000000", "12370990E852285638F"))
        // The dongle's serve loop ends, closes the app's input stream and resets the shadow
        // device, so the next Connect gets a new socket.
        d.unplug()
        waitUntil { tvLog() == "📥 Disconnected." && enabled(R.id.btnConnect) }

        connect()
        monitorUntilLogged("12370990E852285638F")
        // No frame was sent before the unplug, so the new link serves the list from its start into
        // one file.
        assertEquals(listOf("0C98412345600000000", "12370990E852285638F"), logLines())
    }
}
