/*
 * Exercises connecting, probing, engine choice, server picking, statistics, notifications and
 * failover, with stubs standing in for VPN consent, the TUN builder and the passthrough shadow.
 * Some tests drive the screen through AppUnderTest. Others import a subscription through a
 * SubscriptionViewModel and call VpnViewModel methods directly. Both kinds wait with until while
 * the stubs append lines to ui.events. VpnConnectionState is process-wide, so setUp resets its
 * status and error, and tearDown withdraws any consent intent and cancels every view model made
 * here.
 */
package site.fendetro.vpn

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.TrafficStats
import android.net.Uri
import android.os.Process
import android.provider.Settings
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import site.fendetro.AppUnderTest
import site.fendetro.data.SettingsStore
import site.fendetro.data.model.Server
import site.fendetro.data.model.ServerProtocol
import site.fendetro.data.model.ShadowsocksConfig
import site.fendetro.data.model.VlessConfig
import site.fendetro.data.model.VlessTransport
import site.fendetro.stubs.Device
import site.fendetro.stubs.ShadowCalvorix
import site.fendetro.ui.vm.SubscriptionViewModel
import site.fendetro.ui.vm.VpnViewModel
import site.fendetro.ui.vm.groupServersForPicker

/** The VPN jobs as the app joins them, against the stand-ins of stubs/ (set up as Start does). */
@RunWith(RobolectricTestRunner::class)
class VpnJobsTest {
    private val ui by lazy { AppUnderTest() }
    private val app: Application get() = ui.app
    private val settings get() = SettingsStore(app)
    private val models = mutableListOf<ViewModel>()
    /**
     * Read from the shared VpnConnectionState, not from a view model, so it follows the service
     * side.
     */
    private val status get() = VpnConnectionState.status.value
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * A missing extra reads as an empty string, so comparisons never meet null.
     */
    private fun Notification.text(key: String) = extras.getCharSequence(key)?.toString().orEmpty()

    @Before
    fun setUp() {
        ui.events.clear()
        // Status and error are static; without the reset a test would start from the previous
        // one's CONNECTED or ERROR.
        VpnConnectionState.setStatus(VpnStatus.DISCONNECTED)
        VpnConnectionState.clearError()
    }

    @After
    fun tearDown() {
        ui.close()
        // Null withdraws the consent intent that the consent test sets, so later tests connect
        // without a consent screen.
        Device.Vpn.askConsent(null)
        models.forEach { it.viewModelScope.cancel() }
    }

    // ── time, view models, the screen ────────────────────────────────────────────────────────

    private fun until(ms: Long = 30_000, done: () -> Boolean) = ui.until(ms, done)

    /** What the device did since [from] (an index into the events). */
    private fun eventsSince(from: Int) = ui.events.drop(from)

    private fun vm() = VpnViewModel(app).also { models += it }

    /**
     * The suspend call runs on the view model's own scope, the same dispatcher the app uses. until
     * drives the looper to completion, so runBlocking only collects a finished result or rethrows
     * its failure.
     */
    private fun <T> VpnViewModel.await(block: suspend VpnViewModel.() -> T): T {
        val job = viewModelScope.async { block() }
        until { job.isCompleted }
        return runBlocking { job.await() }
    }

    /** The subscription imported by the app's own link handling; its servers as stored. */
    private fun imported(id: String): List<Server> {
        // The import goes through the app's link handling, and the wait ends once the stored
        // server list is non-empty.
        SubscriptionViewModel(app).also { models += it }
            .importFromUri(Uri.parse("orthvpn://import?url=https://dl.api-mirror.example:8443/sub/$id"))
        var list = emptyList<Server>()
        until { list = runBlocking { settings.serverList.first() }; list.isNotEmpty() }
        return list
    }

    /**
     * Each wait makes sure the previous step has landed in the ui state before the next one
     * starts. The final check needs both the shared status and the view model to say CONNECTED.
     */
    private fun VpnViewModel.connectTo(name: String) {
        until { ui.value.servers.any { it.name == name } }
        selectServer(ui.value.servers.first { it.name == name })
        until { ui.value.selectedServer?.name == name && !ui.value.isAutoMode }
        await { connect() }
        until { status == VpnStatus.CONNECTED && ui.value.status == VpnStatus.CONNECTED }
    }

    private fun launch(subscription: String) {
        ui.launch("orthvpn://import?url=https://dl.api-mirror.example:8443/sub/$subscription").until("Подключить")
    }

    // ── the jobs ─────────────────────────────────────────────────────────────────────────────

    @Test
    fun connectInAutoModePicksAServerThatPassedTheProbe() {
        launch("k7Qm2xPa9LwR")
        // A synchronized list, since the Unconfined collector runs on whichever thread emits the
        // status.
        val seen = Collections.synchronizedList(mutableListOf<VpnStatus>())
        // Unconfined starts collecting at once on this thread, so the current DISCONNECTED is
        // recorded before the tap.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { VpnConnectionState.status.collect { seen += it } }
        ui.tap("Подключить")
        until { status == VpnStatus.CONNECTED && ui.has("Подключено") }
        watch.cancel()
        // Exactly these three, in order: no ERROR or repeated state in between.
        assertEquals(listOf(VpnStatus.DISCONNECTED, VpnStatus.CONNECTING, VpnStatus.CONNECTED), seen.toList())
        val state = ui.vpn.ui.value
        val chosen = state.selectedServer!!
        // Chosen from the probe: an ordinary server that answered; the two that do not answer failed it.
        assertTrue(chosen.id in state.verifiedServerIds)
        // The auto choice never falls on a server flagged белыйРезерв or нейросети.
        assertFalse(chosen.белыйРезерв || chosen.нейросети)
        // The servers on ports 24491 and 24492 do not answer in the stubs, so they are the ones
        // that failed the probe.
        assertEquals(setOf(24491, 24492), state.servers.filter { it.id in state.failedProbeServerIds }.map { it.port }.toSet())
        // The chosen server's name and a two-digit:two-digit session timer are on screen.
        assertTrue(ui.has(chosen.name) && ui.texts().any { it.matches(Regex("\\d\\d:\\d\\d")) })
        assertNull(state.открытьВБраузере)
        until { notifications.singleOrNull()?.text(Notification.EXTRA_TITLE) == "Подключено · ${chosen.name}" }
        // The service runs in the foreground with notification id 1001.
        assertEquals(1001, shadowOf(OrthVpnService.active!!).lastForegroundNotificationId)
        // No consent screen (already granted); the battery request once, not on the next connect.
        assertEquals(listOf(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS), ui.opened().map { it.action })
        ui.tap("Отключить")
        until { status == VpnStatus.DISCONNECTED && ui.has("VPN отключён") && notifications.isEmpty() }
        ui.tap("Подключить")
        until { status == VpnStatus.CONNECTED }
        assertEquals(emptyList<Intent>(), ui.opened())
    }

    @Test
    fun vpnConsentComesFirstWhenTheSystemAsksForIt() {
        val consent = Intent("android.net.vpn.PREPARE").setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog")
        Device.Vpn.askConsent(consent)
        launch("k7Qm2xPa9LwR")
        ui.tap("Подключить")
        // Drains the activities started for a result and keeps the one aimed at the consent
        // component; single fails if consent was asked for zero times or twice.
        val asked = generateSequence { shadowOf(ui.activity!!.get()).nextStartedActivityForResult }.single { it.intent.component == consent.component }
        // A full second passes without an answer and the status is still DISCONNECTED, so
        // connecting waits on the consent.
        ui.pass(1_000)
        assertEquals(VpnStatus.DISCONNECTED, status)
        // Answering RESULT_OK to that same intent lets the connection go ahead.
        shadowOf(ui.activity!!.get()).receiveResult(asked.intent, Activity.RESULT_OK, null)
        until { status == VpnStatus.CONNECTED }
    }

    @Test
    fun noServerAnsweringTheProbeGivesTheCodesMessage() {
        // Both of this subscription's servers fail the probe, so connect ends in ERROR with the
        // probe message, both ids are marked failed and no service runs.
        imported("Dq5Nw3RkVb8H")
        val vm = vm()
        vm.await { connect() }
        assertEquals(VpnStatus.ERROR, status)
        assertTrue(vm.ui.value.error!!.startsWith("Серверы не ответили на проверку"))
        assertEquals(2, vm.ui.value.failedProbeServerIds.size)
        assertNull(OrthVpnService.active)
    }

    @Test
    fun eachServerRunsOnTheEngineItsProtocolAndTheSettingAllow() {
        imported("k7Qm2xPa9LwR")
        val vm = vm()
        // Records where the events stood, connects, and expects exactly one "tun fd" event since
        // then. Its text carries the MTU, which tells which engine built the tunnel.
        fun connected(name: String): String {
            val from = ui.events.size
            vm.connectTo(name)
            val tuns = eventsSince(from).filter { it.startsWith("tun fd") }
            assertEquals(tuns.toString(), 1, tuns.size)
            return tuns[0]
        }
        // Waits for the service to be gone as well, so the next connect starts from nothing.
        fun disconnect() { vm.disconnect(); until { status == VpnStatus.DISCONNECTED && OrthVpnService.active == null } }

        // Shadowsocks on sing-box: its TUN through LibboxPlatform.openTun, its Clash API up for the app alone.
        assertTrue(connected("Твердыня").contains("mtu 9000"))
        assertNull(ShadowCalvorix.started())
        // The Clash API port answers 401 to a request with no secret.
        assertEquals(401, (URL("http://127.0.0.1:9090/connections").openConnection() as HttpURLConnection).responseCode)
        // The default network changes under the tunnel: sing-box hears of its interface.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        val link = LinkProperties().apply { interfaceName = "rmnet0" }
        shadowOf(connectivity).setLinkProperties(network, link)
        // The new link properties are set on the active network and fed to every registered
        // network callback.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLinkPropertiesChanged(network, link) }
        assertTrue(ShadowLog.getLogsForTag("LibboxPlatform").any { it.msg.startsWith("default interface: rmnet0") })
        disconnect()
        // XHTTP on Xray: its own TUN, and the passthrough given the core's SOCKS port on loopback.
        assertTrue(connected("Покров").contains("mtu 8500"))
        val socks = ShadowCalvorix.started()!!.server
        assertTrue(socks.matches(Regex("127\\.0\\.0\\.1:\\d+")))
        // Opening a socket proves something is listening on the passthrough's port.
        java.net.Socket("127.0.0.1", socks.substringAfter(':').toInt()).close()
        disconnect()
        // After disconnecting, the passthrough is no longer running.
        assertNull(ShadowCalvorix.started())
        // The engine named by the app config moves Shadowsocks to Xray.
        runBlocking { settings.setEngine("xray") }
        assertTrue(connected("Твердыня").contains("mtu 8500"))
        assertNotNull(ShadowCalvorix.started())
    }

    @Test
    fun theServerOverlayChoosesManuallyOrAutoAndCloses() {
        launch("k7Qm2xPa9LwR")
        val vm = ui.vpn
        ui.tap("Сервер подключения")
        until { ui.has("Выбор сервера") }
        // The expected order comes from groupServersForPicker with no failed probes and no
        // latencies. The overlay may render only some rows, so only the listed prefix is compared,
        // and it must hold at least four.
        val order = groupServersForPicker(vm.ui.value.servers, emptySet(), emptyMap()).ordinary.map { it.name }
        val listed = ui.texts().filter { it in order }
        assertEquals(order.take(listed.size), listed)
        assertTrue(listed.size >= 4 && ui.has("Обычные серверы"))
        ui.tap("Назарет")
        until { !ui.has("Выбор сервера") && !vm.ui.value.isAutoMode && vm.ui.value.selectedServer?.name == "Назарет" }
        ui.tap("Сервер подключения")
        until { ui.has("Выбор сервера") }
        // The system back gesture closes the overlay too.
        ui.activity!!.get().onBackPressedDispatcher.onBackPressed()
        until { !ui.has("Выбор сервера") }
        ui.tap("Подключить")
        // stats.serverName confirms the tunnel really runs on the hand-picked server.
        until { status == VpnStatus.CONNECTED && ui.has("Отключить") && VpnConnectionState.stats.value.serverName == "Назарет" }
        // The usual network comes back: a server picked by hand stays.
        VpnConnectionState.сообщитьЧтоСетьВернулась()
        ui.pass(5_000)
        assertTrue(status == VpnStatus.CONNECTED && vm.ui.value.selectedServer?.name == "Назарет")
        // A server tapped while connected: the tunnel goes down first.
        ui.tap("Сервер подключения")
        until { ui.has("Выбор сервера") }
        ui.tap("Благодать")
        // Picking a server while connected disconnects, selects the new server and closes the
        // overlay.
        until { status == VpnStatus.DISCONNECTED && vm.ui.value.selectedServer?.name == "Благодать" && !ui.has("Выбор сервера") }
        ui.tap("Сервер подключения")
        until { ui.has("Выбор сервера") }
        ui.tap("Автовыбор")
        until { vm.ui.value.isAutoMode && !ui.has("Выбор сервера") }
        // The auto choice is written to settings, not just to the view model.
        assertTrue(runBlocking { settings.autoServerMode.first() })
        ui.tap("Сервер подключения")
        until { ui.has("Выбор сервера") }
        ui.tap("‹ Назад")
        until { !ui.has("Выбор сервера") }
    }

    @Test
    fun tcpPingTimesEachServerAndOrdersTheOrdinaryGroup() {
        launch("k7Qm2xPa9LwR")
        ui.tap("Сервер подключения").tap("Проверить TCP-пинг")
        until { ui.vpn.ui.value.tcpLatencies.isNotEmpty() && !ui.vpn.ui.value.isMeasuring }
        assertTrue(ui.texts().any { it.matches(Regex("\\d+ мс.*")) })
        val state = ui.vpn.ui.value
        val byPort = state.servers.associate { it.port to state.tcpLatencies[it.id] }
        // Only the two non-answering servers have no latency, and every server below port 24490
        // has a positive one.
        assertEquals(mapOf(24491 to null, 24492 to null), byPort.filterValues { it == null })
        assertTrue(byPort.filterKeys { it < 24490 }.values.all { it != null && it > 0 })
        val ordinary = groupServersForPicker(state.servers, state.failedProbeServerIds, state.tcpLatencies).ordinary
        // Grouping with these results puts the two unmeasured servers last among the ordinary
        // ones.
        assertEquals(setOf(24491, 24492), ordinary.takeLast(2).map { it.port }.toSet())
    }

    @Test
    fun disconnectFromTheNotificationAndCancelWhileConnecting() {
        imported("k7Qm2xPa9LwR")
        val vm = vm()
        vm.connectTo("Твердыня")
        // peer() is the test's end of the TUN; it is made non-blocking, so the later read returns
        // at once.
        val tun = Device.VpnBuilder.peer().apply { configureBlocking(false) }
        until { notifications.isNotEmpty() }
        val action = notifications.single().actions.single()
        assertEquals("Отключить", action.title)
        // Fires the notification's single action, the same PendingIntent the user would tap.
        action.actionIntent.send()
        until { status == VpnStatus.DISCONNECTED && OrthVpnService.active == null }
        assertTrue(notifications.isEmpty())
        // A read of -1 means the service closed its end of the TUN, and the Clash API port now
        // refuses connections.
        assertEquals(-1, tun.read(ByteBuffer.allocate(1)))
        assertTrue(runCatching { URL("http://127.0.0.1:9090/connections").openStream() }.exceptionOrNull() is java.net.ConnectException)

        // Cancelled while the probe runs: no tunnel comes up, and nothing is shown as an error.
        runBlocking { settings.selectAutoServer() }
        until { vm.ui.value.isAutoMode }
        val from = ui.events.size
        // connect is launched and not awaited, so the status reads CONNECTING at once and the
        // disconnect lands during the probe.
        val connecting = vm.viewModelScope.launch { vm.connect() }
        assertEquals(VpnStatus.CONNECTING, status)
        vm.disconnect()
        until { connecting.isCompleted && status == VpnStatus.DISCONNECTED }
        // Two more seconds show that no late tunnel or status change follows the cancel.
        ui.pass(2_000)
        assertEquals(VpnStatus.DISCONNECTED, status)
        assertTrue(eventsSince(from).none { it.startsWith("tun fd") })
        assertNull(vm.ui.value.error)
    }

    @Test
    fun statisticsFollowTheEngineAndTurnUnstableWhenItStopsAnswering() {
        launch("k7Qm2xPa9LwR")
        val vm = ui.vpn
        vm.connectTo("Твердыня")
        // One 30 000-byte ping into the TUN: sing-box counts it up and its echo down.
        val ping = ByteArray(30_000).apply { this[0] = 0x45; this[2] = (30_000 shr 8).toByte(); this[3] = 30_000.toByte(); this[9] = 1; this[20] = 8 }
        Device.VpnBuilder.peer().write(ByteBuffer.wrap(ping))
        // Each counter reaches exactly 30 000: the request going up and its echo coming down.
        until { VpnConnectionState.stats.value.let { it.uploadBytes == 30_000L && it.downloadBytes == 30_000L } }
        // Once traffic is counted, the notification text shows a nonzero digit.
        until { notifications.single().text(Notification.EXTRA_TEXT).any { it in '1'..'9' } }
        ui.tap("Статистика")
        until { ui.has("За сессию") && ui.has("Отдача") && ui.has("использовано") && vm.ui.value.stats.connectedAtMillis != null }
        // The core stops answering: after five failed polls the connection is shown as unstable.
        (OrthVpnService::class.java.getDeclaredField("bridge").apply { isAccessible = true }.get(OrthVpnService.active) as LibboxBridge).stop()
        ui.tap("Защита")
        until(15_000) { ui.has("Связь нестабильна") }
        assertTrue(vm.ui.value.stats.isDegraded)
        until { notifications.single().text(Notification.EXTRA_TITLE) == "Связь нестабильна · Твердыня" }
        // On Xray the totals are the phone's counters for the app's uid: the same ping moves them.
        vm.disconnect()
        until { status == VpnStatus.DISCONNECTED && OrthVpnService.active == null }
        vm.connectTo("Покров")
        // The uid's counters before the ping. The totals must rise by at least 30 000 each way,
        // since other traffic of the uid counts too.
        val up = TrafficStats.getUidTxBytes(Process.myUid())
        val down = TrafficStats.getUidRxBytes(Process.myUid())
        Device.VpnBuilder.peer().write(ByteBuffer.wrap(ping))
        until { VpnConnectionState.stats.value.let { it.uploadBytes >= up + 30_000 && it.downloadBytes >= down + 30_000 && it.serverName == "Покров" } }
    }

    @Test
    fun failedHealthCheckMovesTheTunnelToTheNextServerThatPassesTheProbe() {
        imported("k7Qm2xPa9LwR")
        val vm = vm()
        // Держава's probe target (ya.ru) never answers here, so its health check fails.
        vm.connectTo("Держава")
        // Up to a minute is allowed for the failed check to move the tunnel to another server,
        // which must be CONNECTED and not Держава.
        until(60_000) { status == VpnStatus.CONNECTED && vm.ui.value.selectedServer?.name.let { it != null && it != "Держава" } }
        val next = vm.ui.value.selectedServer!!
        assertTrue(next.id in vm.ui.value.verifiedServerIds)
        assertFalse(vm.ui.value.белыеСписки)
        // The stats follow the move and name the new server.
        until { VpnConnectionState.stats.value.serverName == next.name }
    }

    @Test
    fun whitelistNoticeFollowsTheSwitchTheFailedNodeAndTheProbe() {
        // Both servers sit on the ports the stubs never answer; only wl is flagged белый.
        val wl = Server("wl", "Врата", "us1.nodes.fendetro.example", 24491, ServerProtocol.VLESS, белый = true,
            vless = VlessConfig("11111111-2222-4333-8444-555555555555", transport = VlessTransport.XHTTP))
        val bad = Server("bad", "Анталья", "tr1.nodes.fendetro.example", 24492, ServerProtocol.SHADOWSOCKS,
            shadowsocks = ShadowsocksConfig("aes-256-gcm", "tr-pass"))
        runBlocking { settings.setServerList(listOf(wl, bad)) }
        val vm = vm()
        until { vm.ui.value.servers.size == 2 }
        fun notice(failed: Server, whitelistOnly: Boolean): Boolean {
            // Runs recovery for the failed server with a lambda reporting whitelistOnly, then
            // reads the белыеСписки notice.
            vm.await { recoverAfterTrafficLoss(failed) { whitelistOnly } }
            return vm.ui.value.белыеСписки
        }
        // The notice needs all three: traffic lost to whitelisting, a failed server that is not
        // белый, and the bypass setting on. Each false case drops one of them, and the last meets
        // all.
        assertFalse(notice(bad, whitelistOnly = false))
        assertFalse(notice(wl, whitelistOnly = true))
        runBlocking { settings.setОбходБелыхСписков(false) }
        assertFalse(notice(bad, whitelistOnly = true))
        runBlocking { settings.setОбходБелыхСписков(true) }
        assertTrue(notice(bad, whitelistOnly = true))
        // No server passed the probe: the tunnel stays down.
        assertEquals(VpnStatus.DISCONNECTED, status)
    }

    @Test
    fun expiredSubscriptionOffersTheRenewalPageOncePerSession() {
        launch("Xe7Tp2GmLc4S")
        // The renewal address the stub status gives this expired subscription.
        val renew = "https://renewal.example/renew/Xe7Tp2GmLc4S"
        ui.tap("Подключить").until("Продлить в браузере")
        ui.tap("Продлить в браузере")
        assertTrue(renew in ui.opened().map { it.dataString })
        val servers = runBlocking { settings.serverList.first() }
        // A longer server list, the servers reversed then repeated, reaches the view model, yet
        // the offer stays hidden in the same session.
        runBlocking { settings.setServerList(servers.reversed() + servers) }
        until { ui.vpn.ui.value.servers.size == servers.size * 2 }
        assertFalse(ui.has("Продлить в браузере"))
        // After disconnecting and connecting again, a new session, the offer shows once more.
        ui.tap("Отключить").until("VPN отключён").tap("Подключить").until("Продлить в браузере")
    }
}
