package site.fendetro.data.model

import kotlinx.serialization.Serializable

/**
 * Only password is required to decode; an omitted insecure keeps certificate checks on.
 */
@Serializable
data class Hysteria2Config(
    // Пароль для авторизации
    val password: String,
    // SNI для TLS handshake
    val sni: String? = null,
    // Тип обфускации
    val obfs: String? = null,
    // Пароль для обфускации
    val obfsPassword: String? = null,
    // Пропустить проверку TLS-сертификата
    val insecure: Boolean = false
)
