package site.fendetro.vpn

/** Проверка наличия движка в classpath без линковки на него. */
object EngineAvailability {
    fun hasClass(name: String): Boolean = runCatching {
        // initialize=false loads the class without running static initializers; any lookup failure
        // yields false.
        Class.forName(name, /*initialize*/ false, EngineAvailability::class.java.classLoader)
    }.isSuccess
}
