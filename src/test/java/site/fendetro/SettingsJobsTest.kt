/*
 * Drives MainActivity through AppUnderTest against the stub provider and checks start-up, the
 * settings tab, per-app routing and APK sharing. Each test starts a session, usually imports a
 * subscription, and then taps its way through screens by their visible labels. Assertions check
 * three things: the screen's text, what SettingsStore or SecureStore holds, and the device events
 * that StubHost records. tearDown closes the session, so the next test starts from the shared stub
 * server again.
 */
package site.fendetro

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import site.fendetro.data.SecureStore
import site.fendetro.data.SettingsStore
import site.fendetro.ui.theme.Tokens
import site.fendetro.ui.theme.darkColors
import site.fendetro.ui.vm.SubscriptionViewModel

/** Start, the settings tab, per-app routing and sharing, as MainActivity joins them, against stubs/. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /**
     * Lazy, so AppUnderTest's init, which resets the sandbox's shared state and clears the
     * settings, runs inside the test on first use.
     */
    private val ui by lazy { AppUnderTest() }
    /**
     * A new store on each read, over the current test's Application.
     */
    private val settings get() = SettingsStore(ui.app)

    /**
     * close stops a running VPN, destroys the activity and serves the stubs again, so a test that
     * took the provider down leaves it up.
     */
    @After
    fun tearDown() = ui.close()

    @Test
    fun splashHandsOverToImportThenToTabsInTheStoredTheme() {
        // The theme is stored before launch, so the dark colors can only come from storage.
        runBlocking { settings.setThemeMode("dark") }
        // With splashMs 0, launch returns at once, and the two waits see the splash text appear
        // and then go.
        ui.launch(splashMs = 0).until { ui.has("Faith in code") }.until { !ui.has("Faith in code") }
        assertTrue(ui.has("Подписка у вас уже есть?"))
        assertEquals(darkColors, Tokens.colors)

        // restart destroys the activity, so the tabs and dark theme afterwards prove that both the
        // subscription and the theme were stored.
        ui.importSubscription().restart()
        assertTrue(ui.has("ПОДКЛЮЧИТЬ"))
        assertFalse(ui.has("Подписка у вас уже есть?"))
        assertEquals(darkColors, Tokens.colors)
    }

    @Test
    fun settingsAreStoredAndAutoConnectConnectsOnTheNextStart() {
        // Choosing Тёмная changes Tokens.colors at once, with no restart.
        ui.importSubscription().tap("Ещё").tap("Тёмная")
        assertEquals(darkColors, Tokens.colors)
        // These labels are no buttons, so tap falls through to the switch on their line.
        ui.tap("Автоподключение").tap("Kill switch")
        assertTrue(ui.isOn("Автоподключение") && ui.isOn("Kill switch"))
        assertTrue(runBlocking { settings.autoConnect.first() && settings.killSwitch.first() })
        // Turning auto-connect on doesn't itself bring up a TUN.
        assertTrue(ui.events.none { it.startsWith("tun") })

        // Only the stored auto-connect flag can start a TUN here, since no tap follows the
        // restart.
        ui.restart().until { ui.events.any { it.startsWith("tun") } }
        assertEquals(darkColors, Tokens.colors)
        ui.tap("Ещё")
        assertTrue(ui.isOn("Автоподключение") && ui.isOn("Kill switch"))
    }

    @Test
    fun refreshFlashesAndTheSupportLinksAndAppsOverlayOpen() {
        ui.importSubscription().tap("Ещё").until { ui.has("Обращения в поддержку") }.pass(1_000)
        // With the provider down the refresh fails at once, yet its "just refreshed" flash shows first.
        val subs = ViewModelProvider(ui.activity!!.get())[SubscriptionViewModel::class.java]
        // settleMs 0 lets the check start before the flash could end.
        ui.serve(null).tap("Обновить подписку", settleMs = 0)
        // Both must hold in one check: the view model already holds the failure while the screen
        // still shows the success flash.
        ui.until { subs.ui.value.refreshMessage?.startsWith("Не удалось") == true && ui.has("Подписка обновлена") }
        ui.until { ui.has("Не удалось обновить серверы") && !ui.has("Подписка обновлена") }
        ui.serveStubs()

        ui.tap("Обращения в поддержку")
        assertEquals("https://dl.api-mirror.example:8443/support?in_app=1", shadowOf(ui.page()!!).lastLoadedUrl)
        assertTrue("Поддержка" in ui.texts())
        // The support page moves on to a ticket: the app remembers its address.
        val ticket = "https://dl.api-mirror.example:8443/ticket/T-1042"
        // The WebView's history callback is invoked directly; the app's client must store the new
        // address in SecureStore.
        shadowOf(ui.page()!!).webViewClient.doUpdateVisitedHistory(ui.page()!!, ticket, false)
        assertEquals(ticket, SecureStore(ui.app).lastSupportTicketUrl)
        // Последнее обращение opens the stored ticket address, not the support start page.
        ui.tap("‹ Назад").tap("Последнее обращение")
        assertTrue("Обращение" in ui.texts())
        assertEquals(ticket, shadowOf(ui.page()!!).lastLoadedUrl)

        ui.tap("‹ Назад").tap("Приложения мимо VPN")
        assertTrue(ui.has("Раздельное туннелирование"))
        ui.tap("‹ Назад")
        assertFalse(ui.has("Раздельное туннелирование"))
    }

    @Test
    fun tickedAppsAndAcceptedConflictingAppsBypassTheNextConnection() {
        ui.importSubscription().tap("Ещё").tap("Приложения мимо VPN").until { ui.has("Пустить все мимо VPN") }
        // The offered apps are the texts between the explanation line and the button, whose label
        // renders in upper case.
        val offered = ui.texts().dropWhile { !it.startsWith("Эти приложения") }.drop(1).takeWhile { it != "ПУСТИТЬ ВСЕ МИМО VPN" }
        assertEquals(listOf("OZON", "Wildberries", "Авито", "ВТБ Онлайн", "Госуслуги", "СберБанк Онлайн", "Т-Банк"), offered)
        ui.tap("Пустить все мимо VPN")
        assertTrue(ui.isOn("Раздельное туннелирование"))
        // Launchable apps but this one, once each, by label.
        assertEquals(
            listOf("Firefox", "OZON", "Spotify", "Telegram", "Wildberries", "YouTube", "Авито", "ВТБ Онлайн"),
            ui.texts().dropWhile { it != "Раздельное туннелирование" }.drop(1).filter { it != "‹ Назад" },
        )
        ui.tap("Telegram")
        val bypass = runBlocking { settings.bypassPackages.first() }
        // 7 accepted apps plus Telegram give 8 entries.
        assertEquals(8, bypass.size)
        assertTrue("org.telegram.messenger" in bypass && "ru.sberbankmobile" in bypass)

        ui.tap("‹ Назад").tap("Защита").tap("ПОДКЛЮЧИТЬ").until { ui.events.any { it.startsWith("tun") } }
        val tun = ui.events.first { it.startsWith("tun") }
        // The TUN settings name the hand-ticked package and one from the accepted batch, but not
        // Firefox, which was listed and never ticked.
        assertTrue(tun, "bypass org.telegram.messenger" in tun && "bypass ru.rostel" in tun)
        assertFalse(tun, "bypass org.mozilla.firefox" in tun)
    }

    @Test
    fun shareSendsACopyOfTheApkOrSaysWhyNot() {
        ui.importSubscription().tap("Ещё").tap("Поделиться приложением").until { !ui.has("Готовим APK") }
        val chooser = ui.opened().single()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The copy is served through the FileProvider from the cache's shared-apk folder.
        assertEquals("content://site.fendetro.fileprovider/cache/shared-apk/FendeTro-1.2.17.apk", stream.toString())
        val copy = File(ui.app.cacheDir, "shared-apk/FendeTro-1.2.17.apk")
        // The shared file is a byte-for-byte copy of the installed APK.
        assertEquals(File(ui.app.applicationInfo.sourceDir).readBytes().toList(), copy.readBytes().toList())

        // Split APKs make the install more than one file, which the app must refuse to share.
        ui.app.applicationInfo.splitSourceDirs = arrayOf("/data/app/site.fendetro/split_config.arm64_v8a.apk")
        ui.tap("Поделиться приложением").until { !ui.has("Готовим APK") }
        assertEquals("Эту сборку нельзя передать одним APK. Обратитесь в поддержку.", ui.toast())
        assertTrue(ui.opened().isEmpty())
    }
}
