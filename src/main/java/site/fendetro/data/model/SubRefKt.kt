@file:JvmName("SubRefKt")

package site.fendetro.data.model

// Обновляет подписку с таким id (пустой label не затирает прежний) или добавляет новую в конец.
fun List<SubRef>.плюс(id: String, url: String, label: String = ""): List<SubRef> {
    if (any { it.id == id }) {
        // Every entry with this id is updated in place; daysLeft and list order stay unchanged.
        return map { if (it.id == id) it.copy(url = url, label = label.ifBlank { it.label }) else it }
    }
    return this + SubRef(id, url, label)
}
