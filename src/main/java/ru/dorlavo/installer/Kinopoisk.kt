package ru.dorlavo.installer

import java.io.File

/** Приложение, которое ставит установщик: проверка, установка и удаление на выбранном телевизоре. */
object Kinopoisk {

    /** Скачиваем пакет из магазина во временный файл и ставим его; файл удаляется после. */
    fun install(tvIp: String, onLine: (String) -> Unit) {
        val wgt = File.createTempFile("package", ".wgt")
        try {
            var shown = ""
            StoreInstall.download(wgt) { done, total ->
                val amount = if (total > 0) "${100 * done / total}%" else "${done / 1024} КБ"
                if (amount != shown) { shown = amount; onLine("\u0421\u043A\u0430\u0447\u0430\u043D\u043E $amount") }
            }
            StoreInstall.install(tvIp, wgt, onLine)
        } finally {
            wgt.delete()
        }
    }

    /** Связь с телевизором, затем есть ли приложение в его списке (vd_applist). */
    fun installed(tvIp: String, onLine: (String) -> Unit) {
        StoreInstall.probe(tvIp, onLine)
        val list = SdbClient(tvIp).use { sdb ->
            sdb.connect()
            sdb.shell("0 vd_applist").trim()
        }
        val id = StoreInstall.FALLBACK_ID
        onLine(
            when {
                list.isEmpty() || list.equals("closed", true) -> StoreInstall.explain(list)
                id in list.split(Regex("\\s+")) -> "Установлен $id"
                else -> "Нет $id на телевизоре"
            }
        )
    }

    fun uninstall(tvIp: String, onLine: (String) -> Unit) =
        StoreInstall.uninstall(tvIp, StoreInstall.FALLBACK_ID, onLine)
}
