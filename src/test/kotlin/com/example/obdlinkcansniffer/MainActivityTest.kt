package com.example.obdlinkcansniffer

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.widget.Spinner
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private var dongle: Dongle? = null
    private var controller: ActivityController<MainActivity>? = null
    private val activity get() = controller!!.get()

    @Before
    fun grantBluetooth() {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    }

    @After
    fun tearDown() {
        controller?.destroy()
        dongle?.stop()
    }

    private fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    private fun spinnerItems(): List<String> {
        val adapter = activity.findViewById<Spinner>(R.id.spinnerDevices).adapter ?: return emptyList()
        return (0 until adapter.count).map { adapter.getItem(it).toString() }
    }

    private fun enabled(id: Int) = activity.findViewById<android.view.View>(id).isEnabled

    @Test
    fun listsPairedDevices() {
        val other = ShadowBluetoothDevice.newInstance("11:22:33:44:55:66")
        shadowOf(other).setName("Car radio")
        val d = Dongle(emptyList()).also { dongle = it }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(d.device, other))

        launch()

        assertEquals(
            setOf("OBDLink MX+\n00:04:3E:5A:21:7C", "Car radio\n11:22:33:44:55:66"),
            spinnerItems().toSet()
        )
        assertTrue(enabled(R.id.btnConnect))
        assertTrue(enabled(R.id.spinnerDevices))
        assertFalse(enabled(R.id.btnDisconnect))
        assertFalse(enabled(R.id.btnStartMonitor))
        assertFalse(enabled(R.id.btnStopMonitor))
        assertFalse(enabled(R.id.btnShareLog))
    }

    @Test
    fun nothingPairedGivesAnEmptyList() {
        launch()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(emptyList<String>(), spinnerItems())
        assertEquals("Ready.", activity.findViewById<TextView>(R.id.tvLog).text.toString())
    }
}
