/*
 * Collects the stream settings from the form, passes them with the camera's Bluetooth device to an
 * RtmpStreamer, and shows what the streamer reports back. The streamer calls the
 * RtmpStreamer.Listener methods from its own threads, and each callback moves to the UI thread
 * before it touches a view. The status row can be swiped open to reveal Stop only between
 * onStreaming and onDone. Stop runs the streamer's stop inside the row's dismiss and then snaps
 * the row shut.
 */
package dev.ellenex.osmosis

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import dev.ellenex.osmosis.stream.RtmpStreamer
import dev.ellenex.osmosis.ui.SwipeRevealLayout

/** The stream form, Start, the status row (swipe it for Stop), the camera's battery and the log. */
class MainActivity :
    Activity(),
    RtmpStreamer.Listener {
    /**
     * Built in onCreate with this activity as its listener, so nothing may use it before onCreate
     * has run.
     */
    private lateinit var streamer: RtmpStreamer
    private lateinit var row: SwipeRevealLayout
    private lateinit var status: TextView
    private lateinit var battery: TextView
    private lateinit var log: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        streamer = RtmpStreamer(applicationContext, this)
        row = findViewById(R.id.row)
        status = findViewById(R.id.status)
        battery = findViewById(R.id.battery)
        log = findViewById(R.id.log)
        // Swiping stays off until onStreaming, so Stop can't be revealed before there is a stream
        // to stop.
        row.swipeEnabled = false
        findViewById<Button>(R.id.start).setOnClickListener { start() }
        findViewById<Button>(R.id.stop).setOnClickListener {
            row.dismiss {
                streamer.stop()
                row.snap(false)
            }
        }
        // BLUETOOTH_CONNECT became a runtime permission in API 31; on older levels the
        // install-time Bluetooth permissions cover the GATT calls.
        val connect = Manifest.permission.BLUETOOTH_CONNECT
        if (Build.VERSION.SDK_INT >= 31 && checkSelfPermission(connect) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(connect), 1)
        }
    }

    override fun onDestroy() {
        streamer.stop()
        super.onDestroy()
    }

    private fun field(id: Int) = findViewById<EditText>(id).text.toString()

    private fun start() {
        // checkBluetoothAddress accepts only upper-case hex in the XX:XX:XX:XX:XX:XX form, so the
        // text is trimmed and upper-cased first. The log therefore shows the converted text, for
        // example "CAMERA" for "camera". onLog returns Unit, so returning it both logs and leaves
        // start.
        val address = field(R.id.address).trim().uppercase()
        if (!BluetoothAdapter.checkBluetoothAddress(address)) return onLog("Not a Bluetooth address: $address")
        val settings =
            try {
                // A numeric field that is empty or not a number throws NumberFormatException here,
                // and nothing is started. An empty stabilization field is the one allowed
                // exception: it becomes null.
                RtmpStreamer.StreamSettings(
                    ssid = field(R.id.ssid),
                    psk = field(R.id.psk),
                    url = field(R.id.url).trim(),
                    resolutionByte = field(R.id.resolution).toInt(),
                    bitrateKbps = field(R.id.bitrate).toInt(),
                    fpsByte = field(R.id.fps).toInt(),
                    eisByte = field(R.id.eis).takeIf { it.isNotEmpty() }?.toInt(),
                    action5Pro = findViewById<CheckBox>(R.id.action5Pro).isChecked,
                    pin = field(R.id.pin),
                    identifier = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID),
                )
            } catch (e: NumberFormatException) {
                return onLog("Not a number: ${e.message}")
            }
        // getRemoteDevice won't reject this address, because it already passed
        // checkBluetoothAddress above.
        val adapter = getSystemService(BluetoothManager::class.java).adapter
        streamer.start(adapter.getRemoteDevice(address), settings)
    }

    // RtmpStreamer calls these from its worker and BLE threads.
    override fun onLog(s: String) = runOnUiThread { log.append(s + "\n") }

    override fun onStep(step: String) = runOnUiThread { status.text = step }

    override fun onStreaming() = runOnUiThread { row.swipeEnabled = true }

    override fun onDone(reason: String) =
        runOnUiThread {
            status.text = reason
            row.swipeEnabled = false
        }

    override fun onBattery(pct: Int) = runOnUiThread { battery.text = getString(R.string.battery, pct) }
}
