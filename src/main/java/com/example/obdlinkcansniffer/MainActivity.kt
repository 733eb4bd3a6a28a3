/*
 * Connects over Bluetooth RFCOMM to a paired serial dongle, configures it with text commands, then
 * puts it in a monitor mode and writes every received line to a timestamped text file that can be
 * shared. Button handlers hand the slow work to short-lived background threads. One long-lived
 * reader thread splits incoming bytes into lines and passes them to the line handler, which
 * filters noise, counts overflows and queues lines for a separate writer thread. Atomic flags hold
 * the shared state: isConnected and isMonitoring gate each step, and userStopRequested and
 * restartInProgress decide whether a BUFFER FULL or STOPPED line restarts monitoring
 * automatically. Logging is started before isMonitoring is set, because lines are only queued
 * while isLogging is true.
 */
package com.example.obdlinkcansniffer

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlin.math.max

class MainActivity : AppCompatActivity() {

    private val TAG = "OBD"

    /**
     * Null when the device has no Bluetooth adapter; resolved on first use.
     */
    private val btAdapter: BluetoothAdapter? by lazy { BluetoothAdapter.getDefaultAdapter() }

    /**
     * The socket and both streams are written by the connect thread and read by the reader thread
     * and the write helpers; disconnect() closes and nulls all three.
     */
    private var socket: BluetoothSocket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null

    /**
     * Set only after connect() succeeds; the reader loop, monitor start/stop and auto-restart all
     * check it.
     */
    private val isConnected = AtomicBoolean(false)
    private val isMonitoring = AtomicBoolean(false)
    /**
     * Allows at most one reader thread; the reader clears it on exit so the next connection starts
     * a fresh one.
     */
    private val readerThreadRunning = AtomicBoolean(false)

    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var spinnerDevices: Spinner
    private lateinit var btnConnect: Button
    private lateinit var btnDisconnect: Button
    private lateinit var btnStartMonitor: Button
    private lateinit var btnStopMonitor: Button
    private lateinit var btnShareLog: Button
    private lateinit var tvLog: TextView

    /**
     * toString is what the spinner shows: name and address on two lines.
     */
    private data class DeviceItem(val name: String, val address: String) {
        override fun toString(): String = "$name\n$address"
    }

    private val bondedItems = mutableListOf<DeviceItem>()

    /**
     * Service UUID handed to createRfcommSocketToServiceRecord when opening the socket.
     */
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    // ===================== FAST FILE LOGGING =====================
    private val isLogging = AtomicBoolean(false)
    /**
     * Reassigned and closed only under logLock; null whenever no file is open.
     */
    private var logOut: BufferedOutputStream? = null
    private var currentLogFile: File? = null
    private val logLock = Any()

    /**
     * Bounded hand-off from the reader thread to the writer thread; once 20000 lines are pending,
     * new lines are dropped and counted instead of blocking the reader.
     */
    private val logQueue = ArrayBlockingQueue<ByteArray>(20000)
    private val logThreadRunning = AtomicBoolean(false)
    private var logWriterThread: Thread? = null

    /**
     * linesLogged counts lines accepted into the queue, not lines already written to disk.
     */
    private val linesLogged = AtomicLong(0)
    private val linesDroppedQueueFull = AtomicLong(0)

    // ===================== CONTROL FLOW / AUTO-RESTART =====================
    // true si l’utilisateur a demandé Stop (ou si on est en cours de stop volontaire)
    private val userStopRequested = AtomicBoolean(false)

    // empêche double restart
    private val restartInProgress = AtomicBoolean(false)

    // "BUFFER FULL" vu -> il faut relancer si ça s’arrête
    private val overflowPending = AtomicBoolean(false)

    /**
     * Reset at each monitor start; lastOverflowMs holds the wall-clock time of the latest BUFFER
     * FULL.
     */
    private val overflowCount = AtomicLong(0)
    private val autoRestartCount = AtomicLong(0)
    private val lastOverflowMs = AtomicLong(0)

    // ===================== UI STATS =====================
    private val uiUpdateEveryMs = 250L
    /**
     * Touched by whichever thread calls maybeUpdateUiCounters; lastUiRateBaseMs marks the start of
     * the current rate window.
     */
    private var lastUiUpdateMs = 0L
    private var lastLinesAtUi = 0L
    private var lastUiRateBaseMs = 0L

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. The device list is reloaded only when every requested permission was
     * granted.
     */
    private val requestBtPermsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { perms ->
            val denied = perms.filterValues { !it }.keys
            if (denied.isNotEmpty()) {
                setStatus("❌ Bluetooth permissions denied: $denied")
            } else {
                setStatus("✅ Bluetooth permissions OK")
                refreshBondedDevices()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        spinnerDevices = findViewById(R.id.spinnerDevices)
        btnConnect = findViewById(R.id.btnConnect)
        btnDisconnect = findViewById(R.id.btnDisconnect)
        btnStartMonitor = findViewById(R.id.btnStartMonitor)
        btnStopMonitor = findViewById(R.id.btnStopMonitor)
        btnShareLog = findViewById(R.id.btnShareLog)
        tvLog = findViewById(R.id.tvLog)

        btnConnect.setOnClickListener { connectSelected() }
        btnDisconnect.setOnClickListener { disconnect() }
        btnStartMonitor.setOnClickListener { startMonitor() }
        btnStopMonitor.setOnClickListener { stopMonitor() }
        btnShareLog.setOnClickListener { shareLastLog() }

        ensureBtPermissionsAndLoad()
        // All flags start false and no log file exists yet, so only Connect is enabled at first.
        updateButtons()
        setStatus("Ready.")
    }

    // ================= PERMISSIONS =================
    private fun ensureBtPermissionsAndLoad() {
        if (btAdapter == null) {
            setStatus("❌ No Bluetooth adapter available on this device.")
            return
        }

        val needed = mutableListOf<String>()
        // On API 31 and later the two Bluetooth runtime permissions are checked; on older versions
        // nothing is requested and the list loads at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.BLUETOOTH_CONNECT)
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN)
                != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.BLUETOOTH_SCAN)
        }

        if (needed.isNotEmpty()) requestBtPermsLauncher.launch(needed.toTypedArray())
        else refreshBondedDevices()
    }

    @SuppressLint("MissingPermission")
    private fun refreshBondedDevices() {
        bondedItems.clear()

        // A SecurityException and a null set both end as an empty set, so the spinner is still
        // rebuilt, just empty.
        val bonded = try { btAdapter?.bondedDevices } catch (e: SecurityException) {
            setStatus("❌ No permission to read device: ${e.message}")
            emptySet()
        } ?: emptySet()

        for (d in bonded) {
            bondedItems.add(DeviceItem(d.name ?: "(no name)", d.address))
        }

        if (bondedItems.isEmpty()) setStatus("⚠️ No connected Bluetooth devices found.")
        else setStatus("✅ ${bondedItems.size} connected devices found.")

        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            bondedItems
        )
        spinnerDevices.adapter = adapter
    }

    // ================= CONNECT / DISCONNECT =================
    private fun connectSelected() {
        if (isConnected.get()) {
            setStatus("ℹ️ Already connected.")
            return
        }
        // selectedItem is null when the list is empty, so the as? cast covers both an empty list
        // and no selection.
        val item = spinnerDevices.selectedItem as? DeviceItem ?: run {
            setStatus("❌ No device selected.")
            return
        }
        connectTo(item.address, item.name)
    }

    @SuppressLint("MissingPermission")
    private fun connectTo(address: String, name: String) {
        // Runs off the UI thread because connect() blocks; status and buttons are posted back
        // through setStatus and runOnUiThread.
        thread(name = "bt-connect") {
            try {
                setStatus("🔌 Connecting to $name $address ...")
                // Discovery is cancelled first since an active scan slows RFCOMM connections.
                btAdapter?.cancelDiscovery()

                val dev = btAdapter?.getRemoteDevice(address) ?: error("Remote device null")
                val s = dev.createRfcommSocketToServiceRecord(SPP_UUID)
                // Stored before connect(), so disconnect() can close it while connect() is still
                // blocking.
                socket = s
                s.connect()

                input = s.inputStream
                output = s.outputStream

                isConnected.set(true)
                setStatus("✅ Connected.")

                // The reader starts before the setup commands so their replies are drained;
                // handleIncomingLineRaw drops them because isMonitoring is still false.
                startReaderIfNeeded()
                initDongle_NoFilters_NoIsoTp()

                runOnUiThread { updateButtons() }
            } catch (se: SecurityException) {
                setStatus("❌ SecurityException (permissions): ${se.message}")
                runOnUiThread { updateButtons() }
            } catch (e: Exception) {
                Log.e(TAG, "connect error", e)
                setStatus("❌ Connect error: ${e.message}")
                disconnect()
            }
        }
    }

    /**
     * Callable from any thread. Flags are cleared first so the reader loop and restart threads
     * stop at their next check, then logging is stopped, which waits for the writer thread, and
     * only then are the streams and socket closed, which also ends a read() blocked in the reader.
     */
    private fun disconnect() {
        try {
            // Disconnect volontaire
            userStopRequested.set(true)

            isMonitoring.set(false)
            isConnected.set(false)
            readerThreadRunning.set(false)

            stopLoggingFast()

            input?.close()
            output?.close()
            socket?.close()
            input = null; output = null; socket = null
            setStatus("🔌 Disconnected.")
        } catch (e: Exception) {
            setStatus("❌ Disconnect error: ${e.message}")
        } finally {
            runOnUiThread { updateButtons() }
        }
    }

    /**
     * Touches views, so it must run on the UI thread; background callers post it through
     * runOnUiThread.
     */
    private fun updateButtons() {
        val c = isConnected.get()
        val m = isMonitoring.get()

        btnConnect.isEnabled = !c
        btnDisconnect.isEnabled = c

        // Tu peux lancer un monitor seulement si connecté et pas déjà en monitoring
        btnStartMonitor.isEnabled = c && !m
        btnStopMonitor.isEnabled = c && m

        spinnerDevices.isEnabled = !c
        // Share stays enabled whenever a log file exists, even after disconnecting.
        btnShareLog.isEnabled = (currentLogFile?.exists() == true)
    }

    // ================= INIT DONGLE (no ISO-TP) =================
    private fun initDongle_NoFilters_NoIsoTp() {
        try {
            // The reset command gets a longer wait than the commands after it.
            sendCmd("ATZ", 800)
            sendCmd("ATE0", 200)
            sendCmd("ATL0", 200)
            sendCmd("ATS0", 200)
            sendCmd("ATH1", 200)
            sendCmd("ATAL", 200)

            sendCmd("ATSP6", 300)   // ISO 15765-4 CAN 11bit 500k
            sendCmd("ATCAF0", 200)
            sendCmd("ATCFC0", 200)

            // Clear STN monitor filters
            sendCmd("STFCP", 200)
            sendCmd("STFAC", 300)

            setStatus("✅ Initialisation done. Ready to monitor.")
        } catch (e: Exception) {
            setStatus("❌ Init error: ${e.message}")
        }
    }

    // ================= MONITOR START/STOP =================
    private fun startMonitor() {
        // Both guards run on the UI thread; the rest continues on the monitor-start thread.
        if (!isConnected.get()) { setStatus("❌ Not connected."); return }
        if (isMonitoring.get()) { setStatus("ℹ️ Monitoring already running."); return }

        thread(name = "monitor-start") {
            try {
                // reset stats
                linesLogged.set(0)
                linesDroppedQueueFull.set(0)
                overflowCount.set(0)
                autoRestartCount.set(0)
                overflowPending.set(false)
                restartInProgress.set(false)
                lastOverflowMs.set(0)
                lastLinesAtUi = 0
                lastUiRateBaseMs = System.currentTimeMillis()
                lastUiUpdateMs = 0

                // IMPORTANT: quand on lance la surveillance, on considère que c'est volontaire
                userStopRequested.set(false)

                // Logging opens before isMonitoring is set, so the first monitored lines already
                // find isLogging true.
                startLoggingFast()

                isMonitoring.set(true)
                runOnUiThread { updateButtons() }

                setStatus("▶️ Monitoring started.")

                // Start STN monitor
                sendCmdNoWait("STMA") // no wait: réponses arrivent en continu

            } catch (e: Exception) {
                // If the file cannot be opened or the write fails, monitoring is rolled back and
                // any open log closed.
                setStatus("❌ Start monitor error: ${e.message}")
                isMonitoring.set(false)
                stopLoggingFast()
                runOnUiThread { updateButtons() }
            }
        }
    }

    private fun stopMonitor() {
        if (!isConnected.get()) return
        if (!isMonitoring.get()) { setStatus("ℹ️ Monitoring already stopped."); return }

        thread(name = "monitor-stop") {
            try {
                // STOP volontaire
                userStopRequested.set(true)
                setStatus("⏹ Stop requested...")

                // Stop “brutal” pour débloquer l’ELM327
                writeRaw("\r")
                sendCmd("ATE0", 100)
                sendCmd("ATL0", 100)
                sendCmd("ATS0", 100)

            } catch (e: Exception) {
                setStatus("❌ Stop monitor error: ${e.message}")
            } finally {
                // Runs whether or not the commands failed; the forced counter update shows the
                // final totals.
                isMonitoring.set(false)
                stopLoggingFast()
                runOnUiThread { updateButtons() }
                maybeUpdateUiCounters(force = true)
            }
        }
    }

    // ================= READER THREAD =================
    private fun startReaderIfNeeded() {
        // getAndSet returns the previous value, so a second call while a reader is alive returns
        // at once.
        if (readerThreadRunning.getAndSet(true)) return

        thread(name = "bt-reader") {
            val sock = socket
            val buf = ByteArray(8192)
            val sb = StringBuilder(16384)

            // The loop ends on a cleared flag, a null input, end of stream (read returns -1) or a
            // read exception.
            while (readerThreadRunning.get() && isConnected.get()) {
                try {
                    val inp = input ?: break
                    val n = inp.read(buf)
                    if (n <= 0) break

                    // Bytes are decoded as US-ASCII; a partial line stays in sb until its
                    // terminator arrives.
                    sb.append(String(buf, 0, n, Charsets.US_ASCII))

                    // Each pass cuts at the first CR or LF. Example: sb "7E8 03 41\r\n>" yields
                    // "7E8 03 41", then an empty piece between CR and LF that is skipped, and ">"
                    // waits in sb for more input.
                    while (true) {
                        val idxR = sb.indexOf("\r")
                        val idxN = sb.indexOf("\n")
                        val idx = when {
                            idxR >= 0 && idxN >= 0 -> minOf(idxR, idxN)
                            idxR >= 0 -> idxR
                            idxN >= 0 -> idxN
                            else -> -1
                        }
                        if (idx < 0) break

                        val line = sb.substring(0, idx)
                        sb.delete(0, idx + 1)
                        if (line.isNotEmpty()) handleIncomingLineRaw(line)
                    }

                } catch (e: Exception) {
                    setStatus("❌ Read error: ${e.message}")
                    break
                }
            }

            userStopRequested.set(true) // <- on évite les auto-restart sur déconnexion
            try { sock?.close() } catch (_: Exception) {} // this reader's socket, not a newer one
            isMonitoring.set(false)
            isConnected.set(false)
            readerThreadRunning.set(false) // so the next Connect starts a new reader
            // Flushes and closes the log file so a connection drop does not lose queued lines.
            stopLoggingFast()
            runOnUiThread { updateButtons() }
            setStatus("📥 Disconnected.")
        }
    }

    // ================= RX PROCESSING + AUTO RESTART =================
    private fun handleIncomingLineRaw(rawLine: String) {
        // Lines outside monitoring, including replies to setup commands, are dropped.
        if (!isMonitoring.get()) return

        var line = rawLine.trim()
        if (line.isEmpty()) return

        // enlever prompt éventuel
        if (line.startsWith(">")) line = line.drop(1).trim()
        if (line.isEmpty()) return

        // filtre <DATA ERROR ...
        val dataErrPos = line.indexOf("<DATA ERROR")
        // Example: "7E8 02 01<DATA ERROR" becomes "7E8 02 01"; a line holding only the marker is
        // discarded.
        if (dataErrPos >= 0) {
            line = line.substring(0, dataErrPos).trim()
            if (line.isEmpty()) return
        }

        // ignorer bruit
        if (line.equals("OK", ignoreCase = true)) return
        if (line.startsWith("ELM327", ignoreCase = true)) return

        when {
            // Overflow: l’ELM a buffer full
            line.equals("BUFFER FULL", ignoreCase = true) -> {
                // BUFFER FULL is logged as a line of its own, marks overflowPending and asks for a
                // restart at once.
                overflowCount.incrementAndGet()
                overflowPending.set(true)
                lastOverflowMs.set(System.currentTimeMillis())
                enqueueLogLineFast(line)
                requestAutoRestart("BUFFER FULL")
                maybeUpdateUiCounters(force = false)
                return
            }

            // Beaucoup de firmwares ELM327 émettent "STOPPED" quand ils arrêtent.
            line.equals("STOPPED", ignoreCase = true) -> {
                // on loggue une fois (optionnel) puis on gère le restart
                enqueueLogLineFast(line)

                // Si l’utilisateur a demandé stop -> on n’auto-restart pas
                if (!userStopRequested.get() && isMonitoring.get()) {
                    // Auto-restart seulement si on a eu un overflow avant
                    if (overflowPending.get()) {
                        requestAutoRestart("STOPPED(after overflow)")
                    }
                }

                maybeUpdateUiCounters(force = false)
                return
            }
        }

        // Autres lignes : on log directement (trame CAN)
        enqueueLogLineFast(line)
        maybeUpdateUiCounters(force = false)
    }

    /**
     * Relance le monitoring STMA sans fermer le fichier :
     * - break (CR)
     * - STFCP
     * - STMA
     */
    private fun requestAutoRestart(reason: String) {
        // Cheap checks before a thread is spawned; they are repeated after the sleep because a
        // stop or disconnect can happen during it.
        if (!isConnected.get()) return
        if (userStopRequested.get()) return // stop volontaire => pas de relance
        if (!isMonitoring.get()) return


        // anti-flood: si on spam restart, on limite
        // (pas obligatoire, mais utile si STOPPED arrive après BUFFER FULL)
        if (restartInProgress.getAndSet(true)) return

        // Petit debounce: attend un peu pour laisser les 2 lignes (BUFFER FULL / STOPPED) arriver
        thread(name = "auto-restart") {
            try {
                // Counted before the post-sleep checks, so a restart abandoned there still counts.
                autoRestartCount.incrementAndGet()

                // Laisse l’ELM souffler (évite spam STFCP immédiat)
                Thread.sleep(200)

                // return@thread still runs the finally block, so restartInProgress is cleared.
                if (!isConnected.get() || userStopRequested.get() || !isMonitoring.get()) return@thread

                // Reset logique
                // 1) Break pour arrêter vite
                try { writeRaw("\r") } catch (_: Exception) {}

                // 2) reset filtres monitor
                try { sendCmd("STFCP", 100) } catch (_: Exception) {}

                // 3) relance STMA sans bloquer
                sendCmdNoWait("STMA")

                // Cleared only once STMA has been written.
                overflowPending.set(false)
            } catch (e: Exception) {
                Log.w(TAG, "auto-restart failed: ${e.message}")
            } finally {
                restartInProgress.set(false)
                maybeUpdateUiCounters(force = true)
            }
        }
    }

    // ================= FILE LOGGING =================
    private fun openLogFile(): File {
        // App-specific external directory, falling back to internal filesDir when external storage
        // is unavailable.
        val dir = getExternalFilesDir(null) ?: filesDir
        // One-second resolution: two starts in the same second reuse the name, and append mode
        // keeps the earlier content.
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        return File(dir, "can_log_$ts.txt")
    }

    private fun startLoggingFast() {
        // The lock plus the isLogging check make a repeated call a no-op. The queue is cleared
        // before isLogging is set so lines left from an earlier session do not land in the new
        // file.
        synchronized(logLock) {
            if (isLogging.get()) return
            val f = openLogFile()
            currentLogFile = f
            logOut = BufferedOutputStream(FileOutputStream(f, true), 256 * 1024)
            logQueue.clear()
            isLogging.set(true)
            startLogWriterThread()
            runOnUiThread { updateButtons() }
        }
    }

    private fun stopLoggingFast() {
        // isLogging clears first so no new lines are queued. Then the writer is told to stop and
        // waited for, so it writes what is still queued, and only then is the stream flushed and
        // closed.
        synchronized(logLock) { isLogging.set(false) }
        logThreadRunning.set(false)
        logWriterThread?.join()
        synchronized(logLock) {
            try { logOut?.flush(); logOut?.close() } catch (_: Exception) {} finally { logOut = null }
        }
        runOnUiThread { updateButtons() }
    }

    private fun startLogWriterThread() {
        // getAndSet makes a second start return while a writer is still running.
        if (logThreadRunning.getAndSet(true)) return

        // The reference is kept so stopLoggingFast can join the thread.
        logWriterThread = thread(name = "log-writer") {
            val batch = ArrayList<ByteArray>(2048)
            var lastFlush = System.currentTimeMillis()

            while (logThreadRunning.get()) {
                try {
                    // Waits at most 200 ms so the running flag is checked several times a second;
                    // once a line arrives, up to 4096 more are taken in one batch.
                    val first = logQueue.poll(200, TimeUnit.MILLISECONDS)
                    if (first != null) {
                        batch.add(first)
                        logQueue.drainTo(batch, 4096)
                    }

                    if (batch.isNotEmpty()) {
                        // The stream reference is read under the lock but written outside it;
                        // stopLoggingFast closes the stream only after joining this thread.
                        val out = synchronized(logLock) { logOut }
                        if (out != null) {
                            for (b in batch) out.write(b)
                        }
                        batch.clear()
                    }

                    val now = System.currentTimeMillis()
                    // Flushes at most once a second; until then data sits in the 256 KB buffer.
                    if (now - lastFlush >= 1000) {
                        synchronized(logLock) { logOut?.flush() }
                        lastFlush = now
                    }

                } catch (e: Exception) {
                    // Any write or flush error ends the loop; the final drain below still runs.
                    logThreadRunning.set(false)
                }
            }

            // Whatever is still queued is written and flushed under the lock before
            // stopLoggingFast closes the stream.
            try {
                synchronized(logLock) {
                    logOut?.let { out -> generateSequence { logQueue.poll() }.forEach(out::write) }
                    logOut?.flush()
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Called on the reader thread; offer never blocks. Each line is written with a trailing
     * newline.
     */
    private fun enqueueLogLineFast(line: String) {
        if (!isLogging.get()) return
        val bytes = (line + "\n").toByteArray(Charsets.US_ASCII)
        if (!logQueue.offer(bytes)) {
            linesDroppedQueueFull.incrementAndGet()
        } else {
            linesLogged.incrementAndGet()
        }
    }

    // ================= UI STATS =================
    private fun maybeUpdateUiCounters(force: Boolean) {
        val now = System.currentTimeMillis()
        if (!force && (now - lastUiUpdateMs) < uiUpdateEveryMs) return
        lastUiUpdateMs = now

        val total = linesLogged.get()
        val dLines = total - lastLinesAtUi
        // rate over the time elapsed since the previous counter update
        val fps = (dLines * 1000.0) / max(1L, now - lastUiRateBaseMs)
        lastLinesAtUi = total
        lastUiRateBaseMs = now

        val overflows = overflowCount.get()

        // Counters are captured before posting; the file name and share-button state are read on
        // the UI thread.
        runOnUiThread {
            val f = currentLogFile
            val sb = StringBuilder()
            sb.append(if (f != null) "File: ${f.name}" else "File: (none)").append("\n")
            sb.append("Frames logged: ").append(total).append("\n")
            sb.append("Rate: ").append("%.0f".format(fps)).append(" frames/s\n")
            sb.append("Overflows (BUFFER FULL): ").append(overflows).append("\n")

            tvLog.text = sb.toString()
            btnShareLog.isEnabled = (currentLogFile?.exists() == true)
        }
    }

    // ================= UI =================
    private fun setStatus(msg: String) {
        runOnUiThread {
            // While monitoring, status messages go only to Logcat so they do not overwrite the
            // counters shown in tvLog.
            if (isMonitoring.get()) {
                Log.d(TAG, msg)
            } else {
                tvLog.text = msg
            }
        }
        Log.d(TAG, msg)
    }

    private fun shareLastLog() {
        // The last file stays shareable after monitoring stops or the dongle disconnects.
        val f = currentLogFile
        if (f == null || !f.exists()) {
            setStatus("⚠️ No log file available to share.")
            return
        }
        try {
            // The authority must match a FileProvider declared for this package, otherwise
            // getUriForFile throws and the error is shown.
            val uri: Uri = FileProvider.getUriForFile(
                this,
                "$packageName.fileprovider",
                f
            )

            val share = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Grants the receiving app read access to this one URI only.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(share, "Share CAN log via"))
        } catch (e: Exception) {
            setStatus("❌ Share error: ${e.message}")
        }
    }

    // ================= OBD WRITE HELPERS =================
    private fun sendCmd(cmd: String, waitMs: Long = 250) {
        Log.d(TAG, ">> $cmd")
        writeRaw(cmd.trim() + "\r")
        // A waitMs of 0 or less skips the sleep.
        if (waitMs > 0) Thread.sleep(waitMs)
    }

    // IMPORTANT: écrit la commande sans sleep
    private fun sendCmdNoWait(cmd: String) {
        Log.d(TAG, ">> $cmd")
        writeRaw(cmd.trim() + "\r")
    }

    private fun writeRaw(s: String) {
        // Throws IllegalStateException when not connected; every caller catches it.
        val o = output ?: error("No output stream")
        o.write(s.toByteArray(Charset.forName("US-ASCII")))
        // Flushed on each write so the command goes out at once.
        o.flush()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closing here ends the reader thread and the log file when the activity goes away.
        disconnect()
    }
}
