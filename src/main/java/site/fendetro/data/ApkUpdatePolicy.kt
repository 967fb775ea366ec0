/*
 * Vets APK update downloads. allowedUrl checks the download address, and rejection compares the
 * installed app with the downloaded archive. rejection returns a Russian message for the first
 * failed check, or null when the update may go ahead.
 */
package site.fendetro.data

import java.net.URI
import java.util.Locale

object ApkUpdatePolicy {
    private val allowedHosts = setOf(
        "primary.example", "mirror.example", "cdn.mirror.example",
        "dl.mirror.example", "app.mirror.example", "ru-cdn.mirror.example"
    )
    /**
     * Any parse error or thrown exception gives false. A URL passes only with https, a listed host
     * compared case-insensitively, no user info, no fragment, and a path ending in .apk in any
     * case. The port must be the default, 443, or 8443 on just two hosts.
     */
    fun allowedUrl(value: String): Boolean = runCatching {
        val uri = URI(value)
        uri.scheme == "https" && uri.host?.lowercase(Locale.ROOT) in allowedHosts &&
            uri.rawUserInfo == null &&
            (uri.port == -1 || uri.port == 443 ||
                (uri.port == 8443 && uri.host?.lowercase(Locale.ROOT) in setOf("dl.mirror.example", "app.mirror.example"))) &&
            uri.fragment == null && uri.path.endsWith(".apk", true)
    }.getOrDefault(false)

    fun rejection(
        installedPackage: String, archivePackage: String, installedVersion: Long,
        archiveVersion: Long, expectedVersion: Int,
        installedSigners: Set<String>, archiveSigners: Set<String>
    ): String? = when {
        installedPackage != "site.fendetro" ->
            "Тестовую сборку нельзя обновить как основное приложение."
        archivePackage != installedPackage ->
            "Обновление имеет другой идентификатор приложения. Установка отменена."
        // The archive must equal the expected version and also be newer than the installed one.
        // For example, installed 5, expected 6, archive 6 passes, while archive 7 is rejected.
        archiveVersion != expectedVersion.toLong() || archiveVersion <= installedVersion ->
            "Версия скачанного APK не соответствует обновлению."
        // An empty installed signer set always rejects, even if the archive's set is also empty.
        installedSigners.isEmpty() || archiveSigners != installedSigners ->
            "Подпись обновления не совпадает с установленным приложением."
        else -> null
    }
}
