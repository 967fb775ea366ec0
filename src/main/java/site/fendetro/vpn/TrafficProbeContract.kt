/*
 * Decides whether traffic gets through by requesting fixed check URLs and accepting only the
 * expected HTTPS responses. anyTargetAccepts tries the targets in list order and stops at the
 * first accepted one; its request argument can be any fetcher, such as probe.
 */
package site.fendetro.vpn

object TrafficProbeContract {
    const val ORDINARY_TARGET = "https://cp.cloudflare.com/generate_204"
    const val ORDINARY_FALLBACK_TARGET = "https://www.gstatic.com/generate_204"
    const val RUSSIAN_TARGET = "https://ya.ru/"

    fun targetsFor(russianOnly: Boolean): List<String> {
        return if (russianOnly) {
            listOf(RUSSIAN_TARGET)
        } else {
            listOf(ORDINARY_TARGET, ORDINARY_FALLBACK_TARGET)
        }
    }

    /**
     * Any target other than the three constants is rejected; for example, a 200 from
     * ORDINARY_TARGET or a 204 from RUSSIAN_TARGET fails.
     */
    fun accepts(target: String, isHttps: Boolean, statusCode: Int): Boolean {
        return isHttps && when (target) {
            ORDINARY_TARGET -> statusCode == 204
            ORDINARY_FALLBACK_TARGET -> statusCode == 204
            RUSSIAN_TARGET -> statusCode == 200
            else -> false
        }
    }

    /** Прямой запрос к [target]: при поднятом туннеле он идёт через туннель. `null` — ответа нет. */
    suspend fun probe(target: String): TrafficHttpResponse? = TrafficHttpProbe.get(target)

    suspend fun anyTargetAccepts(
        russianOnly: Boolean,
        request: suspend (String) -> TrafficHttpResponse?
    ): Boolean {
        for (target in targetsFor(russianOnly)) {
            // A null response moves on to the next target, and false means no target passed.
            val response = request(target)
            if (response != null && accepts(target, response.isHttps, response.statusCode)) {
                return true
            }
        }
        return false
    }
}
