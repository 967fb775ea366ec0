/*
 * Holds account data decoded from JSON by kotlinx.serialization, mapping snake_case keys to
 * properties and nesting subscriptions as AccountSub entries.
 */
package site.fendetro.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys decode without error.
 */
@Serializable
data class AccountInfo(
    val login: String = "",
    @SerialName("tg_linked") val tgLinked: Boolean = false,
    @SerialName("tg_username") val tgUsername: String = "",
    val subscriptions: List<AccountSub> = emptyList(),
    /** URL личного кабинета на сайте. */
    @SerialName("web_account_url") val webAccountUrl: String? = null,
)
