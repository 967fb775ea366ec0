package site.fendetro

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.datastore.preferences.core.edit
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowTrace
import site.fendetro.data.dataStore
import site.fendetro.stubs.ProviderServer
import site.fendetro.stubs.StubHost
import site.fendetro.ui.vm.SubscriptionViewModel
import site.fendetro.ui.vm.VpnViewModel
import site.fendetro.vpn.OrthVpnService

/**
 * MainActivity under Robolectric with the stand-ins of stubs/, set up and driven as Start does: time
 * passes on the main looper (frames, delays) and for real (the app's network, services, effects).
 */
@OptIn(ExperimentalComposeUiApi::class)
class AppUnderTest {
    val app get() = RuntimeEnvironment.getApplication()
    var activity: ActivityController<MainActivity>? = null
    private val roots = mutableListOf<ViewRootForTest>()
    /** What the device did (services, TUNs and their settings), oldest first. */
    val events = mutableListOf<String>()
    private var server: ProviderServer? = null
    val subs get() = ViewModelProvider(activity!!.get())[SubscriptionViewModel::class.java]
    val vpn get() = ViewModelProvider(activity!!.get())[VpnViewModel::class.java]

    init {
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        ShadowChoreographer.setPaused(true)
        ShadowTrace.setEnabled(false)
        // AndroidX keeps the sandbox's first Application for later view models, and its first cache
        // folder for FileProvider addresses: each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Compose's main-thread dispatcher outlives a test: a dispatch it scheduled on a queue that
        // Robolectric then dropped would be awaited forever, and no screen would recompose again.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        (ui.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(ui) as Choreographer.FrameCallback)
            .doFrame(System.nanoTime())
        StubHost.install()
        ProviderServer.startOnce()
        // The settings file outlives a test in the same sandbox: each test starts from the defaults.
        runBlocking { app.dataStore.edit { it.clear() } }
    }

    /** Opens the app as the launcher does (or with a link) and lets the splash end. */
    fun launch(link: String? = null, splashMs: Long = 7_000): AppUnderTest {
        val intent = link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) } ?: Intent(Intent.ACTION_MAIN)
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        pass(splashMs)
        return this
    }

    /** Closes the app and opens it again: only what the app stored survives. */
    fun restart(): AppUnderTest {
        activity?.pause()?.stop()?.destroy()
        roots.clear()
        return launch()
    }

    /** A tapped import link: the open app takes it in onNewIntent, a closed one starts with it. */
    fun importSubscription(id: String = "k7Qm2xPa9LwR"): AppUnderTest {
        val link = "orthvpn://import?url=https://dl.api-mirror.example:8443/sub/$id"
        activity?.apply { pause().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link))).resume() } ?: launch(link)
        return until { has("ПОДКЛЮЧИТЬ") }
    }

    /** A tapped link: the running activity takes it in onNewIntent. */
    fun link(uri: String): AppUnderTest {
        activity!!.pause().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri))).resume()
        return pass(500)
    }

    fun pass(ms: Long): AppUnderTest {
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS))
            liveRoots().forEach { it.measureAndLayoutForTest() }
            events += StubHost.drainEvents()
            // Compose effects' delays run on kotlinx's own clock: real time.
            Thread.sleep(TICK_MS)
            left -= TICK_MS
        }
        return this
    }

    /** Waits (for real, up to [ms]) until [done] holds. */
    fun until(ms: Long = 30_000, done: () -> Boolean): AppUnderTest {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out; the screen shows: " + texts())
            pass(TICK_MS)
        }
        return this
    }

    fun until(text: String) = until { has(text) }

    private fun liveRoots() = roots.filter { it.view.isAttachedToWindow && it.view.isShown }

    private fun nodes(merged: Boolean = true): List<SemanticsNode> = liveRoots().flatMap { root ->
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
        walk(if (merged) root.semanticsOwner.rootSemanticsNode else root.semanticsOwner.unmergedRootSemanticsNode)
    }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun has(text: String) = texts().any { it.contains(text, ignoreCase = true) }

    /** The element showing [text] once it shows: a clickable one first; a label that is no button gives the switch on its line. */
    fun tap(text: String, settleMs: Long = 500): AppUnderTest {
        until { has(text) }
        val all = nodes()
        val hits = all.filter { n -> n.texts().any { it.contains(text, ignoreCase = true) } }
        val hit = hits.firstOrNull { n -> SemanticsActions.OnClick in n.config && n.texts().any { it.equals(text, ignoreCase = true) } }
            ?: hits.firstOrNull { SemanticsActions.OnClick in it.config } ?: hits.firstOrNull() ?: fail("no \"$text\" in " + texts()) as Nothing
        val b = hit.boundsInRoot
        val target = hit.takeIf { SemanticsActions.OnClick in it.config }
            ?: all.filter { SemanticsProperties.ToggleableState in it.config && it.boundsInRoot.top < b.bottom && it.boundsInRoot.bottom > b.top }
                .minByOrNull { abs(it.boundsInRoot.center.y - b.center.y) }
            ?: fail("\"$text\" is not clickable") as Nothing
        target.config[SemanticsActions.OnClick].action?.invoke()
        return pass(settleMs)
    }

    /** Sets the text of the field labelled [label]. */
    fun type(label: String, text: String): AppUnderTest {
        val all = nodes(merged = false)
        val at = all.indexOfFirst { label in it.texts() }
        val field = generateSequence(all[at]) { it.parent }.firstOrNull { SemanticsActions.SetText in it.config }
            ?: all.drop(at).first { SemanticsActions.SetText in it.config }
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        return pass(200)
    }

    /** The in-app page (PaymentScreen's WebView), if one is open. */
    fun page(): WebView? = liveRoots().map { it.view.rootView }.firstNotNullOfOrNull { find(it) }

    private fun find(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    /** Whether the switch on the line of [label] is on. */
    fun isOn(label: String): Boolean {
        val all = nodes()
        val b = all.first { n -> n.texts().any { it.contains(label, ignoreCase = true) } }.boundsInRoot
        return all.filter { SemanticsProperties.ToggleableState in it.config && it.boundsInRoot.top < b.bottom && it.boundsInRoot.bottom > b.top }
            .minBy { abs(it.boundsInRoot.center.y - b.center.y) }.config[SemanticsProperties.ToggleableState] == androidx.compose.ui.state.ToggleableState.On
    }

    /** The provider's server answers from a copy of stubs/data whose provider.json [edit] changed; null: no server. */
    fun serve(edit: ((JSONObject) -> Unit)?): AppUnderTest {
        (server ?: ProviderServer.startOnce()).stop()
        server = edit?.let {
            val dir = Files.createTempDirectory("provider").toFile()
            StubHost.data("").listFiles()!!.forEach { f -> f.copyTo(File(dir, f.name)) }
            val json = File(dir, "provider.json")
            json.writeText(JSONObject(json.readText()).also(edit).toString())
            ProviderServer(dir).start()
        }
        return this
    }

    /** Disconnects, closes the app and serves stubs/data again. */
    fun close() {
        if (OrthVpnService.active != null) {
            app.startService(Intent(app, OrthVpnService::class.java).setAction(OrthVpnService.ACTION_DISCONNECT))
            until { OrthVpnService.active == null }
        }
        activity?.pause()?.stop()?.destroy()
        ViewRootForTest.onViewCreatedCallback = null
        // Compose's UI dispatcher is shared by the tests of a sandbox: it must not be left waiting
        // for a frame that the looper's reset would drop.
        pass(500)
        serveStubs()
    }

    /** The shared server of stubs/data again. */
    fun serveStubs(): AppUnderTest {
        server?.stop()
        server = null
        ProviderServer.startOnce()
        return this
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** The activities the app asked the system to open since the last call, oldest first. */
    fun opened(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    companion object {
        const val TICK_MS = 50L
    }
}
