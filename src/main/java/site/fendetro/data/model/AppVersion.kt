package site.fendetro.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Версия приложения на зеркалах. Every field has a default, so a partial answer still decodes;
 * a missing version code reads as 0, which no build takes for an update.
 */
@Serializable
data class AppVersion(
    @SerialName("version_code") val versionCode: Int = 0,
    @SerialName("version_name") val versionName: String = "",
    val mandatory: Boolean = false,
    val notes: String = "",
    /** Адрес APK; ApkUpdater скачивает его, только если пропускает ApkUpdatePolicy. */
    @SerialName("apk_url") val apkUrl: String = "",
)
