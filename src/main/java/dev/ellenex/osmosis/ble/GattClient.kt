/*
 * Drives one BLE connection through Android's callback-based GATT API, which allows only one
 * outstanding operation at a time, so each step starts the next from its completion callback. The
 * connected state asks for the MTU, and that answer (or its refusal) starts discovery. Discovery
 * fills a queue that enableNext drains one descriptor write per onDescriptorWrite. Commands arrive
 * from callers' threads while callbacks run on Android's GATT thread, which is why ready is
 * volatile and writes are serialized. Each notification is handed on raw, and also parsed when it
 * holds exactly one valid frame.
 */
package dev.ellenex.osmosis.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import dev.ellenex.osmosis.duml.DjiMessage
import java.util.UUID

/**
 * The BLE link to the camera: connect → large MTU → discover the camera's service → notifications on, one
 * descriptor write at a time → [Listener.onReady]. Commands go to the write characteristic.
 */
@SuppressLint("MissingPermission")
@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION") // the pre-33 forms of the GATT calls work on every API level
class GattClient(
    private val context: Context,
    private val listener: Listener,
    private val includeExtras: Boolean = false,
) {
    interface Listener {
        fun onLog(s: String)

        fun onReady(gatt: GattClient)

        fun onNotification(
            sourceChar: UUID,
            raw: ByteArray,
            parsed: DjiMessage?,
        )

        fun onDisconnected()
    }

    /**
     * Set by connect and cleared only by close.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Filled in onServicesDiscovered; writeCommand sends nothing until it is non-null and ready is
     * true.
     */
    private var writeChar: BluetoothGattCharacteristic? = null
    /**
     * Characteristics whose notifications still need turning on, taken one per completed
     * descriptor write.
     */
    private val toEnable = ArrayDeque<BluetoothGattCharacteristic>()

    /**
     * Written on the GATT callback thread and in disconnect and close, and read by writeCommand on
     * callers' threads.
     */
    @Volatile
    private var ready = false

    fun connect(device: BluetoothDevice) {
        listener.onLog("BLE: connecting to ${device.address}")
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
    }

    /** Writes one frame; false when the link isn't ready or Android didn't take the write. */
    @Synchronized
    fun writeCommand(frame: ByteArray): Boolean {
        val g = gatt
        val c = writeChar
        if (!ready || g == null || c == null) return false
        // Setting value and then writing are two steps on one shared characteristic object, hence
        // @Synchronized: interleaved callers could otherwise send each other's frames. No-response
        // writes don't wait for the camera to acknowledge.
        c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        c.value = frame
        return g.writeCharacteristic(c)
    }

    fun disconnect() {
        // The end of the link is reported later through onConnectionStateChange, which calls
        // listener.onDisconnected; the BluetoothGatt object stays until close.
        ready = false
        gatt?.disconnect()
    }

    fun close() {
        ready = false
        // After close, Android delivers no more callbacks for this connection, so onDisconnected
        // won't follow a close on its own.
        gatt?.close()
        gatt = null
    }

    /** Turns on the next queued notification; after the last, the link is ready. */
    private fun enableNext(g: BluetoothGatt) {
        val c = toEnable.removeFirstOrNull()
        if (c == null) {
            // ready is set before onReady, so commands written from inside onReady already go
            // through.
            ready = true
            listener.onLog("BLE: ready")
            return listener.onReady(this)
        }
        // setCharacteristicNotification only makes Android pass the notifications on; the camera
        // sends them only after the 0x2902 descriptor is written. A characteristic without that
        // descriptor, or a write Android refuses, moves straight on to the next one by recursion,
        // because no onDescriptorWrite will come for it.
        g.setCharacteristicNotification(c, true)
        val d = c.getDescriptor(CCCD) ?: return enableNext(g)
        d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        if (!g.writeDescriptor(d)) enableNext(g)
    }

    private val callback =
        object : BluetoothGattCallback() {
            override fun onConnectionStateChange(
                g: BluetoothGatt,
                status: Int,
                newState: Int,
            ) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    listener.onLog("BLE: connected")
                    // A refused MTU request brings no onMtuChanged, so discovery starts here at
                    // once. Otherwise discovery waits for that callback, so the two requests never
                    // overlap.
                    if (!g.requestMtu(MTU)) g.discoverServices()
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Cleared first so that writeCommand refuses at once, before the listener
                    // hears of the drop.
                    ready = false
                    listener.onLog("BLE: disconnected (status $status)")
                    listener.onDisconnected()
                }
            }

            override fun onMtuChanged(
                g: BluetoothGatt,
                mtu: Int,
                status: Int,
            ) {
                listener.onLog("BLE: MTU $mtu")
                // Discovery follows whatever MTU the camera granted; the status isn't checked.
                g.discoverServices()
            }

            override fun onServicesDiscovered(
                g: BluetoothGatt,
                status: Int,
            ) {
                val service = g.getService(SERVICE)
                val notify = service?.getCharacteristic(NOTIFY_CHAR)
                writeChar = service?.getCharacteristic(WRITE_CHAR)
                // A missing service or characteristic ends the link. listener.onDisconnected then
                // arrives through the state callback, not from here.
                if (notify == null || writeChar == null) {
                    listener.onLog("BLE: the camera's service isn't there")
                    return disconnect()
                }
                // Cleared so that a second discovery can't leave characteristics queued from the
                // first.
                toEnable.clear()
                toEnable.add(notify)
                if (includeExtras) {
                    toEnable.addAll(
                        service.characteristics.filter {
                            // Reference inequality keeps the main notify characteristic, already
                            // queued first, from being queued twice.
                            it !== notify && it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
                        },
                    )
                }
                enableNext(g)
            }

            override fun onDescriptorWrite(
                g: BluetoothGatt,
                d: BluetoothGattDescriptor,
                status: Int,
            ) = enableNext(g)

            override fun onCharacteristicChanged(
                g: BluetoothGatt,
                c: BluetoothGattCharacteristic,
                value: ByteArray,
            ) = listener.onNotification(c.uuid, value, runCatching { DjiMessage.fromBytes(value) }.getOrNull())

            // Before API 33.
            override fun onCharacteristicChanged(
                g: BluetoothGatt,
                c: BluetoothGattCharacteristic,
            ) = onCharacteristicChanged(g, c, c.value)
        }

    companion object {
        /**
         * All four are 16-bit UUIDs on the Bluetooth base UUID. 0x2902 is the standard descriptor
         * a client writes to turn notifications on.
         */
        val SERVICE: UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
        val WRITE_CHAR: UUID = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb")
        val NOTIFY_CHAR: UUID = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        /**
         * 517 is the largest ATT MTU that Android's requestMtu accepts; the camera may grant less,
         * as onMtuChanged reports.
         */
        private const val MTU = 517
    }
}
