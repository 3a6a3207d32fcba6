/*
 * Bluetooth link: an RFCOMM server on SERVICE whose accepted sockets are handed on as ByteStreams,
 * the client side to the same service, and the paired devices. The caller checks the permission
 * (Engine.needBluetooth) before any of it is used.
 */
package app.beam.share

import android.annotation.SuppressLint
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import kotlin.concurrent.thread

@SuppressLint("MissingPermission")
class Bluetooth(context: Context, private val accepted: (ByteStream) -> Unit) {
    private val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
    @Volatile private var server: BluetoothServerSocket? = null

    /** The adapter is on. */
    val on get() = adapter?.isEnabled == true

    /** Serves the RFCOMM service while the adapter is on; a second start while serving does nothing. */
    @Synchronized fun start() {
        if (server != null || !on) return
        val s = runCatching { adapter!!.listenUsingRfcommWithServiceRecord("Beam", SERVICE) }.getOrNull() ?: return
        server = s
        thread(name = "beam-bluetooth") {
            while (server === s) {
                val socket = runCatching { s.accept() }.getOrNull() ?: break
                accepted(BluetoothStream(socket))
            }
            synchronized(this) { if (server === s) server = null }
        }
    }

    @Synchronized fun stop() {
        val s = server; server = null
        runCatching { s?.close() }
    }

    /** Connects to the service on a paired device. */
    fun connect(address: String): ByteStream {
        val socket = adapter?.getRemoteDevice(address)?.createRfcommSocketToServiceRecord(SERVICE)
            ?: throw BeamError("Bluetooth выключен")
        try {
            socket.connect()
        } catch (e: Exception) {
            runCatching { socket.close() }
            throw BeamError("Устройство не отвечает")
        }
        return BluetoothStream(socket)
    }

    /** Paired devices as address, name and platform. */
    fun paired(): List<Triple<String, String, String>> =
        runCatching { adapter?.bondedDevices.orEmpty() }.getOrDefault(emptySet()).map {
            val platform = when (it.bluetoothClass?.majorDeviceClass) {
                BluetoothClass.Device.Major.COMPUTER -> "computer"
                BluetoothClass.Device.Major.PHONE -> "phone"
                else -> ""
            }
            Triple(it.address, it.name ?: it.address, platform)
        }

    private class BluetoothStream(private val socket: BluetoothSocket) : ByteStream {
        private val input = socket.inputStream
        private val output = socket.outputStream

        // RFCOMM is slow, so data frames stay small.
        override val chunk = 65536

        override fun read(into: ByteArray, count: Int) = input.readExactly(into, count)

        override fun write(data: ByteArray, count: Int) = output.write(data, 0, count)

        override fun flush() = output.flush()

        override fun close() {
            runCatching { socket.close() }
        }
    }
}
