/*
 * Drives the subscription flows end to end through the app's screens with AppUnderTest. Each test
 * taps labelled controls, types into fields and waits with until, either for a text or for a state
 * predicate. After a fresh launch, sometimes with an import link, each test checks both what the
 * screen shows and what the view model's ui state, the secure store or the settings store hold.
 * One app instance is built lazily per test and closed in tearDown, and sub() turns a subscription
 * id into the app's own import link.
 */
package site.fendetro

import android.net.Uri
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import site.fendetro.data.SecureStore
import site.fendetro.data.SettingsStore
import site.fendetro.stubs.StubHost

/** The subscription jobs of issue 5, each run through MainActivity against the stub provider. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionJobsTest {
    /**
     * Lazy, so the app under test is built only when a test first touches it; tearDown closes it
     * after every test.
     */
    private val ui by lazy { AppUnderTest() }
    @After
    fun tearDown() = ui.close()

    private val base = "https://dl.api-mirror.example:8443"
    /**
     * The subscription address is percent-encoded into the url parameter. For example,
     * sub("b3Xn8VtEo5Ja") carries base + "/sub/b3Xn8VtEo5Ja" as one encoded value, so its own
     * slashes and colon do not split the outer link.
     */
    private fun sub(id: String) = "orthvpn://import?url=" + Uri.encode("$base/sub/$id")

    @Test
    fun pastedKeyImportsItsSubscriptionAndALinkWithoutIdStays() {
        // The base address alone has nothing after it to serve as an id, so import must fail with
        // its own message and leave the import button on screen for another try.
        ui.launch().tap("Да, у меня есть ключ").tap("Вставить ключ вручную")
            .type("Ключ", "$base/").tap("Импортировать")
        assertTrue(ui.has("Не удалось извлечь идентификатор подписки") && ui.has("Импортировать"))

        // A full link then imports, and the subscription tab waits for the plan name read back
        // from the status.
        ui.type("Ключ", sub("b3Xn8VtEo5Ja")).tap("Импортировать").until("Подписка обновлена").tap("Подписка").until("trial")
        val status = ui.subs.ui.value.status!!
        // The expiry is matched by the first ten characters of its ISO timestamp, the date part,
        // together with the days left and the traffic cap the stub provider serves.
        assertTrue(ui.has(status.expiresAt!!.take(10)) && ui.has("Осталось 3 дн.") && ui.has("/ 50 ГБ"))
        assertEquals(listOf("Назарет", "Благодать", "Твердыня"), ui.subs.ui.value.servers.map { it.name })
    }

    @Test
    fun linkWithEnrollmentRegistersTheDeviceAndTwoUrlsAreRefused() {
        // Two url parameters in one link are refused as a whole: the error is set and no
        // subscription id is kept.
        ui.launch(sub("k7Qm2xPa9LwR") + "&url=" + Uri.encode("$base/sub/b3Xn8VtEo5Ja"))
            .until { ui.subs.ui.value.error == "Неверная ссылка на подписку" }
        assertNull(ui.subs.ui.value.subId)

        // A link on another host that carries an enroll parameter still imports. Its token
        // registers the device, leaving a device token stored under the subscription id and an
        // empty pending map.
        ui.link("https://tunnelapp.example/import?url=" + Uri.encode("$base/sub/Zr4Wc6HqTy2M") + "&enroll=enr-Zr4W-3fd81c")
            .until("Подписка обновлена")
        assertEquals("family", ui.subs.ui.value.status?.planName)
        val secure = SecureStore(ui.app)
        assertTrue(secure.deviceTokensRaw!!.contains("Zr4Wc6HqTy2M"))
        assertEquals("{}", secure.pendingEnrollmentsRaw)
    }

    @Test
    fun loginSavesTheAccountsSubscriptionsOrSaysWhyNot() {
        // The first account has no active subscription and the wrong password has its own message.
        // The right password saves both of the account's subscriptions in the order the stub lists
        // them.
        ui.launch().tap("Да, у меня есть ключ").tap("Войти по логину")
            .type("Логин", "maria").type("Пароль", "Pokrov-77").tap("Войти").until("активной подписки нет")
        ui.type("Логин", "ivan@example.org").type("Пароль", "wrong").tap("Войти").until("Неверный логин или пароль")
        ui.type("Пароль", "Svet2024").tap("Войти").until("Подписка обновлена")
        assertEquals(
            listOf("k7Qm2xPa9LwR" to "Стандарт · 3 устройства", "b3Xn8VtEo5Ja" to "Пробный · 1 устройство"),
            ui.subs.ui.value.subs.map { it.id to it.label },
        )
        assertEquals("standard", ui.subs.ui.value.status?.planName)
    }

    @Test
    fun demoShowsItsServersAndRefusesToConnect() {
        // With a null prepare result the shadowed VpnService.prepare reports consent as already
        // given, so connect is not held up by a consent screen.
        ShadowVpnService.setPrepareResult(null)
        ui.launch().tap("Да, у меня есть ключ").tap("Посмотреть без ключа").until("Подключить").pass(4_000)
        ui.tap("Автовыбор").until("Благодать").tap("Благодать").tap("Подключить").until("Демо-режим")
        // In demo mode, connecting shows the demo notice, and the stub host's event log proves the
        // VPN service was never created.
        assertTrue(StubHost.drainEvents().none { "OrthVpnService created" in it })
        ui.tap("Подписка").until("Демо · 150 ГБ")
    }

    @Test
    fun refreshCachesTheStatusFetchesTheConfigAndFallsBackToTheCache() {
        ui.launch().link(sub("k7Qm2xPa9LwR")).until("Подписка обновлена").tap("Подписка").until("standard")
        ui.tap("Обновить подписку").until("Подписка обновлена")
        assertEquals("standard", runBlocking { SettingsStore(ui.app).getCachedStatus("k7Qm2xPa9LwR") }?.first?.planName)
        assertEquals("$base/account", ui.subs.ui.value.webAccountUrl)
        // serve(null) stops the stub responses, so this refresh fails and the screen falls back to
        // the cached status, still showing the plan.
        ui.serve(null).tap("Обновить подписку").until("Показаны сохранённые данные")
        assertTrue(ui.has("standard"))
    }

    @Test
    fun severalSubscriptionsSwitchAndGo() {
        // Both imports are kept as separate subscriptions; the tab then lists each with its own
        // days left.
        ui.launch().link(sub("k7Qm2xPa9LwR")).until("Подписка обновлена").link(sub("b3Xn8VtEo5Ja")).until("Подписка обновлена")
        ui.tap("Подписка").until("Стандарт · 3 устройства")
        assertTrue(ui.has("27 дн.") && ui.has("Пробный · 1 устройство") && ui.has("3 дн."))

        // Tapping the other subscription switches to it; waiting on its ten servers shows its
        // server list has replaced the three of the trial.
        ui.tap("Стандарт · 3 устройства").until { ui.subs.ui.value.servers.size == 10 }
        assertTrue(ui.has("standard"))
        // Removing the current subscription falls back to the remaining one. Deleting the last one
        // returns to the first-run question.
        ui.tap("Убрать эту подписку").until("trial")
        assertEquals("b3Xn8VtEo5Ja", ui.subs.ui.value.subId)
        ui.tap("Удалить подписку").until("Подписка у вас уже есть?")
        val secure = SecureStore(ui.app)
        // The elvis chain is null only when the id, the list and the device tokens are all
        // cleared.
        assertNull(secure.subId ?: secure.subsRaw ?: secure.deviceTokensRaw)
    }

    @Test
    fun renewOpensThePaymentPageWithTheSessionOrTelegram() {
        ui.launch().tap("Да, у меня есть ключ").tap("Войти по логину")
            .type("Логин", "ivan@example.org").type("Пароль", "Svet2024").tap("Войти").until("Подписка обновлена")
        // In-app renewal opens a web page with the subscription id in the path and the session
        // token as a Bearer header; going back closes it.
        ui.tap("Подписка").until("standard").tap("Продлить в приложении")
        val page = shadowOf(ui.page()!!)
        assertEquals("$base/renew/k7Qm2xPa9LwR?in_app=1&checkout_v=2", page.lastLoadedUrl)
        assertEquals("Bearer " + SecureStore(ui.app).authToken, page.lastAdditionalHttpHeaders["Authorization"])
        assertTrue(ui.has("Оплата подписки"))
        ui.tap("‹ Назад")
        assertNull(ui.page())

        ui.tap("Продлить в Telegram")
        // The other renewal route opens an external link that carries the subscription id in its
        // start parameter.
        assertEquals("https://t.me/SampleTunnelBot?start=renew_k7Qm2xPa9LwR", ui.opened().last().dataString)
    }

    @Test
    fun expiryBannerCountsDownAndStaysClosedUntilTheDateMoves() {
        // The trial ends within four days of now, so the banner appears as soon as the import
        // finishes.
        ui.launch().link(sub("b3Xn8VtEo5Ja")).until("Подписка закончится через 4 дн.")
        ui.tap("Продлить")
        assertEquals("$base/renew/b3Xn8VtEo5Ja?in_app=1&checkout_v=2", shadowOf(ui.page()!!).lastLoadedUrl)
        // Waits for loading to end after the page closes, so the × taps a settled banner.
        ui.tap("‹ Назад").until { !ui.subs.ui.value.isLoading }.tap("×")
        assertFalse(ui.has("Подписка закончится"))

        val vm = ui.subs
        val status = vm.ui.value.status!!
        // Changing only the used traffic keeps the closed banner closed, since the expiry did not
        // move.
        vm._ui.value = vm.ui.value.copy(status = status.copy(usedBytes = 1))
        assertFalse(ui.pass(200).has("Подписка закончится"))
        // Twenty hours ahead is under a day, so the banner returns with its "soon" wording instead
        // of a day count.
        val soon = java.time.Instant.now().plusSeconds(20 * 3600).toString()
        vm._ui.value = vm.ui.value.copy(status = status.copy(expiresAt = soon))
        assertTrue(ui.pass(200).has("Подписка скоро закончится"))
    }
}
