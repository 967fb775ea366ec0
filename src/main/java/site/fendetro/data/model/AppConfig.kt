package site.fendetro.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Общий конфиг приложения. */
@Serializable
data class AppConfig(
    @SerialName("telegram_bot") val telegramBot: String? = null,
    @SerialName("support_url") val supportUrl: String? = null,
    val announcement: String? = null,
    @SerialName("min_version_code") val minVersionCode: Int = 0,
    /** URL личного кабинета на сайте. */
    @SerialName("web_account_url") val webAccountUrl: String? = null,
    /** Движок прокси. */
    val engine: String? = null,
)
