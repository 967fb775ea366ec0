/*
 * Pins the pure rules behind ApkUpdater, none of which touch the network or the package manager.
 * ApkUpdatePolicy.allowedUrl decides which download addresses are accepted. rejection returns a
 * message for a mismatched archive. UpdateStatus turns a phase and byte counts into a button
 * label, a percent and a busy flag.
 */
package site.fendetro.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import site.fendetro.data.ApkUpdatePolicy.allowedUrl

/** What ApkUpdater downloads and installs, and what its dialogs show while it does. */
@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    @Test
    fun onlyHttpsApkAddressesOnTheUpdateHostsAreDownloaded() {
        // Accepted: https, an update host, a .apk path, with host and extension matched without
        // regard to case, and a port this host is allowed (8443 for the mirror, 443 for the
        // primary).
        assertTrue(allowedUrl("https://dl.mirror.example:8443/app/FendeTro-33.apk"))
        assertTrue(allowedUrl("https://CDN.Mirror.example/x/FendeTro.APK"))
        assertTrue(allowedUrl("https://primary.example:443/a.apk"))
        // Each refused address breaks one rule: plain http, a lookalike host suffix, a port this
        // host does not use, user info, a fragment, a wrong extension, a space, and the empty
        // string. The address is the assert message, so a failure names it.
        listOf(
            "http://dl.mirror.example/a.apk",
            "https://mirror.example.evil.example/a.apk",
            "https://primary.example:8443/a.apk",
            "https://me@dl.mirror.example/a.apk",
            "https://dl.mirror.example/a.apk#x",
            "https://dl.mirror.example/a.apk.zip",
            "https://dl.mirror.example/a b.apk",
            "",
        ).forEach { assertFalse(it, allowedUrl(it)) }
    }

    @Test
    fun anUpdateIsTheSameAppInExactlyTheOfferedNewerVersionSignedAlike() {
        // The defaults describe an acceptable update: same package, installed 32, archive 33 equal
        // to the offered 33, and the same single signer. Each case changes one argument.
        fun rejection(
            installed: String = "site.fendetro", archive: String = installed, installedVersion: Long = 32,
            archiveVersion: Long = 33, offered: Int = 33, installedSigners: Set<String> = setOf("a1"), archiveSigners: Set<String> = setOf("a1"),
        ) = ApkUpdatePolicy.rejection(installed, archive, installedVersion, archiveVersion, offered, installedSigners, archiveSigners)

        assertNull(rejection())
        // A build whose package is the main id plus a suffix is refused before the archive is
        // compared at all.
        assertEquals("Тестовую сборку нельзя обновить как основное приложение.", rejection(installed = "site.fendetro.debug"))
        assertEquals("Обновление имеет другой идентификатор приложения. Установка отменена.", rejection(archive = "site.fendetro.fake"))
        val version = "Версия скачанного APK не соответствует обновлению."
        assertEquals(version, rejection(archiveVersion = 34))
        // The archive must match the offered version and be newer than the installed one: 34 is
        // not what was offered, and 33 over an installed 33 is not newer.
        assertEquals(version, rejection(installedVersion = 33))
        val signer = "Подпись обновления не совпадает с установленным приложением."
        assertEquals(signer, rejection(archiveSigners = setOf("b2")))
        // Signer sets must be equal: an extra signer is refused, and so are two empty sets.
        assertEquals(signer, rejection(archiveSigners = setOf("a1", "b2")))
        assertEquals(signer, rejection(installedSigners = emptySet(), archiveSigners = emptySet()))
    }

    @Test
    fun statusShowsProgressAndTheNextStep() {
        // 512 of 2048 bytes is 25%; a total of -1 means unknown, so the label has no percent.
        assertEquals("Загружается · 25%", UpdateStatus(UpdatePhase.DOWNLOADING, 512, 2048).action)
        assertEquals("Загружается…", UpdateStatus(UpdatePhase.DOWNLOADING, 512, -1).action)
        // The percent is clamped to 0..100: 4096 of 2048 gives 100 and a negative count gives 0.
        assertEquals(100, UpdateStatus(UpdatePhase.DOWNLOADING, 4096, 2048).percent)
        assertEquals(0, UpdateStatus(UpdatePhase.DOWNLOADING, -1, 2048).percent)
        assertEquals(
            listOf("Скачать обновление", "Проверить загрузку", "Установить обновление", "Повторить загрузку"),
            listOf(UpdatePhase.IDLE, UpdatePhase.PAUSED, UpdatePhase.READY, UpdatePhase.ERROR).map { UpdateStatus(it).action },
        )
        // DOWNLOADING is the only busy phase.
        assertEquals(listOf(UpdatePhase.DOWNLOADING), UpdatePhase.entries.filter { UpdateStatus(it).busy })
    }
}
