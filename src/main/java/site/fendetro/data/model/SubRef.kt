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

// Обновляет подписку с таким id (пустой label не затирает прежний) или добавляет новую в конец.
fun List<SubRef>.плюс(id: String, url: String, label: String = ""): List<SubRef> {
    if (any { it.id == id }) {
        // Every entry with this id is updated in place; daysLeft and list order stay unchanged.
        return map { if (it.id == id) it.copy(url = url, label = label.ifBlank { it.label }) else it }
    }
    return this + SubRef(id, url, label)
}
