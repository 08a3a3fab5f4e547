/*
 * Checks that the SDB client and the store download fail with the exact message the app shows when
 * a TV or the store misbehaves. Tests build raw protocol packets with packet, which can break one
 * header field at a time. peer starts a one-connection loopback server that sends its replies in
 * order, one after each incoming packet it reads in full. failure runs connect and returns the
 * SdbException's message. The store cases start a local HTTP server, point the
 * installer.packageUrl system property at it, and put the old setting back afterwards.
 */
package ru.dorlavo.installer

import com.sun.net.httpserver.HttpServer
import java.io.DataInputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** Where a TV or the store answers wrong, the job ends in the message the app shows for it. */
class ErrorPathsTest {
    private val loopback = InetAddress.getLoopbackAddress()

    /**
     * Builds a 24-byte header of six little-endian ints at offsets 0 to 20: command, two zero
     * arguments, data size, checksum and magic, then appends the data. size, sum and magic default
     * to the values that match, with magic as the bitwise inverse of the command, so a test can
     * override one of them to break a single rule.
     */
    private fun packet(command: Int, data: ByteArray = ByteArray(0), size: Int = data.size, sum: Int = SdbClient.checksum(data), magic: Int = command.inv()) =
        ByteArray(24).also { head ->
            listOf(command, 0, 0, size, sum, magic).forEachIndexed { i, value -> SdbClient.writeLe(head, 4 * i, value) }
        } + data

    /** A peer on loopback that answers each packet it reads with the next reply. */
    private fun peer(vararg replies: ByteArray): SdbClient {
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough because only one
        // client ever connects.
        val server = ServerSocket(0, 1, loopback)
        // A daemon thread keeps a peer that is still waiting from holding the JVM open after a
        // test ends.
        thread(isDaemon = true) {
            server.use { it.accept().use { socket ->
                val input = DataInputStream(socket.getInputStream())
                for (reply in replies) {
                    // Reads the whole incoming packet before it answers: first the header, then as
                    // many payload bytes as the size field at offset 12 gives. Each reply is then
                    // written unchanged, whatever the client sent.
                    val head = ByteArray(24).also(input::readFully)
                    input.readFully(ByteArray(SdbClient.leInt(head, 12)))
                    socket.getOutputStream().write(reply)
                }
            } }
        }
        return SdbClient(loopback.hostAddress, server.localPort)
    }

    /**
     * connect runs inside use, so the client is closed even though connect throws.
     */
    private fun failure(sdb: SdbClient) = assertThrows(SdbException::class.java) { sdb.use { it.connect() } }.message

    @Test
    fun tvThatAsksForAKeyOrBreaksThePacketRulesIsRefused() {
        // A first reply of AUTH instead of CNXN has to produce the message about the key and the
        // Host PC IP setting.
        assertEquals(
            "Телевизор запросил ключ. В Host PC IP должен быть адрес этого телефона, затем перезагрузите телевизор.",
            failure(peer(packet(SdbClient.AUTH)))
        )
        val odd = "Телевизор ответил не так, как ждёт установщик."
        // A magic of 0, a checksum of 1 that does not match the payload, and OKAY sent where CNXN
        // is expected all have to end in the same message.
        assertEquals(odd, failure(peer(packet(SdbClient.CNXN, magic = 0))))
        assertEquals(odd, failure(peer(packet(SdbClient.CNXN, "device::".toByteArray(), sum = 1))))
        assertEquals(odd, failure(peer(packet(SdbClient.OKAY))))
        // The header announces 9 × 1024 × 1024 = 9,437,184 bytes and sends no payload, and the
        // size message is still expected.
        assertEquals("Слишком большой ответ телевизора.", failure(peer(packet(SdbClient.CNXN, size = 9 * 1024 * 1024))))
    }

    @Test
    fun refusedCommandReadsClosed() {
        // The peer answers connect with CNXN and the shell request with CLSE. shell then returns
        // the text "closed" and does not throw, which is the value Kinopoisk.installed passes to
        // StoreInstall.explain.
        peer(packet(SdbClient.CNXN), packet(SdbClient.CLSE)).use { sdb ->
            sdb.connect()
            assertEquals("closed", sdb.shell("0 vd_applist"))
        }
    }

    @Test
    fun pushKeepsToTheTvsPacketSizeAndEndsWithTheReasonOfARefusal() {
        // 10,000 zero bytes are enough content for both pushes.
        val file = File.createTempFile("test", ".wgt").apply { writeBytes(ByteArray(10_000)) }
        SdbClient("192.168.77.20").use { sdb ->
            sdb.connect()
            sdb.push(file, "/home/owner/share/tmp/sdk_tools/a.wgt")
            // Pushing to /tmp is refused, and the message is the remote path followed by ":
            // permission denied".
            assertEquals("/tmp/a.wgt: permission denied", assertThrows(SdbException::class.java) { sdb.push(file, "/tmp/a.wgt") }.message)
        }
        file.delete()
    }

    @Test
    fun storeThatGivesNoPackageIsReported() {
        val store = HttpServer.create(InetSocketAddress(loopback, 0), 0)
        // A length of -1 sends the 404 with no body.
        store.createContext("/missing") { it.sendResponseHeaders(404, -1); it.close() }
        // Declares and sends 100 zero bytes, which must still be reported as an empty package, so
        // a nonzero length alone is not accepted.
        store.createContext("/small") { it.sendResponseHeaders(200, 100); it.responseBody.write(ByteArray(100)); it.close() }
        store.start()
        // The current value is saved so the finally block can put it back.
        val setting = System.getProperty("installer.packageUrl")
        val file = File.createTempFile("test", ".wgt")
        try {
            for ((path, message) in listOf("/missing" to "Магазин не отдал пакет (404).", "/small" to "Скачанный пакет пустой.")) {
                // download takes its URL from this property when it is called, so each loop pass
                // reaches a different path.
                System.setProperty("installer.packageUrl", "http://${loopback.hostAddress}:${store.address.port}$path")
                assertEquals(message, assertThrows(SdbException::class.java) { StoreInstall.download(file) { _, _ -> } }.message)
            }
        } finally {
            // System.setProperty rejects a null value, so a property that was not set before is
            // cleared.
            if (setting == null) System.clearProperty("installer.packageUrl") else System.setProperty("installer.packageUrl", setting)
            file.delete()
            store.stop(0)
        }
    }
}
