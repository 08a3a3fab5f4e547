/*
 * Talks to a TV over TCP using 24-byte little-endian packets: connect performs a handshake, shell
 * runs a command and collects its output, and push streams a local file through the sync service.
 * Each call opens a stream with a fresh local id, reads the TV's reply to learn the remote id, and
 * exchanges WRTE and OKAY packets on it. All reads go through readPacket on one socket, so calls
 * must not overlap, and connect must run before shell or push. Sync replies that arrive while
 * waiting for acknowledgments are buffered in inbox and consumed by take, which is why connect and
 * close clear it.
 */
package ru.dorlavo.installer

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Minimal client for the SDB wire protocol (ADB-style packets over TCP).
 *
 * Пишем руками, без обёрток — stdlib JVM / Android.
 */
class SdbClient(
    private val host: String,
    private val port: Int = Lan.PORT
) : AutoCloseable {

    /**
     * These are null until connect and again after close; send and readFully throw SdbException
     * when they are null.
     */
    private var socket: Socket? = null
    private var input: DataInputStream? = null
    private var output: DataOutputStream? = null

    /**
     * Each shell or push call takes the next id; connect does not reset it, so ids keep growing
     * across reconnects.
     */
    private var nextLocal = 1
    /** The largest packet body the TV takes, from its connect reply. */
    private var maxData = 256 * 1024

    /**
     * Closes any earlier connection first, sends CNXN offering a 256 KiB body limit, and requires
     * a CNXN back. An AUTH reply is reported as an error and not answered. timeoutMs bounds both
     * the TCP connect and each later read until another call changes soTimeout.
     */
    fun connect(timeoutMs: Int = 8_000) {
        close()
        val s = Socket()
        s.tcpNoDelay = true
        s.connect(InetSocketAddress(host, port), timeoutMs)
        s.soTimeout = timeoutMs
        socket = s
        input = DataInputStream(s.getInputStream())
        output = DataOutputStream(s.getOutputStream())

        // Bytes left from a previous session would otherwise be read as the start of a sync reply.
        inbox.clear()
        send(CNXN, 0x01000000 /* A_VERSION */, 256 * 1024, "host::\u0000".toByteArray())
        val reply = readPacket()
        if (reply.command == AUTH) {
            throw SdbException(
                "Телевизор запросил ключ. В Host PC IP должен быть адрес этого " +
                        "телефона, затем перезагрузите телевизор."
            )
        }
        if (reply.command != CNXN) {
            throw SdbException("Телевизор ответил не так, как ждёт установщик.")
        }
        // arg1 of the TV's CNXN is its largest accepted body; push sizes its chunks from it.
        maxData = reply.arg1
    }

    /**
     * Opens a "shell:" stream and concatenates every WRTE body, acknowledging each one so the TV
     * sends more. Silence longer than timeoutMs ends collection normally instead of failing. A
     * CLSE in reply to OPEN returns the literal "closed" instead of output.
     */
    @Throws(IOException::class, SdbException::class)
    fun shell(command: String, timeoutMs: Int = 20_000): String {
        socket?.soTimeout = timeoutMs
        val local = nextLocal++
        send(OPEN, local, 0, "shell:$command\u0000".toByteArray())
        val openReply = readPacket()
        if (openReply.command == CLSE) return "closed"
        if (openReply.command != OKAY) {
            throw SdbException("Команда не открылась.")
        }
        val remote = openReply.arg0

        val out = StringBuilder()
        while (true) {
            val pkt = try {
                readPacket()
            } catch (e: java.net.SocketTimeoutException) {
                break
            }
            when (pkt.command) {
                WRTE -> {
                    // String(bytes) decodes with the platform default charset.
                    out.append(String(pkt.data))
                    send(OKAY, local, remote, ByteArray(0))
                }
                CLSE -> break
                OKAY -> { /* writability update */ }
                else -> break
            }
        }
        // Failures while closing the stream are ignored.
        try { send(CLSE, local, remote, ByteArray(0)) } catch (_: Exception) { }
        return out.toString()
    }

    /**
     * Sends SEND with "path,mode", then the file in DATA chunks, then DONE with the current time,
     * and reads one status record. Each writeSync blocks for the TV's OKAY, so only one chunk is
     * ever in flight. onProgress receives (bytes sent, file length) after each chunk.
     */
    @Throws(IOException::class, SdbException::class)
    fun push(file: File, remotePath: String, onProgress: (Long, Long) -> Unit = { _, _ -> }) {
        socket?.soTimeout = 20_000
        val local = nextLocal++
        send(OPEN, local, 0, "sync:\u0000".toByteArray())
        val open = readPacket()
        if (open.command != OKAY) throw SdbException("Телевизор не принял файл.")
        val remote = open.arg0

        val spec = "$remotePath,33206".toByteArray()
        writeSync(local, remote, "SEND", spec.size, spec)

        val total = file.length()
        var sent = 0L
        file.inputStream().use { ins ->
            // A DATA chunk and its 8-byte sync header fit in one packet of the TV's size.
            val buf = ByteArray(minOf(64 * 1024, maxData - 8))
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                // A short read copies only n bytes so the payload matches the DATA length field.
                val chunk = if (n == buf.size) buf else buf.copyOf(n)
                writeSync(local, remote, "DATA", n, chunk)
                sent += n
                onProgress(sent, total)
            }
        }

        // Seconds since the epoch, truncated to Int, travel in DONE's field.
        val mtime = (System.currentTimeMillis() / 1000L).toInt()
        writeSync(local, remote, "DONE", mtime, ByteArray(0))

        // Any status other than "OKAY" is thrown as the error text: a FAIL message, or "" after a
        // timeout or close, which falls back to the default message.
        val status = readSync(local, remote)
        if (status != "OKAY") {
            throw SdbException(status.ifBlank { "Телевизор не принял файл." })
        }
        writeSync(local, remote, "QUIT", 0, ByteArray(0))
        drain(local, remote)
    }

    /**
     * Can run when already closed; errors from closing the socket are swallowed. nextLocal and
     * maxData keep their values.
     */
    override fun close() {
        try { socket?.close() } catch (_: Exception) {}
        socket = null
        input = null
        output = null
        inbox.clear()
    }

    // ----------------------------------------------------------------------
    // Sync sub-protocol
    // ----------------------------------------------------------------------

    private fun writeSync(local: Int, remote: Int, id: String, field: Int, payload: ByteArray) {
        // Sync record layout: a 4-byte ASCII id, a 4-byte little-endian field (length or mtime),
        // then the payload, all sent in one WRTE. id needs at least four bytes.
        val msg = ByteArray(8 + payload.size)
        val idBytes = id.toByteArray(Charsets.US_ASCII)
        msg[0] = idBytes[0]; msg[1] = idBytes[1]; msg[2] = idBytes[2]; msg[3] = idBytes[3]
        leBytes(field).copyInto(msg, 4)
        if (payload.isNotEmpty()) payload.copyInto(msg, 8)
        send(WRTE, local, remote, msg)
        waitAck(local, remote)
    }

    /**
     * For FAIL with a body, returns the message text; for other ids, reads and discards the body
     * and returns the id. Returns "" if no header arrives.
     */
    private fun readSync(local: Int, remote: Int): String {
        val head = take(8, local, remote) ?: return ""
        val id = String(head, 0, 4, Charsets.US_ASCII)
        val len = leInt(head, 4)
        if (id == "FAIL" && len > 0) {
            val msg = take(len, local, remote) ?: return "FAIL"
            return msg.toString(Charsets.UTF_8)
        }
        if (len > 0) take(len, local, remote)
        return id
    }

    /**
     * Uses a short timeout and acknowledges WRTEs until CLSE, OKAY, another command, a timeout or
     * any error; every exception is swallowed.
     */
    private fun drain(local: Int, remote: Int) {
        socket?.soTimeout = 1_500
        try {
            while (true) {
                val pkt = readPacket()
                if (pkt.command == CLSE || pkt.command == OKAY) return
                if (pkt.command == WRTE) send(OKAY, local, remote, ByteArray(0)) else return
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Blocks until OKAY. WRTE data, such as a sync status sent early, goes into inbox and is
     * acknowledged, addressed to pkt.arg0 when nonzero. CLSE or any other command throws.
     */
    private fun waitAck(local: Int, remote: Int) {
        while (true) {
            val pkt = readPacket()
            when (pkt.command) {
                OKAY -> return
                WRTE -> { inbox.addAll(pkt.data.toList()); send(OKAY, local, pkt.arg0.takeIf { it != 0 } ?: remote, ByteArray(0)) }
                CLSE -> throw SdbException("Телевизор закрыл соединение во время передачи.")
                else -> throw SdbException("Сбой передачи файла.")
            }
        }
    }

    /**
     * Bytes from WRTE packets that take has not yet consumed, kept in arrival order.
     */
    private val inbox = ArrayList<Byte>()

    /**
     * Returns the first n bytes of inbox, reading packets until enough have arrived. Returns null
     * on a timeout, CLSE or other command, leaving the collected bytes in inbox.
     */
    private fun take(n: Int, local: Int, remote: Int): ByteArray? {
        while (inbox.size < n) {
            val pkt = try { readPacket() } catch (_: java.net.SocketTimeoutException) { return null }
            when (pkt.command) {
                WRTE -> { inbox.addAll(pkt.data.toList()); send(OKAY, local, pkt.arg0.takeIf { it != 0 } ?: remote, ByteArray(0)) }
                CLSE -> return null
                OKAY -> { /* async writability update */ }
                else -> return null
            }
        }
        return ByteArray(n) { inbox.removeAt(0) }
    }

    // ----------------------------------------------------------------------
    // Low-level packet codec
    // ----------------------------------------------------------------------

    private fun send(command: Int, arg0: Int, arg1: Int, data: ByteArray) {
        val out = output ?: throw SdbException("Нет соединения с телевизором.")
        // Header: six little-endian ints, which are command, arg0, arg1, body length, byte-sum
        // checksum and the bitwise-inverted command.
        val head = ByteArray(24)
        writeLe(head, 0, command)
        writeLe(head, 4, arg0)
        writeLe(head, 8, arg1)
        writeLe(head, 12, data.size)
        writeLe(head, 16, checksum(data))
        writeLe(head, 20, command.inv())
        out.write(head)
        if (data.isNotEmpty()) out.write(data)
        out.flush()
    }

    private class Packet(val command: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

    /**
     * Checks the inverted-command word, rejects negative lengths and bodies over 8 MiB before
     * allocating, then verifies the checksum.
     */
    private fun readPacket(): Packet {
        val head = readFully(24)
        val command = leInt(head, 0)
        val arg0 = leInt(head, 4)
        val arg1 = leInt(head, 8)
        val len = leInt(head, 12)
        val sum = leInt(head, 16)
        val magic = leInt(head, 20)
        if (magic != command.inv()) throw SdbException("Телевизор ответил не так, как ждёт установщик.")
        if (len !in 0..8 * 1024 * 1024) throw SdbException("Слишком большой ответ телевизора.")
        val data = if (len == 0) ByteArray(0) else readFully(len)
        if (sum != checksum(data)) throw SdbException("Телевизор ответил не так, как ждёт установщик.")
        return Packet(command, arg0, arg1, data)
    }

    private fun readFully(n: Int): ByteArray {
        val ins = input ?: throw SdbException("Нет соединения с телевизором.")
        val buf = ByteArray(n)
        var off = 0
        while (off < n) {
            // read may return fewer bytes than asked, so the loop continues until n are filled.
            val r = ins.read(buf, off, n - off)
            if (r < 0) throw SdbException("Телевизор закрыл соединение.")
            off += r
        }
        return buf
    }

    companion object {
        /**
         * Sums bytes as unsigned and wraps on Int overflow; for example, [0xFF, 0x01] gives 256.
         */
        fun checksum(data: ByteArray): Int {
            var sum = 0
            for (b in data) sum += b.toInt() and 0xFF
            return sum
        }

        /**
         * Example: bytes 01 02 00 00 give 0x0201, which is 513.
         */
        fun leInt(buf: ByteArray, offset: Int): Int =
            (buf[offset].toInt() and 0xFF) or
                ((buf[offset + 1].toInt() and 0xFF) shl 8) or
                ((buf[offset + 2].toInt() and 0xFF) shl 16) or
                ((buf[offset + 3].toInt() and 0xFF) shl 24)

        /**
         * Inverse of leInt.
         */
        fun leBytes(value: Int): ByteArray =
            byteArrayOf(
                (value and 0xFF).toByte(),
                ((value shr 8) and 0xFF).toByte(),
                ((value shr 16) and 0xFF).toByte(),
                ((value shr 24) and 0xFF).toByte()
            )

        /**
         * Same byte order as leBytes, written in place.
         */
        fun writeLe(buf: ByteArray, offset: Int, value: Int) {
            buf[offset] = (value and 0xFF).toByte()
            buf[offset + 1] = ((value shr 8) and 0xFF).toByte()
            buf[offset + 2] = ((value shr 16) and 0xFF).toByte()
            buf[offset + 3] = ((value shr 24) and 0xFF).toByte()
        }

        /**
         * Command words compared against the first int of each packet header.
         */
        const val CNXN = 0x4e584e43
        const val AUTH = 0x48545541
        const val OPEN = 0x4e45504f
        const val OKAY = 0x59414b4f
        const val CLSE = 0x45534c43
        const val WRTE = 0x45545257
    }
}
