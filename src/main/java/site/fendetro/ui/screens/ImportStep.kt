package site.fendetro.ui.screens

/**
 * Состояния зашедшего в раздел проекта: выбор — есть
 * ключ или нет; далее ветка «нет» (покупка) или ввод своего ключа.
 */
internal enum class ImportStep { CHOICE, BUY, HAVE }
