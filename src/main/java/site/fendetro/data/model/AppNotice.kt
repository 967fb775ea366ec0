package site.fendetro.data.model

import kotlinx.serialization.Serializable

/**
 * Сообщение пользователю. An id of 0 or below is never shown; a blank url leaves the dialog
 * without its button.
 */
@Serializable
data class AppNotice(
    val id: Int = 0,
    val title: String = "",
    val body: String = "",
    val url: String = "",
    // Надпись кнопки ссылки; пустая — «Открыть».
    val button: String = "",
)
