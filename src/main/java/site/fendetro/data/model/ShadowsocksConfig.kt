package site.fendetro.data.model

import kotlinx.serialization.Serializable

/**
 * Decoding needs method and password; both plugin fields may be omitted.
 */
@Serializable
data class ShadowsocksConfig(
    // Метод шифрования
    val method: String,
    val password: String,
    // Идентификатор плагина
    val plugin: String? = null,
    // Опции плагина
    val pluginOpts: String? = null
)
