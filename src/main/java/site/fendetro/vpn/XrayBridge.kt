package site.fendetro.vpn

import android.util.Log
import org.json.JSONObject

/**
 * Тонкий мост к ядру Xray ([libXray.LibXray]).
 *
 * Ядро вызывается через рефлексию; [доступен] лишь проверяет, что класс ядра есть в сборке.
 * Ядро получает готовый Xray JSON из [XrayConfigBuilder].
 */
class XrayBridge(private val datDir: String) {

    /** Ядро вошло в эту сборку, и его вообще можно звать. */
    val доступен: Boolean get() = EngineAvailability.hasClass(ЯДРО)

    /**
     * Identity check: another bridge instance reports false even while the shared core runs.
     */
    val работает: Boolean get() = synchronized(coreLock) { owner === this }

    /**
     * Поднимает ядро на [config]. [beforeStart] вызывается **перед** запуском ядра,
     * под тем же замком.
     *
     * `null` — поднялось, строка — почему. Причину всегда можно показать человеку.
     */
    fun start(config: String, beforeStart: () -> Unit = {}): String? {
        synchronized(coreLock) {
            // Ядро у процесса одно — и владелец у него тоже один.
            if (!доступен) return "Ядро Xray не входит в эту сборку"
            // owner lives in the companion, so a core started by any bridge blocks every other
            // start in the process.
            if (owner != null) return "Ядро Xray уже запущено"

            val payload = JSONObject().put("datDir", datDir).put("xrayJson", config)
            // If beforeStart throws, owner is still null and the core was never asked to run.
            beforeStart()
            // Set before runXray so that the stop() after a failed run passes its identity check
            // and sends stopXray.
            owner = this
            val ошибка = вызвать("runXray", payload)
            if (ошибка != null) stop()
            return ошибка
        }
    }

    fun stop() {
        synchronized(coreLock) {
            if (owner !== this) return
            // owner is cleared even when stopXray fails, so a later start is not locked out.
            val ошибка = вызвать("stopXray", payload = null)
            if (ошибка != null) Log.e(TAG, "остановка ядра: $ошибка")
            owner = null
        }
    }

    /** Проверка конфига ядром без поднятия туннеля. */
    fun проверить(config: String): String? =
        вызвать("testXray", JSONObject().put("xrayJson", config))

    /** `null` — успех, строка — понятная причина отказа. */
    private fun вызвать(метод: String, payload: JSONObject?): String? {
        return try {
            val request = JSONObject().apply {
                put("apiVersion", ВЕРСИЯ)
                put("method", метод)
                payload?.let { put("payload", it) }
            }

            // The class is looked up on every call; without it the catch returns the exception
            // message instead of throwing.
            val raw = Class.forName(ЯДРО)
                .getMethod("invoke", String::class.java)
                .invoke(null, request.toString()) as? String

            when {
                raw.isNullOrBlank() -> "Ядро не ответило на «$метод»"
                // A reply that lacks "success" counts as a refusal.
                JSONObject(raw).optBoolean("success", false) -> null
                else -> JSONObject(raw).optString("error")
                    .ifBlank { "Ядро отклонило «$метод»" }
            }
        } catch (t: Throwable) {
            // Рефлексия заворачивает настоящую ошибку ядра в cause.
            val cause = t.cause ?: t
            Log.e(TAG, "вызов «$метод» не удался", cause)
            cause.message ?: "Неизвестная ошибка ядра"
        }
    }

    companion object {
        const val TAG = "XrayBridge"

        /** Версия протокола вызовов ядра. */
        const val ВЕРСИЯ = 2

        const val ЯДРО = "libXray.LibXray"

        /** Интерфейс, через который ядро просит защитить свои сокеты. */
        const val ЗАЩИТА = "libXray.DialerController"

        /** Мост, который сейчас владеет ядром. */
        private var owner: XrayBridge? = null
        private val coreLock = Any()
    }
}
