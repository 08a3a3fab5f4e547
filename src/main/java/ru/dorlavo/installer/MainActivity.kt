/*
 * Shows the phone's Wi-Fi IPv4 address, scans the local network for TVs or accepts a typed
 * address, and then runs a check, install or uninstall against the chosen TV. All background jobs
 * run on one single-thread executor. The `busy` flag lets only one job start at a time, and
 * `selected` holds the chosen TV address. `setBusyUi` and `showTvs` enable the action buttons only
 * when a TV is selected and no job is running. Job output reaches `logView` through `line`, which
 * can be called from any thread.
 */
package ru.dorlavo.installer

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Typeface
import android.os.Bundle
import android.os.Looper
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : AppCompatActivity() {
    /**
     * A single worker thread, so jobs run one after another. It is shut down in onDestroy.
     */
    private val work: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Both the scan and runDevice claim this flag with compareAndSet and clear it in a finally
     * block, so a tap while a job runs does nothing.
     */
    private val busy = AtomicBoolean(false)

    private lateinit var ipValue: TextView
    internal lateinit var statusView: TextView
    private lateinit var tvList: LinearLayout
    private lateinit var installButton: Button
    private lateinit var checkButton: Button
    private lateinit var removeButton: Button
    private lateinit var copyButton: Button
    private lateinit var scanButton: Button
    private lateinit var useManualButton: Button
    private lateinit var logView: TextView

    /**
     * Stays empty when Lan finds no local IPv4 address. In that case the copy button is disabled
     * and scanning is refused.
     */
    private var phoneIp = ""
    /**
     * An empty value means no TV is chosen. The install, check and remove buttons depend on it
     * being non-empty.
     */
    private var selected = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        ipValue = findViewById(R.id.ip_value)
        val ipNote = findViewById<TextView>(R.id.ip_note)
        copyButton = findViewById(R.id.copy_ip)
        scanButton = findViewById(R.id.scan)
        statusView = findViewById(R.id.scan_status)
        tvList = findViewById(R.id.tv_list)
        val manual = findViewById<EditText>(R.id.manual_ip)
        useManualButton = findViewById(R.id.use_manual)
        installButton = findViewById(R.id.install)
        checkButton = findViewById(R.id.check_tv)
        removeButton = findViewById(R.id.uninstall_tv)
        logView = findViewById(R.id.log)

        phoneIp = Lan.localIpv4().orEmpty()
        if (phoneIp.isEmpty()) {
            ipValue.text = "не найден"
            ipNote.text = "Подключите телефон к Wi-Fi телевизора и откройте приложение снова."
            copyButton.isEnabled = false
        } else {
            ipValue.text = phoneIp
            // A rank below 1 is treated as not a home-network address. The same test guards
            // scanning and the typed address.
            if (Lan.rank(phoneIp) < 1) {
                ipNote.text = "Это не адрес домашней сети. Подключите телефон к Wi-Fi телевизора."
            }
        }

        copyButton.setOnClickListener {
            val clip = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            clip.setPrimaryClip(ClipData.newPlainText("ip", phoneIp))
            Toast.makeText(this, "Адрес скопирован", Toast.LENGTH_SHORT).show()
        }

        scanButton.setOnClickListener {
            if (phoneIp.isEmpty() || Lan.rank(phoneIp) < 1) {
                statusView.text = "Поиск работает только в домашней сети Wi-Fi."
                return@setOnClickListener
            }
            if (!busy.compareAndSet(false, true)) return@setOnClickListener
            setBusyUi(true)
            tvList.removeAllViews()
            selected = ""
            statusView.text = "Ищем телевизоры…"
            work.execute {
                val found = CopyOnWriteArrayList<String>()
                try {
                    // The first callback is ignored. The second runs once per responding address
                    // and hands the growing list to the UI thread. CopyOnWriteArrayList lets the
                    // main thread read the list while the scanner keeps adding to it.
                    Lan.scan(phoneIp, { _, _ -> }, { ip ->
                        found.add(ip)
                        runOnUiThread { showTvs(found) }
                    })
                } finally {
                    busy.set(false)
                    runOnUiThread {
                        setBusyUi(false)
                        if (found.isEmpty()) {
                            statusView.text = "Телевизор не ответил. Проверьте режим разработчика или впишите его адрес ниже."
                        } else {
                            statusView.text = "Найдено: ${found.size}"
                        }
                    }
                }
            }
        }

        useManualButton.setOnClickListener {
            val ip = manual.text?.toString().orEmpty().trim()
            if (Lan.rank(ip) < 1) {
                statusView.text = "Нужен адрес телевизора из домашней сети, например 192.168.0.20"
                return@setOnClickListener
            }
            // Rejects the phone's own address, which also passes the rank check.
            if (ip == phoneIp) {
                statusView.text = "Это адрес телефона. Нужен адрес телевизора."
                return@setOnClickListener
            }
            // A single-entry list makes showTvs select that address, so this replaces any earlier
            // choice.
            selected = ""
            showTvs(listOf(ip))
            statusView.text = "Выбран $ip"
        }

        checkButton.setOnClickListener {
            logView.text = ""
            runDevice {
                Kinopoisk.installed(it) { text ->
                    val mark = when {
                        text.startsWith("Установлен") -> "\u2705"
                        text.startsWith("Нет") -> "\u274C"
                        else -> "\u26A0\uFE0F"
                    }
                    line("$mark $text")
                }
            }
        }

        installButton.setOnClickListener {
            logView.text = ""
            runDevice {
                Kinopoisk.install(it) { text -> line(text) }
            }
        }

        removeButton.setOnClickListener {
            logView.text = ""
            runDevice {
                Kinopoisk.uninstall(it) { text -> line(text) }
            }
        }
    }

    /**
     * Captures `selected` at tap time, so picking another TV mid-job does not redirect the running
     * job. It returns silently when no TV is chosen or a job is already running. An exception
     * becomes a log line, and its message is used when present.
     */
    private fun runDevice(block: (String) -> Unit) {
        val tv = selected
        if (tv.isEmpty() || !busy.compareAndSet(false, true)) return
        setBusyUi(true)
        work.execute {
            try {
                block(tv)
            } catch (error: Exception) {
                line(error.message ?: "Не выполнено")
            } finally {
                busy.set(false)
                runOnUiThread { setBusyUi(false) }
            }
        }
    }

    /**
     * Called from both the main thread and the worker. On the main thread it applies the changes
     * at once; otherwise it posts them.
     */
    private fun setBusyUi(on: Boolean) {
        val apply = Runnable {
            if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            scanButton.isEnabled = !on
            useManualButton.isEnabled = !on
            copyButton.isEnabled = !on && phoneIp.isNotEmpty()
            val ready = selected.isNotEmpty() && !on
            installButton.isEnabled = ready
            checkButton.isEnabled = ready
            removeButton.isEnabled = ready
        }
        if (Looper.myLooper() == Looper.getMainLooper()) apply.run() else runOnUiThread(apply)
    }

    internal fun showTvs(ips: List<String>) {
        val unique = ips.distinct()
        if (unique.size == 1) selected = unique[0]
        tvList.removeAllViews()
        for (ip in unique) {
            val button = Button(this)
            val picked = ip == selected
            button.text = if (picked) "Выбран $ip" else ip
            button.setTextColor(if (picked) 0xFF1C1408.toInt() else 0xFFC8AC6D.toInt())
            button.setBackgroundColor(if (picked) 0xFFC8AC6D.toInt() else 0)
            button.isAllCaps = false
            button.setTypeface(Typeface.DEFAULT_BOLD)
            button.gravity = android.view.Gravity.START or android.view.Gravity.CENTER_VERTICAL
            // Redraws from the same captured list, so the click only moves the highlight.
            button.setOnClickListener { selected = ip; showTvs(unique) }
            tvList.addView(button)
        }
        // Checks busy because this also runs during a scan, which keeps the action buttons off
        // until the scan ends.
        val ready = selected.isNotEmpty() && !busy.get()
        installButton.isEnabled = ready
        checkButton.isEnabled = ready
        removeButton.isEnabled = ready
    }

    /**
     * Posts to the UI thread, so the worker can call it directly.
     */
    internal fun line(text: String) {
        runOnUiThread {
            val prev = logView.text?.toString().orEmpty()
            val key = text.substringBefore(' ')
            // Progress lines replace the previous line of the same kind instead of adding a new one
            if ((key == "\u0421\u043A\u0430\u0447\u0430\u043D\u043E" || key == "\u041F\u0435\u0440\u0435\u0434\u0430\u043D\u043E") && prev.isNotEmpty()) {
                // Only the last line is compared. With prev "start\nK 10%" and text "K 20%", where
                // K is one of the two keys, the result is "start\nK 20%".
                val cut = prev.lastIndexOf('\n')
                val last = if (cut < 0) prev else prev.substring(cut + 1)
                if (last.startsWith(key)) {
                    val base = if (cut < 0) "" else prev.substring(0, cut + 1)
                    logView.text = base + text
                    return@runOnUiThread
                }
            }
            when {
                prev.isEmpty() -> logView.text = text
                !prev.endsWith(text) -> logView.text = "$prev\n$text"
            }
        }
    }

    override fun onDestroy() {
        // Interrupts a running job and drops any queued ones when the activity goes away.
        work.shutdownNow()
        super.onDestroy()
    }
}
