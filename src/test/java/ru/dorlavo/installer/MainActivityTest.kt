package ru.dorlavo.installer

import android.content.ClipboardManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The jobs of ../shared/jobs.md, run from MainActivity inside stubs/homenet.sh's home network. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The activity is built and taken through setup once for each test instance, so no state
     * carries over between tests.
     */
    private val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val phone = "192.168.77.1"
    private val tv = "192.168.77.20"
    private val otherTv = "192.168.77.21"

    private fun text(id: Int) = app.findViewById<TextView>(id).text.toString()

    /**
     * Every child of tv_list is cast to TextView, so any other kind of row would throw here.
     */
    private fun listedViews() = app.findViewById<LinearLayout>(R.id.tv_list).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) as TextView }
    }

    private fun listed() = listedViews().map { it.text.toString() }

    /** Taps a view, then waits for what it started. */
    private fun tap(id: Int) {
        app.findViewById<View>(id).performClick()
        await()
    }

    /** Lets the main looper run until the worker has finished and the buttons are back. */
    private fun await() {
        // Waits at most 60 seconds. Each pass sleeps 20 ms and then runs the main looper so the
        // worker's posted updates reach the views. If the scan button is already enabled, the loop
        // does not run at all.
        val deadline = System.currentTimeMillis() + 60_000
        while (!app.findViewById<View>(R.id.scan).isEnabled) {
            assertTrue("still running", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun choose(ip: String) {
        app.findViewById<EditText>(R.id.manual_ip).setText(ip)
        tap(R.id.use_manual)
    }

    @Test
    fun showsAndCopiesThePhoneAddress() {
        assertEquals(phone, text(R.id.ip_value))
        // The note next to the phone address stays empty for the address the test network gives.
        assertEquals("", text(R.id.ip_note))
        tap(R.id.copy_ip)
        // The !! turns a missing clip into a NullPointerException and a failed test.
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(phone, clip.getItemAt(0).text.toString())
        assertEquals("Адрес скопирован", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun scanListsBothTvs() {
        tap(R.id.scan)
        assertEquals("Найдено: 2", text(R.id.scan_status))
        // The selection prefix is stripped and the list sorted, because one entry may be marked as
        // chosen and the order of the rows is not fixed.
        assertEquals(listOf(tv, otherTv), listed().map { it.removePrefix("Выбран ") }.sorted())
    }

    @Test
    fun typedAddressIsCheckedBeforeItIsChosen() {
        for (ip in listOf("", "8.8.8.8")) {
            choose(ip)
            assertEquals("Нужен адрес телевизора из домашней сети, например 192.168.0.20", text(R.id.scan_status))
        }
        // The phone's own address gets a separate message, and install stays disabled.
        choose(phone)
        assertEquals("Это адрес телефона. Нужен адрес телевизора.", text(R.id.scan_status))
        assertFalse(app.findViewById<View>(R.id.install).isEnabled)
        choose(otherTv)
        assertEquals(listOf("Выбран $otherTv"), listed())
        assertTrue(app.findViewById<View>(R.id.install).isEnabled)
    }

    @Test
    fun tappingAListedTvMovesTheSelection() {
        tap(R.id.scan)
        for (ip in listOf(tv, otherTv)) {
            // Taps the row ending in the address. Afterwards exactly one row carries the chosen
            // mark, and the list still has both TVs.
            listedViews().first { it.text.endsWith(ip) }.performClick()
            assertEquals(listOf("Выбран $ip"), listed().filter { it.startsWith("Выбран") })
            assertEquals(2, listed().size)
        }
        assertTrue(app.findViewById<View>(R.id.install).isEnabled)
    }

    @Test
    fun checkShowsWhetherTheAppIsOnTheTv() {
        choose(otherTv)
        tap(R.id.check_tv)
        // The activity puts a mark before the result line from Kinopoisk.installed; this test sees
        // the "not on the TV" line before installing and the "installed" line after.
        assertTrue(text(R.id.log), text(R.id.log).endsWith("\u274C Нет ${StoreInstall.FALLBACK_ID} на телевизоре"))
        tap(R.id.install)
        tap(R.id.check_tv)
        assertTrue(text(R.id.log), text(R.id.log).endsWith("\u2705 Установлен ${StoreInstall.FALLBACK_ID}"))
    }

    @Test
    fun installDownloadsPushesAndInstalls() {
        choose(tv)
        // Clicks without tap so the test can see that check_tv is disabled while the job runs, and
        // only then waits.
        app.findViewById<View>(R.id.install).performClick()
        assertFalse(app.findViewById<View>(R.id.check_tv).isEnabled)
        await()
        val log = text(R.id.log)
        assertTrue(log, log.endsWith("${StoreInstall.FALLBACK_ID} install completed"))
        val lines = log.lines()
        // Download progress is reported many times, yet exactly one line with the prefix used in
        // Kinopoisk.install stays in the log, and only the final 100% transfer line remains.
        assertEquals(log, 1, lines.count { it.startsWith("\u0421\u043A\u0430\u0447\u0430\u043D\u043E") })
        assertEquals(log, listOf("Передано 100%"), lines.filter { it.startsWith("Передано") })
    }

    @Test
    fun removeRemovesTheAppOnce() {
        choose(tv)
        tap(R.id.install)
        tap(R.id.uninstall_tv)
        assertTrue(text(R.id.log), text(R.id.log).endsWith("${StoreInstall.FALLBACK_ID} uninstall completed"))
        // A second removal reaches the TV and ends in its "is not installed" failure text.
        tap(R.id.uninstall_tv)
        assertTrue(text(R.id.log), text(R.id.log).endsWith("uninstall failed: ${StoreInstall.FALLBACK_ID} is not installed"))
    }

    @Test
    fun progressLinesReplaceTheirLastLine() {
        val downloaded = "\u0421\u043A\u0430\u0447\u0430\u043D\u043E"
        // Trace: "Пакет" stays, the 10% download line is replaced by the 100% one, the 50%
        // transfer line by the 100% one, and the second "Готово" replaces the first, which leaves
        // four lines.
        for (line in listOf("Пакет", "$downloaded 10%", "$downloaded 100%", "Передано 50%", "Передано 100%", "Готово", "Готово")) {
            app.line(line)
        }
        // line's changes become visible only after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Пакет\n$downloaded 100%\nПередано 100%\nГотово", text(R.id.log))
    }
}
