package site.fendetro.vpn

import java.net.InetSocketAddress
import java.net.Socket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

import site.fendetro.data.model.Server
import site.fendetro.data.model.VlessTransport

/**
 * Определяет, похоже ли, что у оператора включён режим «только белый список»,
 * и помогает выбрать сервер для обхода.
 *
 * Логика: пробуем соединиться с небольшим списком заведомо белых мишеней.
 * Если ни одна не доступна — у телефона, скорее всего, просто нет сети.
 * Если белые доступны, а обычные адреса — нет, то пропускается только
 * белый список.
 */
object БелыеСписки {

    private const val ТАЙМАУТ_МС = 2500

    private val БЕЛЫЕ = listOf(
        "gosuslugi.ru" to 443,
        "ya.ru" to 443,
        "mail.ru" to 443,
    )

    // Обычные адреса вне белого списка: их доступность означает открытый интернет.
    private val ОБЫЧНЫЕ = listOf(
        "1.1.1.1" to 443,
        "8.8.8.8" to 443,
        "9.9.9.9" to 443,
    )

    /**
     * true, если белые адреса доступны, а обычные — нет.
     *
     * @param защитить вызывается для каждого сокета до соединения (например,
     *   VpnService.protect), чтобы проба не ушла в собственный туннель.
     */
    suspend fun похоже(защитить: ((Socket) -> Unit)? = null): Boolean =
        withContext(Dispatchers.IO) {
            // If no whitelisted target answers, the result is false without probing the ordinary
            // list, so a phone with no network is never reported as whitelist-only.
            if (!естьОтвет(БЕЛЫЕ, защитить)) {
                false
            } else {
                !естьОтвет(ОБЫЧНЫЕ, защитить)
            }
        }

    /** Пробует подключиться к списку целей параллельно, возвращает true, если
     *  хоть одна успешно откликнулась. */
    private suspend fun естьОтвет(
        адреса: List<Pair<String, Int>>,
        защитить: ((Socket) -> Unit)?,
    ): Boolean = coroutineScope {
        // The targets are probed in parallel, so each list takes at most about one 2500 ms
        // timeout, and the whole check about 5 s.
        адреса.map { (хост, порт) -> async { достучаться(хост, порт, защитить) } }
            .awaitAll()
            .any { it }
    }

    private fun достучаться(хост: String, порт: Int, защитить: ((Socket) -> Unit)?): Boolean =
        try {
            val socket = Socket()
            socket.use {
                // The protect callback must run before connect, or the probe would go through the
                // tunnel.
                защитить?.invoke(it)
                it.connect(InetSocketAddress(хост, порт), ТАЙМАУТ_МС)
            }
            true
        } catch (e: Exception) {
            // Any failure counts as unreachable, including DNS errors, timeouts, refusals and
            // exceptions thrown by the protect callback.
            false
        }

    /**
     * Выбирает сервер для обхода белого списка. Приоритет:
     *  1. белый сервер без российского выхода
     *  2. белый резервный сервер без российского выхода
     *  3. любой белый резервный сервер
     *  4. VLESS XHTTP сервер с доменным именем (не IP)
     *
     * Возвращает null, если подходящего сервера нет.
     */
    fun узелОбхода(servers: List<Server>): Server? {
        // Tiers are tried in order, and within a tier the first match in list order wins; an empty
        // list gives null.
        return servers.firstOrNull { it.белый && !это_РФ_выход(it) }
            ?: servers.firstOrNull { it.белыйРезерв && !это_РФ_выход(it) }
            ?: servers.firstOrNull { it.белыйРезерв }
            ?: servers.firstOrNull {
                it.vless?.transport == VlessTransport.XHTTP && !it.host.этоАдрес()
            }
    }

    private fun это_РФ_выход(s: Server): Boolean = s.толькоРоссийскиеСервисы

    /** Проверяет, является ли строка IPv4-адресом (а не доменным именем). */
    private fun String.этоАдрес(): Boolean {
        // Четыре непустые части из одних цифр, разделённые точками
        return split(".").size == 4 && split(".").all { part ->
            part.isNotEmpty() && part.all { it.isDigit() }
        }
    }
}
