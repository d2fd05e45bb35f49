/*
 * Shadows BluetoothGatt so that a connectGatt to Camera.address finds the camera's service, and
 * each frame written to it is answered from the shared Camera object that the tests read back.
 */
package dev.ellenex.osmosis.stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.os.Handler
import android.os.Looper
import dev.ellenex.osmosis.ble.GattClient
import dev.ellenex.osmosis.duml.DjiMessage
import dev.ellenex.osmosis.duml.OsmoCommands
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothGatt
import java.util.UUID

/**
 * STAND-IN for the camera, a device this machine lacks: a Robolectric shadow of BluetoothGatt, registered in
 * src/test/resources/robolectric.properties, so every run and test has one camera in range at [address]. It comes
 * up only for a connectGatt to that address, offers the camera's service, splits notifications to its MTU and
 * answers each frame it is written from what the frame says and what it keeps (its Wi-Fi network, battery,
 * trusted identifiers, the stream it was configured for).
 */
@Implements(BluetoothGatt::class)
class ShadowCamera : ShadowBluetoothGatt() {
    @RealObject
    private lateinit var real: BluetoothGatt
    private var mtu = 23
    private var seq = 0
    private val write =
        BluetoothGattCharacteristic(
            GattClient.WRITE_CHAR,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
    private val notify = notifiable(GattClient.NOTIFY_CHAR)
    private val status = notifiable(STATUS_CHAR)

    override fun setGattCallback(callback: BluetoothGattCallback) {
        super.setGattCallback(callback)
        val address = camera.address
        if (real.device.address != address) return // nothing answers there
        val service = BluetoothGattService(GattClient.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        listOf(write, notify, status).forEach { service.addCharacteristic(it) }
        addDiscoverableService(service)
        allowCharacteristicNotification(notify)
        allowCharacteristicNotification(status)
        camera.link = this
        Handler(Looper.getMainLooper()).post { notifyConnection(address) }
    }

    @Implementation
    override fun requestMtu(mtu: Int): Boolean {
        // Unlike Android, which calls onMtuChanged later on its binder thread, this calls it
        // inside requestMtu and caps the grant at 64.
        this.mtu = minOf(mtu, MAX_MTU)
        gattCallback.onMtuChanged(real, this.mtu, BluetoothGatt.GATT_SUCCESS)
        return true
    }

    @Implementation
    override fun writeCharacteristic(c: BluetoothGattCharacteristic): Boolean {
        val frame = c.value
        val taken = super.writeCharacteristic(c)
        // The camera's answers are delivered synchronously, inside writeCharacteristic on the
        // writer's thread, whereas Android delivers notifications later on its own binder thread.
        if (taken && c.uuid == GattClient.WRITE_CHAR) receive(DjiMessage.fromBytes(frame))
        return taken
    }

    private fun receive(m: DjiMessage) {
        val p = m.payload
        val cam = camera
        if (m.flags and 0x80 != 0) {
            cam.answers += m // answers to its own requests are kept, not answered
            return
        }
        when (m.cmdSet to m.cmdId) {
            0x00 to 0x4F ->
                if (p[0].toInt() == OsmoCommands.SESSION_WAKE) {
                    request(0x00, 0x81, ByteArray(0))
                } else {
                    send(status, DjiMessage(CAMERA_TO_APP, ++seq, 0x020D00, ByteArray(64).also { it[20] = cam.battery.toByte() }))
                }
            0x07 to 0x45 -> {
                val id = str(p, 0)
                if (id in cam.trusted) return reply(m, 0, 1)
                reply(m, 0, 2)
                cam.trusted += id // approved on the camera
                request(0x07, 0x46, byteArrayOf(1))
            }
            0x02 to 0xE1 -> reply(m, 0)
            0x07 to 0x47 -> {
                val name = str(p, 0)
                cam.joined = name
                reply(m, if (name == cam.ssid && str(p, 1 + name.toByteArray().size) == cam.psk) 0 else 1, 0)
            }
            0x08 to 0x78 -> {
                val url = String(p, 7, u16(p, 5))
                cam.resolution = p[0].toInt() and 0xFF
                cam.bitrateKbps = u16(p, 1)
                cam.fps = p[3].toInt() and 0xFF
                cam.url = url
                reply(m, if (url.startsWith("rtmp://") || url.startsWith("rtmps://")) 0 else 1)
            }
            0x02 to 0x8E -> {
                when (p[0].toInt()) {
                    2 -> cam.stabilization = p[1].toInt()
                    3 -> cam.streaming = true
                    4 -> cam.streaming = false
                }
                reply(m, 0)
            }
        }
    }

    private fun reply(
        to: DjiMessage,
        vararg payload: Int,
    ) = send(notify, DjiMessage(CAMERA_TO_APP, to.id, to.type and 0xFFFF00 or 0x80, ByteArray(payload.size) { payload[it].toByte() }))

    private fun request(
        set: Int,
        id: Int,
        payload: ByteArray,
    ) = send(notify, DjiMessage(CAMERA_TO_APP, ++seq, id shl 16 or (set shl 8) or 0x40, payload))

    /** Only when the phone turned notifications on for [c]; split so that no piece passes MTU − 3 bytes. */
    private fun send(
        c: BluetoothGattCharacteristic,
        m: DjiMessage,
    ) {
        if (c.getDescriptor(GattClient.CCCD).value?.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) != true) return
        for (piece in m.encode().asList().chunked(mtu - 3)) gattCallback.onCharacteristicChanged(real, c, piece.toByteArray())
    }

    private fun str(
        p: ByteArray,
        at: Int,
    ) = String(p, at + 1, p[at].toInt() and 0xFF)

    private fun u16(
        p: ByteArray,
        at: Int,
    ) = (p[at].toInt() and 0xFF) or (p[at + 1].toInt() and 0xFF shl 8)

    private fun notifiable(uuid: UUID) =
        BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
            addDescriptor(BluetoothGattDescriptor(GattClient.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        }

    /** The camera's settings, and what it got. */
    class Camera {
        var address = "00:00:5E:00:53:01"
        var ssid = "CameraNet"
        var psk = "camera-pass"
        var battery = 87
        val trusted = mutableSetOf<String>()
        var joined: String? = null
        var url: String? = null
        var resolution = -1
        var bitrateKbps = -1
        var fps = -1
        var stabilization: Int? = null
        var streaming = false
        val answers = mutableListOf<DjiMessage>()
        internal var link: ShadowCamera? = null

        /** The camera drops the BLE link. */
        fun dropLink() = link?.notifyDisconnection(address)

        override fun toString() =
            "Wi-Fi $joined, URL $url, resolution $resolution, bitrate $bitrateKbps kbps, fps $fps, " +
                "stabilization $stabilization, streaming $streaming, trusts $trusted, " +
                "answers to its requests ${answers.map { "%d/0x%02X".format(it.cmdSet, it.cmdId) }}"
    }

    companion object {
        private val STATUS_CHAR = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb")
        private const val CAMERA_TO_APP = 0x2A28
        private const val MAX_MTU = 64

        /** The camera in range; a test sets a new one. */
        var camera = Camera()
    }
}
