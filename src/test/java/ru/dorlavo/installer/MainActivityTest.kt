package ru.dorlavo.installer

import android.content.ClipboardManager
import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun text(id: Int) = app.findViewById<TextView>(id).text.toString()

    @Test
    fun showsAndCopiesThePhoneAddress() {
        assertEquals(Lan.localIpv4(), text(R.id.ip_value))
        app.findViewById<TextView>(R.id.copy_ip).performClick()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(Lan.localIpv4(), clip.getItemAt(0).text.toString())
        assertEquals("Адрес скопирован", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun progressLinesReplaceTheirLastLine() {
        val downloaded = "\u0421\u043A\u0430\u0447\u0430\u043D\u043E"
        for (line in listOf("Пакет", "$downloaded 10%", "$downloaded 100%", "Передано 50%", "Передано 100%", "Готово", "Готово")) {
            app.line(line)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Пакет\n$downloaded 100%\nПередано 100%\nГотово", text(R.id.log))
    }
}
