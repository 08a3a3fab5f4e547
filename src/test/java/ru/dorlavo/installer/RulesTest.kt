/*
 * Checks the pure rules behind the installer: how Lan ranks an IPv4 address, how StoreInstall
 * judges and explains TV replies, when ids and remote paths fall back to defaults, and how the
 * application id is read from a package's config.xml. Each case builds its input directly and
 * needs no network.
 */
package ru.dorlavo.installer

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun homeAddressesRankAboveOthers() {
        // Ranks 192.168 as 3, 10 as 2 and 172.16 as 1. 172.32 lies outside 172.16–172.31 and ranks
        // 0, like a public address, a three-part address, an octet of 256 and letters.
        val ranks = listOf("192.168.1.5", "10.0.0.7", "172.16.0.1", "172.32.0.1", "8.8.8.8", "192.168.1", "192.168.1.256", "a.b.c.d")
            .map(Lan::rank)
        assertEquals(listOf(3, 2, 1, 0, 0, 0, 0, 0), ranks)
    }

    @Test
    fun tvRepliesAreJudgedAndExplained() {
        // A reply counts as success only with a completion line and no failure line. "closed"
        // fails.
        assertTrue(StoreInstall.success("app install_percent:100\napp install completed"))
        assertFalse(StoreInstall.success("install completed\ninstall failed"))
        assertFalse(StoreInstall.success("closed"))
        // Blank text gets the no-result message, and any text explain does not recognise comes
        // back trimmed.
        assertEquals("Телевизор не прислал результат.", StoreInstall.explain("  "))
        assertTrue(StoreInstall.explain("closed").startsWith("Телевизор закрыл соединение."))
        assertTrue(StoreInstall.explain("bad signature").startsWith("Пакет не подписан"))
        assertEquals("ok", StoreInstall.explain(" ok\n"))
    }

    @Test
    fun unsafeIdsAndPathsFallBack() {
        // An id containing ";" falls back to FALLBACK_ID.
        assertEquals(StoreInstall.FALLBACK_ID, StoreInstall.safeAppId("a;reboot"))
        // A path that ends in a slash is trimmed and gets mir-kino.wgt appended. A path with a
        // space falls back to the sdk_tools directory.
        assertEquals("/tmp/x/mir-kino.wgt", StoreInstall.safeRemote(" /tmp/x/ "))
        assertEquals("/home/owner/share/tmp/sdk_tools/mir-kino.wgt", StoreInstall.safeRemote("/tmp/a b"))
    }

    @Test
    fun applicationIdComesFromConfigXml() {
        // Writes each name and text pair as a zip entry into a temporary .wgt file.
        fun wgt(vararg entries: Pair<String, String>): File {
            val file = File.createTempFile("test", ".wgt").apply { deleteOnExit() }
            ZipOutputStream(file.outputStream()).use { zip ->
                for ((name, text) in entries) { zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()) }
            }
            return file
        }
        val config = """<widget><tizen:application package="Ab" id="Ab12.App" required_version="2.3"/></widget>"""
        // The id attribute of tizen:application is used, not its package attribute.
        assertEquals("Ab12.App", StoreInstall.applicationId(wgt("config.xml" to config)))
        assertEquals(StoreInstall.FALLBACK_ID, StoreInstall.applicationId(wgt("index.html" to "<p/>")))
        // A package with no config.xml falls back, and so does an empty file that is not a zip.
        assertEquals(StoreInstall.FALLBACK_ID, StoreInstall.applicationId(File.createTempFile("test", ".wgt").apply { deleteOnExit() }))
    }
}
