package site.fendetro.data.model

// Запасной белый список имён серверов.
val WHITE_LIST_FALLBACK_NAMES = setOf("Благовест", "Врата", "Подворье", "Держава")
