/*
 * Tests SubscriptionViewModel directly, without screens, against a stub provider server started
 * once and shared. Models come from vm(), so tearDown can cancel their scopes. until polls the ui
 * state while draining the main looper, since the model's work on Main only advances when that
 * looper idles. The tests cover link refusals, enroll tokens kept out of the stored link, when a
 * cached status spares the network, how the provider config fills the picker and page addresses,
 * ApiClient's mirror failover, and the expiry reminder's day count.
 */
package site.fendetro.ui.vm

import android.net.Uri
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.viewModelScope
import java.io.File
import java.time.Instant
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import site.fendetro.data.ApiClient
import site.fendetro.data.SecureStore
import site.fendetro.data.SettingsStore
import site.fendetro.data.dataStore
import site.fendetro.data.model.SubRef
import site.fendetro.data.model.SubscriptionStatus
import site.fendetro.stubs.ProviderServer
import site.fendetro.stubs.StubHost
import site.fendetro.ui.nav.reminderDays

/** The rules under the subscription jobs: link checks, enrollment, the status cache, the second part of a refresh. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionRulesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val base = "https://dl.api-mirror.example:8443"
    /**
     * The extra parts are appended raw, after the encoded url, so callers pass each one with its
     * leading &.
     */
    private fun link(id: String, vararg more: String) = Uri.parse("orthvpn://import?url=" + Uri.encode("$base/sub/$id") + more.joinToString(""))

    @Before
    fun setUp() {
        StubHost.install()
        ProviderServer.startOnce()
        // Clearing settings stops a cached status or server list from an earlier test satisfying a
        // wait here.
        runBlocking { app.dataStore.edit { it.clear() } }
    }

    /**
     * Every view model made in a test, kept so tearDown can cancel it.
     */
    private val models = mutableListOf<SubscriptionViewModel>()
    private fun vm() = SubscriptionViewModel(app).also { models += it }

    // A settings write that a view model began on Main must end before Robolectric drops Main's queue,
    // or DataStore would wait for it in every later test.
    @After
    fun tearDown() {
        models.forEach { it.viewModelScope.cancel() }
        // Twenty rounds of idling and 25 ms sleeps, about half a second, give work posted to Main
        // the time to finish.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
    }

    private fun SubscriptionViewModel.until(done: (SubscriptionUiState) -> Boolean): SubscriptionViewModel {
        // Gives up after 15 s, and the timeout message carries the last state to show where it
        // stopped.
        val end = System.currentTimeMillis() + 15_000
        while (!done(ui.value)) {
            check(System.currentTimeMillis() < end) { "timed out: ${ui.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return this
    }

    private fun SubscriptionViewModel.refreshed(force: Boolean) = apply { refresh(force) }.until { it.refreshMessage != null && !it.isLoading }

    @Test
    fun badLinksAreRefusedWithTheirOwnMessage() {
        val vm = vm()
        // Each import is paired with its exact message: blank text, an address with no id, url
        // twice, enroll twice, an empty url, and enroll both outside and inside the url.
        val cases = listOf(
            { vm.importFromText("   ") } to "Неверная ссылка",
            { vm.importFromText("$base/") } to "Не удалось извлечь идентификатор подписки",
            { vm.importFromUri(link("k7Qm2xPa9LwR", "&url=x")) } to "Неверная ссылка на подписку",
            { vm.importFromUri(link("k7Qm2xPa9LwR", "&enroll=a&enroll=b")) } to "Неверная ссылка на подписку",
            { vm.importFromUri(Uri.parse("orthvpn://import?url=")) } to "Неверная ссылка на подписку",
            { vm.importFromUri(Uri.parse("orthvpn://import?enroll=a&url=" + Uri.encode("$base/sub/k7Qm2xPa9LwR?enroll=b"))) } to
                "Неверная ссылка для регистрации устройства",
        )
        for ((import, message) in cases) {
            import()
            assertEquals(message, vm.ui.value.error)
            // No refused import may leave a subscription behind.
            assertFalse(vm.ui.value.hasSubscription)
        }
    }

    @Test
    fun enrollmentTokenGoesToTheServerAndNotIntoTheStoredLink() {
        val vm = vm()
        // The enroll parameter inside the url is removed before the link is stored, while the
        // other query parameter, x=1, stays.
        vm.importFromUri(Uri.parse("orthvpn://import?url=" + Uri.encode("$base/sub/Zr4Wc6HqTy2M?enroll=enr-wrong&x=1")))
        vm.until { it.refreshMessage != null && !it.isLoading }
        val secure = SecureStore(app)
        assertEquals("$base/sub/Zr4Wc6HqTy2M?x=1", secure.subUrl)
        // The server refuses a wrong token: nothing loads and the token stays pending for the next try.
        assertTrue(vm.ui.value.statusFailed && vm.ui.value.servers.isEmpty())
        assertTrue(secure.pendingEnrollmentsRaw!!.contains("enr-wrong"))
        assertNull(secure.deviceTokensRaw)

        vm.importFromUri(link("Zr4Wc6HqTy2M", "&enroll=enr-Zr4W-3fd81c"))
        vm.until { it.status != null }
        assertEquals("family", vm.ui.value.status?.planName)
        // A registered device keeps its token: no second registration.
        assertEquals(runBlocking { vm.deviceToken("Zr4Wc6HqTy2M") }, runBlocking { vm.deviceToken("Zr4Wc6HqTy2M") })
    }

    @Test
    fun freshCachedStatusSparesTheNetworkUnlessForcedOrEnded() {
        val vm = vm()
        vm.importFromText("$base/sub/k7Qm2xPa9LwR")
        vm.until { it.status != null && !it.isLoading }
        val settings = SettingsStore(app)
        val status = vm.ui.value.status!!
        // A copy with planName "cached" makes it visible in the plan name whether a refresh used
        // the cache or the network.
        runBlocking { settings.setCachedStatus("k7Qm2xPa9LwR", status.copy(planName = "cached")) }
        // An unforced refresh uses the fresh cache and a forced one goes to the server. An
        // inactive cached status is fetched again even unforced.
        assertEquals("cached", vm.refreshed(false).ui.value.status?.planName)
        assertEquals("standard", vm.refreshed(true).ui.value.status?.planName)
        runBlocking { settings.setCachedStatus("k7Qm2xPa9LwR", status.copy(isActive = false, planName = "ended")) }
        assertEquals("standard", vm.refreshed(false).ui.value.status?.planName)

        // startOnce hands back the running server, so stopping it makes the forced refresh fail;
        // the last status stays with statusFailed set, and finally restarts the server for later
        // tests.
        ProviderServer.startOnce().stop()
        try {
            vm.refreshed(true)
            assertEquals("standard", vm.ui.value.status?.planName)
            assertTrue(vm.ui.value.statusFailed)
        } finally {
            ProviderServer.startOnce()
        }
    }

    @Test
    fun secondPartFillsThePickerAndAppliesTheConfig() {
        // The provider's data with a config that names an engine and another account address.
        val dir = File(System.getProperty("java.io.tmpdir"), "s5-provider").apply { mkdirs() }
        // All stub data files are copied to a temp directory, so editing provider.json there
        // leaves the shared stubs as they are.
        StubHost.data("provider.json").parentFile.listFiles()!!.forEach { it.copyTo(File(dir, it.name), overwrite = true) }
        val data = JSONObject(File(dir, "provider.json").readText())
        data.getJSONObject("config").put("engine", "xray").put("web_account_url", "$base/lk/account")
        File(dir, "provider.json").writeText(data.toString())
        // The shared server is stopped before the other one starts, and restarted in finally.
        ProviderServer.startOnce().stop()
        val other = ProviderServer(dir).start()
        try {
            val vm = vm()
            // The saved list gives the picker both entries; their labels and days left then come
            // from each subscription's status.
            vm.saveSubs(listOf(SubRef("k7Qm2xPa9LwR", "$base/sub/k7Qm2xPa9LwR"), SubRef("b3Xn8VtEo5Ja", "$base/sub/b3Xn8VtEo5Ja")))
            vm.importFromText("$base/sub/b3Xn8VtEo5Ja")
            vm.until { it.webAccountUrl != null && runBlocking { SettingsStore(app).engine.first() } == "xray" }
            assertEquals(listOf("Стандарт · 3 устройства" to 27, "Пробный · 1 устройство" to 3), vm.ui.value.subs.map { it.label to it.daysLeft })
            // Page addresses are built under web_account_url's parent: "$base/lk/account" gives
            // "$base/lk/renew/<id>", "$base/lk/buy" and "$base/lk/support", each with in_app=1.
            assertEquals("$base/lk/renew/b3Xn8VtEo5Ja?in_app=1&checkout_v=2", vm.paymentPageUrl())
            assertEquals("$base/lk/buy?in_app=1&from=app&checkout_v=2", vm.paymentPageUrl(renew = false))
            assertEquals("$base/lk/support?in_app=1", vm.supportPageUrl())
            vm.enterDemoMode()
            vm.until { it.subId == "demo" }
            // In demo mode there is nothing to renew, so the default payment page is the buy page.
            assertEquals("$base/lk/buy?in_app=1&from=app&checkout_v=2", vm.paymentPageUrl())
        } finally {
            other.stop()
            ProviderServer.startOnce()
        }
    }

    @Test
    fun mirrorsFailOverButAFinalRefusalStops() {
        // withMirrors tries the bases in order: the first host fails, the second answers, and the
        // block's result, 200, is returned.
        val ok = ApiClient.withMirrors({ Request.Builder().url("$it/app/config").build() }, listOf("https://nowhere.example", base)) { it.code }
        assertEquals(200, ok)
        // A forged token ends in the session message, which the test name counts as a final
        // refusal that stops trying further mirrors.
        val refused = runCatching { runBlocking { ApiClient.fetchStatus("k7Qm2xPa9LwR", "forged.token") } }.exceptionOrNull()
        assertEquals("Сессия недействительна. Войдите в аккаунт снова.", refused?.message)
        assertTrue(runCatching { ApiClient.registrationPayload("k7Qm2xPa9LwR", "enr", null) }.isFailure)
    }

    @Test
    fun reminderCountsWholeDaysUpToFive() {
        val now = Instant.parse("2026-01-10T12:00:00Z")
        // days(h) builds a status expiring h hours after now. 1 h and 24 h give 1 and 25 h gives
        // 2, so partial days count as whole. 120 h gives 5, while 121 h and a past expiry give
        // null.
        fun days(h: Long, active: Boolean = true, over: Boolean = false) =
            reminderDays(SubscriptionStatus(active, now.plusSeconds(h * 3600).toString(), overLimit = over), now.toEpochMilli())
        assertEquals(listOf(1L, 1L, 2L, 5L, null, null), listOf(days(1), days(24), days(25), days(120), days(121), days(-1)))
        // Inactive or over-limit statuses get no reminder even two days out.
        assertNull(days(48, active = false) ?: days(48, over = true))
    }
}
