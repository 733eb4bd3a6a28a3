// Stand-in for the ELM327/STN OBD-II Bluetooth dongle, a device these machines lack. It is paired on
// Robolectric's Bluetooth adapter and speaks the dongle's serial protocol over Robolectric's shared
// RFCOMM socket: commands end with '\r', ATZ answers an ELM327 line, other AT/ST commands answer OK,
// every answer ends with the '>' prompt. STMA sends the given frames file's lines as they are; a
// BUFFER FULL line ends monitor mode, a break (a lone '\r') ends it with STOPPED.
package com.example.obdlinkcansniffer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class Dongle(private val frames: List<String>) {

    val device: BluetoothDevice = ShadowBluetoothDevice.newInstance("00:04:3E:5A:21:7C")

    /** The commands received, in order; a break is "". */
    val received: MutableList<String> = CopyOnWriteArrayList()

    @Volatile private var running = true
    @Volatile private var unplugged = false
    private var next = 0
    private val worker: Thread

    init {
        shadowOf(device).setName("OBDII")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(device))
        worker = thread(name = "dongle", isDaemon = true) { while (running) serve(socket()) }
    }

    /** The socket the app's next Connect gets. */
    fun socket(): BluetoothSocket =
        device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))

    /** Ends the link from the dongle's side, as when it is unplugged. */
    fun unplug() { unplugged = true }

    /** Switches the stand-in off at the end of a run. */
    fun stop() {
        running = false
        worker.join(2000)
    }

    private fun serve(socket: BluetoothSocket) {
        while (running && !socket.isConnected) Thread.sleep(5)
        val sink = shadowOf(socket).outputStreamSink
        val feeder = shadowOf(socket).inputStreamFeeder
        val command = StringBuilder()
        var monitoring = false
        unplugged = false
        try {
            while (running && socket.isConnected && !unplugged) {
                val n = sink.available()
                if (n > 0) {
                    val bytes = ByteArray(n)
                    val got = sink.read(bytes)
                    for (c in String(bytes, 0, got, Charsets.US_ASCII)) {
                        if (c != '\r') { command.append(c); continue }
                        val cmd = command.toString().trim()
                        command.setLength(0)
                        received.add(cmd)
                        val answer = when {
                            monitoring -> "STOPPED"
                            cmd.isEmpty() -> ""
                            cmd == "ATZ" -> "ELM327 v1.4b"
                            cmd == "STMA" -> null
                            else -> "OK"
                        }
                        monitoring = answer == null
                        if (answer != null) send(feeder, "$answer\r\r>")
                    }
                } else if (monitoring && next < frames.size) {
                    val line = frames[next++]
                    send(feeder, "$line\r")
                    if (line == "BUFFER FULL") monitoring = false
                } else {
                    Thread.sleep(5)
                }
            }
        } catch (_: java.io.IOException) {
            // The app's reader is gone: the link is over.
        }
        // As a phone's Bluetooth stack does: the app's blocked read sees the end of the stream,
        // and the next Connect gets a new socket.
        feeder.close()
        ShadowBluetoothDevice.reset()
    }

    /** flush() wakes the app's blocked read at once; without it the read waits up to a second. */
    private fun send(feeder: java.io.OutputStream, text: String) {
        feeder.write(text.toByteArray(Charsets.US_ASCII))
        feeder.flush()
    }
}
