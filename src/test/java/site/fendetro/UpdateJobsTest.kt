/*
 * Runs the maintenance notice and the APK updater through the app against the stub host. serve { }
 * edits the served app config to change the offered version_code or the mandatory flag.
 * ApkUpdater.status is process-wide state: the tests read its phase, and they use its action label
 * as the button to tap. apk is the file the updater writes, with a .part file beside it while a
 * download is under way; tests plant it or check it directly.
 */
package site.fendetro

import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import site.fendetro.data.ApkUpdater
import site.fendetro.data.SettingsStore
import site.fendetro.data.UpdatePhase
import site.fendetro.stubs.StubHost

/** The notice, optional and mandatory updates and the settings' update check, against stubs/. */
@RunWith(RobolectricTestRunner::class)
class UpdateJobsTest {
    private val ui by lazy { AppUnderTest() }
    /**
     * The updater's target in the cache; an unfinished download lives next to it with a .part
     * suffix.
     */
    private val apk get() = File(ui.app.cacheDir, "update-apk/FendeTro-33.apk")

    @After
    fun tearDown() = ui.close()

    @Test
    fun noticeShowsUntilClosedAndStaysHidden() {
        // A served version_code of 29 counts as not newer, as the last test's "current version"
        // toast shows, so only the notice is on screen.
        ui.serve { it.getJSONObject("version").put("version_code", 29) }
        ui.launch().until { ui.has("Плановые работы") }
        ui.tap("Подробнее")
        assertTrue(ui.has("В ночь на воскресенье сервер Светлый"))
        ui.tap("Позже")
        assertFalse(ui.has("Плановые работы"))
        // Closing the notice stores its number, 7, as seen, and that keeps it hidden after a
        // restart.
        assertEquals(7, runBlocking { SettingsStore(ui.app).seenNotice.first() })
        ui.restart().pass(3_000)
        assertFalse(ui.has("Плановые работы"))
    }

    @Test
    fun optionalUpdateDownloadsPausesInTheBackgroundResumesAndOpensTheInstaller() {
        ui.launch().until { ui.has("Доступно обновление 1.2.21") }.tap("Подробнее")
        assertTrue(ui.has("Доступна версия 1.2.21"))
        // A download stopped earlier left the first kilobyte; now the update host stops answering.
        val whole = StubHost.data("update.apk").readBytes()
        // The first 1024 bytes of the real archive stand as the earlier partial download, so the
        // updater must resume from byte 1024.
        File(apk.path + ".part").apply { parentFile!!.mkdirs() }.writeBytes(whole.copyOf(1024))
        ui.serve(null)
        // A listener on port 8443 that accepts connections and never replies keeps the download
        // hanging. The phase therefore stays DOWNLOADING until the activity pauses.
        val silent = ServerSocket(8443, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) { runCatching { while (true) silent.accept() } }
        ui.tap(ApkUpdater.status.value.action)
        assertEquals(UpdatePhase.DOWNLOADING, ApkUpdater.status.value.phase)
        // Pausing the activity moves the download to PAUSED. Once the port is freed and the stubs
        // serve again, resuming finishes it.
        ui.activity!!.pause()
        assertEquals(UpdatePhase.PAUSED, ApkUpdater.status.value.phase)
        silent.close()
        ui.serveStubs()
        ui.activity!!.resume()
        ui.until { ApkUpdater.status.value.phase == UpdatePhase.READY }

        // The file must equal the whole archive byte for byte, so the kept kilobyte and the
        // resumed rest join without a gap or overlap.
        assertArrayEquals(whole, apk.readBytes())
        val installer = ui.opened().single()
        // The installer gets a FileProvider content URI for the cache file and the APK MIME type.
        assertEquals("content://site.fendetro.fileprovider/cache/update-apk/FendeTro-33.apk", installer.data.toString())
        assertEquals("application/vnd.android.package-archive", installer.type)
        ui.pass(500)
        assertTrue(ui.has("Установить обновление"))
    }

    @Test
    fun mandatoryUpdateCoversTheAppAndAnotherSignersUpdateIsRejected() {
        ui.serve { it.getJSONObject("version").put("mandatory", true) }
        // The installed app is signed with another key than the update.
        val self = shadowOf(ui.app.packageManager).getInternalMutablePackageInfo(ui.app.packageName)
        // The installed package is given a signature unlike the update's, so the signer check
        // rejects the downloaded archive.
        self.signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature("0badc0de"))) }
        ui.launch().until { ui.has("Нужно обновление") }
        // A mandatory update offers neither dismiss button.
        assertFalse(ui.has("Позже") || ui.has("Скрыть"))

        ui.tap(ApkUpdater.status.value.action).until { ui.has("Подпись обновления не совпадает с установленным приложением.") }
        assertEquals(UpdatePhase.ERROR, ApkUpdater.status.value.phase)
        // A rejected archive is not kept, and no installer is opened.
        assertFalse(apk.exists())
        assertTrue(ui.opened().isEmpty())
    }

    @Test
    fun checkForUpdateSaysCurrentOrNoConnection() {
        ui.serve { it.getJSONObject("version").put("version_code", 29) }
        // The demo path reaches the main screen without a key; the update check sits under the
        // "Ещё" tab.
        ui.launch().tap("Да, у меня есть ключ").tap("Посмотреть без ключа").until { ui.has("ПОДКЛЮЧИТЬ") }.tap("Ещё")
        ui.tap("Проверить обновление").until { !ui.has("Проверяем обновление") }
        assertEquals("Установлена актуальная версия", ui.toast())
        // With responses off, the same check reports no connection through a toast.
        ui.serve(null).tap("Проверить обновление").until { !ui.has("Проверяем обновление") }
        assertEquals("Нет связи с обновлениями. Можно написать в поддержку выше.", ui.toast())
    }
}
