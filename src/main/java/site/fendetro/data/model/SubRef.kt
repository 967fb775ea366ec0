package site.fendetro.data.model

import kotlinx.serialization.Serializable

/**
 * Ссылка на подписку.
 */
@Serializable
data class SubRef(
    val id: String,
    val url: String,
    val label: String = "",
    // Дней до окончания.
    val daysLeft: Int? = null,
) {
    /**
     * Blank or whitespace-only labels fall back to the default title.
     */
    val title: String get() = label.ifBlank { "Подписка" }
}
