package site.fendetro.vpn

/**
 * Единый источник списков маршрутизации.
 *
 * Те же домены использует [SingboxConfigBuilder]. Домены записаны без
 * подстановочных знаков (`*`): они идут в правила по суффиксу домена.
 */
object RoutingLists {

    /** Домены TikTok. */
    val TIKTOK = listOf(
        "tiktok.com", "tiktokv.com", "tiktokcdn.com", "byteoversea.com",
        "ibyteimg.com", "ibytedtos.com", "bytedance.com", "musical.ly",
        "tiktokcdn-us.com", "tiktokcdn-eu.com", "ttwstatic.com", "muscdn.com",
        "byteintlapi.com", "tiktokv.us", "tiktokw.us", "ttlivecdn.com",
        "isnssdk.com", "tiktokmusic.app",
    )

    /** Домены Instagram и смежных сервисов Meta. */
    val INSTAGRAM = listOf(
        "instagram.com", "cdninstagram.com", "instagr.am", "ig.me",
        "fbcdn.net", "facebook.com", "fb.com", "fbsbx.com",
        "threads.net", "threads.com",
    )

    /** Соцсети: TikTok и Instagram вместе. */
    val СОЦСЕТИ = TIKTOK + INSTAGRAM

    /** РФ-сервисы в обход туннеля. */
    val RU_DIRECT = listOf(
        "provider.example", "provider-mirror.example", "provider-alt.example",
        // Поисковики и сервисы экосистемы
        "yandex.ru", "yandex.net", "yandex.com", "ya.ru", "yastatic.net",
        "yandex.st", "mcdn.yandex.net", "storage.yandexcloud.net",
        // Маркетплейсы и доставка
        "ozon.ru", "ozone.ru", "ozon.com", "ozonusercontent.com", "ozon.travel",
        "wildberries.ru", "wb.ru", "wbbasket.ru", "wbstatic.net",
        "samokat.ru", "perekrestok.ru", "5ka.ru", "x5.ru",
        "vkusvill.ru", "delivery-club.ru", "sbermarket.ru", "kuper.ru",
        "lavka.yandex.ru", "megamarket.ru",
        "dns-shop.ru", "mvideo.ru", "eldorado.ru",
        // Банки
        "sber.ru", "sberbank.ru", "sberbank.com", "sbrf.ru", "sberdevices.ru",
        "vtb.ru", "vtb24.ru",
        "tinkoff.ru", "tbank.ru", "tcsbank.ru",
        "alfabank.ru", "alfabank.com",
        "raiffeisen.ru", "gazprombank.ru", "psbank.ru", "open.ru",
        "rshb.ru", "sovcombank.ru", "mkb.ru", "pochtabank.ru",
        "rosbank.ru", "uralsib.ru", "homecredit.ru",
        // Госуслуги и гос-сервисы
        "gosuslugi.ru", "gov.ru", "nalog.ru", "nalog.gov.ru", "mos.ru",
        "emias.info", "pfr.gov.ru", "sfr.gov.ru", "mvd.ru", "rt.ru",
        "vec.etu.ru",
        // Соцсети и почта
        "vk.com", "vk.ru", "vkontakte.ru", "userapi.com", "vk-cdn.net",
        "mycdn.me", "vkuser.net", "vkuservideo.net",
        "mail.ru", "list.ru", "ok.ru", "odnoklassniki.ru",
        // Объявления
        "avito.ru", "avito.st", "cian.ru", "drom.ru", "auto.ru",
        // Операторы связи
        "mts.ru", "megafon.ru", "beeline.ru", "tele2.ru", "t2.ru",
        // Платежи
        "yoomoney.ru", "qiwi.com", "cloudpayments.ru", "ozonbank.ru",
        "sber.world",
        "cdek.ru", "pochta.ru", "russianpost.ru", "esia.gosuslugi.ru",
        // Медиа и стриминг
        "kinopoisk.ru", "ivi.ru", "okko.tv", "smotrim.ru", "rutube.ru",
        "1tv.ru", "vgtrk.ru",
        "premier.one", "more.tv", "start.ru", "wink.ru", "dzen.ru",
        // Карты и геосервисы
        "2gis.ru", "2gis.com",
        "hh.ru", "rambler.ru", "gismeteo.ru", "aliexpress.ru", "citilink.ru",
        "terratraf.io",
        // Аналитика и смежные домены
        "t-tech.team", "gravityfield.ai", "diginetica.net", "retailrocket.net",
        "flocktory.com", "mindbox.cloud", "appsflyer.com", "onelink.me",
        "branch.io", "adjust.com", "adjust.io",
        // IP-детект — напрямую, не через прокси
        "2ip.ru", "2ip.io", "ip-api.com", "ipify.org", "ipinfo.io",
    )

    /** Блок рекламы и метрик по суффиксам доменов. */
    val AD_BLOCK = listOf(
        "doubleclick.net", "googlesyndication.com", "googleadservices.com",
        "google-analytics.com", "googletagmanager.com", "googletagservices.com",
        "adservice.google.com", "adservice.google.ru",
        "an.yandex.ru", "mc.yandex.ru",
        "ads.vk.com", "top-fwz1.mail.ru", "top100.rambler.ru", "counter.rambler.ru",
        "criteo.com", "criteo.net", "taboola.com", "outbrain.com", "mgid.com",
        "popads.net", "propellerads.com",
        "adcolony.com", "applovin.com", "unityads.unity3d.com", "chartboost.com",
        "ironsrc.com", "mopub.com",
        // Аналитика и отслеживание
        "moatads.com", "scorecardresearch.com",
        "adsrvr.org", "rubiconproject.com", "pubmatic.com", "openx.net",
        "casalemedia.com", "smartadserver.com", "adform.net", "adroll.com",
        "bidswitch.net", "media.net", "yieldmo.com", "sharethrough.com",
        "spotxchange.com", "teads.tv", "amazon-adsystem.com",
        "adnxs.com", "bluekai.com", "rlcdn.com",
        // Верификация рекламы
        "adsafeprotected.com", "doubleverify.com", "serving-sys.com",
        // FB/Meta — трекинг
        "connect.facebook.net", "an.facebook.com",
    )
}
