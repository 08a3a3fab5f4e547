/*
 * Downloads a widget package over HTTP into a local file and reads its application id from the
 * archive's config.xml. It then opens an SDB session to the TV, pushes the package to the tool
 * directory the TV reports, and runs the install command. The shell reply becomes a verdict and a
 * message. Progress and status text go out through caller-supplied callbacks, and failures surface
 * as SdbException. Every id and remote path passes through safeAppId or safeRemote before it
 * reaches a shell command line.
 */
package ru.dorlavo.installer

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipFile

/** Установка пакета Mir Kino на телевизор Samsung Tizen через SDB. */
object StoreInstall {
    /** Адрес пакета в магазине; системное свойство installer.packageUrl заменяет его. */
    val PACKAGE_URL: String get() = System.getProperty("installer.packageUrl", "http://203.0.113.10/dl/tizen")
    const val FALLBACK_ID = "MoonfinApp.moonfin"

    /**
     * Streams the body into dest in 64 KiB chunks. total is the Content-Length, or -1 when the
     * server sends none, so onProgress can receive a negative total.
     */
    fun download(dest: File, onProgress: (done: Long, total: Long) -> Unit): File {
        val conn = URL(PACKAGE_URL).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 120_000
        conn.instanceFollowRedirects = true
        conn.connect()
        try {
            if (conn.responseCode !in 200..299) {
                throw SdbException("Магазин не отдал пакет (${conn.responseCode}).")
            }
            val total = conn.contentLengthLong
            dest.outputStream().use { output ->
                conn.inputStream.use { input ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        done += n
                        onProgress(done, total)
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
        // Checked after the connection closes: a body under 1024 bytes, such as a 500-byte error
        // page, is rejected even with a 2xx status.
        if (dest.length() < 1024) throw SdbException("Скачанный пакет пустой.")
        return dest
    }

    /** Достаём Tizen application id из config.xml, иначе известный fallback. */
    fun applicationId(wgt: File): String = try {
        ZipFile(wgt).use { zip ->
            val entry = zip.getEntry("config.xml") ?: return FALLBACK_ID
            val xml = zip.getInputStream(entry).reader().readText()
            // Takes the first id="..." inside a tizen:application tag; [^>]* keeps the match
            // within that one tag.
            Regex("""tizen:application[^>]*\bid="([^"]+)"""")
                .find(xml)?.groupValues?.get(1)?.takeIf { it.isNotBlank() }
                ?: FALLBACK_ID
        }
    } catch (_: Exception) { FALLBACK_ID }

    /** Передаём .wgt на телевизор и ставим его через vd_appinstall. */
    fun install(tvIp: String, wgt: File, onLine: (String) -> Unit) {
        val appId = safeAppId(applicationId(wgt))
        onLine("Пакет $appId")
        SdbClient(tvIp).use { sdb ->
            sdb.connect()
            onLine("Телевизор ответил.")

            // Looks for sdk_toolpath:<path> in the reply; if the command fails or the key is
            // missing, the default tool directory is used.
            val capability = runCatching { sdb.shell("0 capability") }.getOrDefault("")
            val tool = Regex("sdk_toolpath:(\\S+)")
                .find(capability)?.groupValues?.get(1)
                ?: "/home/owner/share/tmp/sdk_tools"
            val duid = runCatching { sdb.shell("0 getduid") }.getOrDefault("").trim()
            // A reply of "closed" is treated as no DUID and is not shown.
            if (duid.isNotEmpty() && !duid.equals("closed", true)) onLine("DUID $duid")

            val remote = safeRemote(tool)
            onLine("Передаём пакет…")
            // Сообщаем о ходе передачи раз в каждые 10%
            var bucket = -1
            sdb.push(wgt, remote) { done, total ->
                if (total > 0) {
                    val step = (10 * done / total).toInt()
                    if (step != bucket) { bucket = step; onLine("Передано ${100 * done / total}%") }
                }
            }

            onLine("Ставим…")
            // appId and remote have already passed the character filters, so neither can carry
            // spaces or separators into this command.
            val reply = sdb.shell("0 vd_appinstall $appId $remote")
            onLine(explain(reply))
            if (!success(reply)) throw SdbException(explain(reply))
        }
    }

    fun probe(tvIp: String, onLine: (String) -> Unit) {
        SdbClient(tvIp).use { sdb ->
            sdb.connect()
            onLine("Телевизор ответил.")
            val capability = runCatching { sdb.shell("0 capability") }
                .getOrDefault("").trim()
            val duid = runCatching { sdb.shell("0 getduid") }
                .getOrDefault("").trim()
            if (duid.isNotEmpty() && !duid.equals("closed", true)) onLine("DUID $duid")
            // When neither branch matches, nothing beyond the connection line is reported.
            when {
                capability.contains("sdk_toolpath:") ->
                    onLine("Телевизор готов принять пакет.")
                capability.equals("closed", true) || duid.equals("closed", true) ->
                    onLine(
                        "Связь есть. Служебные команды телевизор закрыл. " +
                            "Установку всё равно можно пробовать."
                    )
            }
        }
    }

    /** Удаляем приложение с телевизора по его id. */
    fun uninstall(tvIp: String, appId: String, onLine: (String) -> Unit) {
        val id = safeAppId(appId)
        onLine("Удаляем $id")
        SdbClient(tvIp).use { sdb ->
            sdb.connect()
            val reply = sdb.shell("0 vd_appuninstall $id")
            onLine(explain(reply))
            if (!success(reply)) throw SdbException(explain(reply))
        }
    }

    /**
     * Whole-string match: an id with any other character, or longer than 80, is replaced by
     * FALLBACK_ID rather than rejected.
     */
    fun safeAppId(id: String): String =
        if (Regex("[A-Za-z0-9._-]{1,80}").matches(id)) id else FALLBACK_ID

    fun safeRemote(tool: String): String {
        // For example, " /opt/tools/ " becomes /opt/tools/mir-kino.wgt. A path with spaces, or one
        // not starting with /, falls back to the fixed location.
        val remote = tool.trim().trimEnd('/') + "/mir-kino.wgt"
        if (Regex("^/[A-Za-z0-9._/-]{1,180}$").matches(remote)) return remote
        return "/home/owner/share/tmp/sdk_tools/mir-kino.wgt"
    }

    fun success(reply: String): Boolean {
        val text = reply.lowercase()
        val failed = text.contains("fail") || text.contains("error") ||
            text.contains("not permitted")
        val ok = text.contains("install completed") || text.contains("successfully") ||
            text.contains("install_percent:100")
        // Failure words win, so "install completed with error" counts as a failure.
        return ok && !failed
    }

    fun explain(reply: String): String {
        val r = reply.trim().ifBlank { "Телевизор не прислал результат." }
        val low = r.lowercase()
        // The hint is prefixed to the trimmed reply; when no keyword matches, the reply is
        // returned unchanged.
        val hint = when {
            "certificate" in low || "signature" in low ->
                "Пакет не подписан для этого телевизора."
            "closed" in low ->
                "Телевизор закрыл соединение. Проверьте Host PC IP и перезагрузите его."
            else -> ""
        }
        return if (hint.isEmpty()) r else "$hint $r"
    }
}
