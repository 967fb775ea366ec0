package site.fendetro.vpn

import android.util.Log
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import site.fendetro.data.model.Server
import site.fendetro.data.model.ServerProtocol

/**
 * Замер отзывчивости выбранных узлов через разовое ядро Xray.
 *
 * Узлы проверяются пачками до [MAX_NODES_PER_BATCH] штук; опрос останавливается
 * на первой пачке, в которой ответил хотя бы один узел.
 */
object ПробаУзлов {

    private const val TAG = "ПробаУзлов"

    /** По одному служебному SOCKS-порту 10810+index на узел. */
    const val MAX_NODES_PER_BATCH = 8

    /** Тяжёлая и последовательная по пачкам проба не должна зависать вечно. */
    private const val ПОЛНЫЙ_ТАЙМАУТ_МС = 30_000L

    /** Первый служебный SOCKS-порт пробы. */
    private const val ПОРТ = 10810

    /**
     * Проверяет пачки узлов в порядке их следования и завершает, едва в какой-нибудь
     * пачке появился ответивший узел — остальные пачки не опрашиваются; без ответа ни
     * у одного узла — переходит к следующей пачке, если она есть.
     *
     * При превышении общего срока возвращает пустой результат.
     */
    suspend fun замерить(
        рабочаяПапка: String,
        узлы: List<Server>
    ): Map<String, Int?> = try {
        withTimeout(ПОЛНЫЙ_ТАЙМАУТ_МС) {
            val пачки = batches(узлы)
            if (пачки.isEmpty()) emptyMap()
            else collectBatchesUntilReachable(пачки) { батч -> замеритьПачку(рабочаяПапка, батч) }
        }
    } catch (e: TimeoutCancellationException) {
        // If the caller itself was cancelled, this rethrows instead of returning an empty map, so
        // only this probe's own 30 s limit is turned into an empty result.
        currentCoroutineContext().ensureActive()
        Log.w(TAG, "проба превысила общий срок")
        emptyMap()
    }

    /**
     * Прогоняет пачки по порядку и отдаёт объединение замеров до первой пачки, где
     * появился живой узел (хоть одно значение не `null`); следующие пачки не
     * запрашиваются. Пустой [замер] у какой-либо пачки обрывает цикл с пустым результатом.
     */
    internal suspend fun collectBatchesUntilReachable(
        батчи: List<List<Server>>,
        замер: suspend (List<Server>) -> Map<String, Int?>
    ): Map<String, Int?> {
        val сумма = LinkedHashMap<String, Int?>()
        for (батч in батчи) {
            currentCoroutineContext().ensureActive()
            val часть = замер(батч)
            // An empty map means the core or the whole batch failed, so earlier partial results
            // are dropped too. A batch where every node answered null still has its keys and does
            // not stop here.
            if (часть.isEmpty()) return emptyMap()
            сумма.putAll(часть)
            // An all-null batch moves on to the next one, and its nulls stay in the merged result.
            if (часть.values.any { it != null }) break
        }
        return сумма
    }

    /** Годные для пробы узлы (без Hysteria2 и демо), разбитые на пачки. */
    internal fun batches(узлы: List<Server>): List<List<Server>> =
        узлы
            .filter { it.protocol != ServerProtocol.HYSTERIA2 && !it.isDemo }
            .chunked(MAX_NODES_PER_BATCH)

    /** Поднимает разовое ядро для пачки и параллельно опрашивает каждый узел через его SOCKS-вход. */
    private suspend fun замеритьПачку(
        рабочаяПапка: String,
        годные: List<Server>
    ): Map<String, Int?> {
        val ядро = XrayBridge(рабочаяПапка)
        if (!ядро.доступен) return emptyMap()
        currentCoroutineContext().ensureActive()
        val старт = ядро.start(конфиг(годные))
        if (старт != null) {
            Log.w(TAG, "ядро для пробы не поднялось: $старт")
            return emptyMap()
        }
        return try {
            // Only the first inbound port is awaited; the other ports of the batch are assumed to
            // open together with it.
            if (!дождатьсяВхода(ПОРТ)) {
                Log.w(TAG, "SOCKS-вход пробы не открылся")
                return emptyMap()
            }
            // If any single query throws, the sibling queries are cancelled and the whole batch
            // comes back empty.
            coroutineScope {
                годные.mapIndexed { i, узел ->
                    async(Dispatchers.IO) { узел.id to запрос(ПОРТ + i, узел) }
                }.awaitAll().toMap()
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the generic catch below does not swallow it; the finally
            // block still stops the core.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "проба не удалась: ${e.message}")
            emptyMap()
        } finally {
            // This runs after any exit once the core has started, including the early return when
            // the port never opens.
            ядро.stop()
        }
    }

    private suspend fun дождатьсяВхода(порт: Int): Boolean {
        // At most 40 tries of a 100 ms connect plus a 50 ms pause, so about 6 s before giving up.
        repeat(40) {
            currentCoroutineContext().ensureActive()
            try {
                Socket().use { it.connect(InetSocketAddress("127.0.0.1", порт), 100) }
                return true
            } catch (e: Exception) {
                delay(50)
            }
        }
        return false
    }

    /** Узел `i` слушает порт `10810+i`; ему же выделен свой outbound. */
    internal fun конфиг(узлы: List<Server>): String {
        val ядро = JSONObject()
        ядро.put("log", JSONObject().put("loglevel", "none"))

        val входы = JSONArray()
        узлы.indices.forEach { i ->
            входы.put(
                JSONObject().apply {
                    put("tag", "in-$i")
                    put("listen", "127.0.0.1")
                    // This port must match the one used in запрос (ПОРТ + i), so a full batch uses
                    // ports 10810 to 10817.
                    put("port", ПОРТ + i)
                    put("protocol", "socks")
                    put("settings", JSONObject().put("udp", false).put("auth", "noauth"))
                }
            )
        }
        ядро.put("inbounds", входы)

        val выходы = JSONArray()
        узлы.forEachIndexed { i, узел ->
            выходы.put(XrayConfigBuilder.proxy(узел).put("tag", "out-$i"))
        }
        выходы.put(JSONObject().put("tag", "block").put("protocol", "blackhole"))
        ядро.put("outbounds", выходы)

        val правила = JSONArray()
        узлы.indices.forEach { i ->
            правила.put(
                JSONObject().apply {
                    put("type", "field")
                    put("inboundTag", JSONArray().put("in-$i"))
                    put("outboundTag", "out-$i")
                }
            )
        }
        ядро.put("routing", JSONObject().put("domainStrategy", "AsIs").put("rules", правила))
        return ядро.toString()
    }

    /** Цели пробы для одного узла. */
    internal fun целиДля(узел: Server): List<String> =
        TrafficProbeContract.targetsFor(узел.толькоРоссийскиеСервисы)

    /** Время до первого принятого ответа через SOCKS-порт узла или `null`. */
    internal suspend fun запрос(порт: Int, узел: Server): Int? {
        val прокси = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", порт))
        // The clock starts before the first target, so a reply from a later target also counts the
        // time spent on the targets that failed.
        val старт = System.currentTimeMillis()
        for (url in целиДля(узел)) {
            val response = TrafficHttpProbe.get(url, прокси)
            if (response != null &&
                TrafficProbeContract.accepts(url, response.isHttps, response.statusCode)
            ) return (System.currentTimeMillis() - старт).toInt()
        }
        Log.w(TAG, "SOCKS-проба порта $порт не прошла")
        return null
    }
}
