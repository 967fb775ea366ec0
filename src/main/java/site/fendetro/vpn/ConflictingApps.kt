/*
 * Flags installed apps whose display name or package name contains any keyword from a fixed list,
 * and returns the display names of the matches. Matching is a lowercase substring search, so a key
 * also matches anywhere inside a longer word.
 */
package site.fendetro.vpn

/** Известные банки/госсервисы/маркетплейсы/операторы, конфликтующие с VPN. Ключи — подстроки
 *  lower-case, матчатся по обоим элементам пары (название и package name). */
object ConflictingApps {
    /**
     * Keys are written in lowercase Latin and Cyrillic, because only the inputs are lowercased
     * before comparison and the keys never are.
     */
    private val conflictKeywords = listOf(
        // банки
        "sberbank","sberpay","sber","сбер","vtb","втб","tinkoff","tbank","тинькофф","т-банк",
        "alfabank","альфа-банк","альфабанк","gazprombank","газпромбанк","raiffeisen","райффайзен",
        "psbank","промсвязьбанк","rosbank","росбанк","sovcombank","совкомбанк","pochtabank","почта банк",
        "rshb","россельхозбанк","otkritie","открытие","mkb","мкб","uralsib","уралсиб","homecredit","хоум",
        "ozonbank","озон банк","yoomoney","юmoney","юмани",
        // госуслуги / налоги / соцсервисы
        "gosuslugi","госуслуги","nalog","налог","mos.ru","ru.mos","москва","emias","емиас","gibdd","гибдд",
        "pfr","sfr","пенсионный",
        // маркетплейсы / доставка
        "ozon","озон","wildberries","вайлдберриз","avito","авито","sbermarket","kuper","купер",
        "samokat","самокат","perekrestok","перекрёсток","перекресток","vkusvill","вкусвилл",
        "megamarket","мегамаркет","dnsshop","dns-shop","cdek","сдэк",
        // телеком
        "mts","мтс","megafon","мегафон","beeline","билайн","tele2","теле2"
    )

    fun найти(установленные: List<Pair<String, String>>): List<String> {
        // Each pair is (display name, package name). An empty list yields an empty result, and
        // duplicate pairs appear twice.
        return установленные.filter { (name, pkg) ->
            val n = name.lowercase(); val p = pkg.lowercase()
            conflictKeywords.any { n.contains(it) || p.contains(it) }
        }.map { it.first }
    }
}
