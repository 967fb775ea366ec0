package site.fendetro.vpn

import android.util.Log

/**
 * Фасад над sing-box libbox. Все обращения к io.nekohasekai.libbox.* идут через
 * рефлексию внутри isAvailable()-ветки — так класс грузится даже без libbox.aar в сборке
 * (AAR опциональна: появляется только при запуске workflow build-with-libbox).
 */
class LibboxBridge(
    private val platform: LibboxPlatform,
    private val basePath: String,
    private val workingPath: String,
    private val tempPath: String
) {

    private companion object {
        const val TAG = "LibboxBridge"
        const val LIBBOX = "io.nekohasekai.libbox.Libbox"
        const val SETUP_OPTIONS = "io.nekohasekai.libbox.SetupOptions"
        const val PLATFORM_INTERFACE = "io.nekohasekai.libbox.PlatformInterface"
    }

    // Объект io.nekohasekai.libbox.BoxService; тип шлюза не упоминаем без AAR.
    private var boxService: Any? = null

    val isAvailable: Boolean get() = EngineAvailability.hasClass(LIBBOX)
    val isRunning: Boolean get() = boxService != null

    /** Поднять туннель по собранному JSON конфигу. Возвращает null при успехе или текст ошибки. */
    fun start(config: String): String? {
        if (!isAvailable) {
            return "libbox.aar не найден. Собери движок (workflow build-with-libbox) и положи в libs/."
        }
        var service: Any? = null
        return try {
            // Setup runs on every start, before newService, so the paths are applied before the
            // service is created.
            setup()
            val libbox = Class.forName(LIBBOX)
            val platformIface = Class.forName(PLATFORM_INTERFACE)
            val newService = libbox.getMethod("newService", String::class.java, platformIface)
            // PlatformInterface cannot be named at compile time, so platform is handed over as a
            // dynamic proxy of that interface.
            service = newService.invoke(null, config, platform.asProxy(platformIface))!!
            service.javaClass.getMethod("start").invoke(service)
            // Assigned only after start succeeds, so a failed start leaves isRunning false.
            boxService = service
            null
        } catch (e: Throwable) {
            // Reflective calls wrap engine errors in InvocationTargetException; its cause carries
            // the engine's own message.
            val cause = e.cause ?: e
            Log.e(TAG, "libbox start failed", cause)
            // A service that was created but failed to start is closed here, since stop never sees it.
            service?.let { s -> runCatching { s.javaClass.getMethod("close").invoke(s) } }
            cause.message ?: "Неизвестная ошибка движка"
        }
    }

    fun stop() {
        // With no running service, stop does nothing.
        val service = boxService ?: return
        runCatching { service.javaClass.getMethod("close").invoke(service) }
            .onFailure { Log.e(TAG, "libbox close failed", it) }
        // Cleared even when close fails, so isRunning always turns false after stop.
        boxService = null
    }

    private fun setup() {
        val libbox = Class.forName(LIBBOX)
        val setupOptionsClass = Class.forName(SETUP_OPTIONS)
        val options = setupOptionsClass.getDeclaredConstructor().newInstance()
        setupOptionsClass.getMethod("setBasePath", String::class.java).invoke(options, basePath)
        setupOptionsClass.getMethod("setWorkingPath", String::class.java).invoke(options, workingPath)
        setupOptionsClass.getMethod("setTempPath", String::class.java).invoke(options, tempPath)
        // Опция есть не во всех версиях libbox, поэтому её отсутствие не считается ошибкой.
        runCatching { setupOptionsClass.getMethod("setFixAndroidStack", Boolean::class.java).invoke(options, true) }
        libbox.getMethod("setup", setupOptionsClass).invoke(null, options)
    }
}
