package site.fendetro.vpn

import android.util.Log

/**
 * [CalvoRixBridge] — мост между Android-тоннелем и нативным
 * двигателем пакетов `calvorix`.
 *
 * Если в этой сборке двигатель не вошёл, [start] вернёт понятную ошибку.
 *
 * Все вызовы — через [Class.forName], а не через прямой `import`: тогда файл
 * компилируется и без двигателя.
 */
class CalvoRixBridge {

    /** Запущен ли двигатель сейчас. */
    private var запущено = false

    /** Доступен ли двигатель в этой сборке (есть ли класс `calvorix.Calvorix`). */
    val доступен: Boolean get() = EngineAvailability.hasClass(ПЕРЕДАТЧИК)

    /**
     * Передаёт двигателю TUN-дескриптор [fd] и [mtu]; пакеты уходят на
     * локальный адрес `127.0.0.1:[port]` (SOCKS-вход ядра).
     *
     * @return `null` при успехе, иначе текст ошибки.
     */
    fun start(fd: Int, mtu: Int, port: Int): String? {
        // Checked before any reflection, so a build without the engine gets a readable message
        // instead of class-loading error text.
        if (!доступен) {
            return "Передатчик пакетов не входит в эту сборку"
        }
        return try {
            val класс = Class.forName(ПЕРЕДАТЧИК)
            val метод = класс.getMethod(
                "start",
                Long::class.javaPrimitiveType,
                String::class.java,
                Long::class.javaPrimitiveType,
            )
            // fd and mtu are widened to Long to match the (long, String, long) signature looked up
            // above. A null, blank or non-String result counts as success.
            val ошибка = метод.invoke(null, fd.toLong(), "127.0.0.1:$port", mtu.toLong()) as? String
            if (ошибка.isNullOrBlank()) {
                запущено = true
                null
            } else {
                Log.e(TAG, "передатчик не запустился: $ошибка")
                ошибка
            }
        } catch (t: Throwable) {
            // Method.invoke wraps the engine's own exception in InvocationTargetException, and its
            // cause carries the real message.
            val причина = t.cause ?: t
            Log.e(TAG, "не удалось запустить передатчик", причина)
            причина.message ?: "Неизвестная ошибка передатчика"
        }
    }

    /** Останавливает двигатель. */
    fun stop() {
        // Only a successful start sets the flag. It is cleared even when the engine's stop fails,
        // so a second stop does nothing.
        if (!запущено) return
        runCatching {
            Class.forName(ПЕРЕДАТЧИК).getMethod("stop").invoke(null)
        }.onFailure { Log.e(TAG, "не удалось остановить передатчик", it) }
        запущено = false
    }

    private companion object {
        const val TAG = "CalvoRix"
        const val ПЕРЕДАТЧИК = "calvorix.Calvorix"
    }
}
