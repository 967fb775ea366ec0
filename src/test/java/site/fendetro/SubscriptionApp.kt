package site.fendetro

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowTrace
import site.fendetro.data.dataStore
import site.fendetro.stubs.ProviderServer
import site.fendetro.stubs.StubHost
import site.fendetro.ui.vm.SubscriptionViewModel
import site.fendetro.ui.vm.VpnViewModel

/** MainActivity under Robolectric with the stand-ins of stubs/, driven as the start (Start.kt) drives it. */
@OptIn(ExperimentalComposeUiApi::class)
class SubscriptionApp {
    val app get() = RuntimeEnvironment.getApplication()
    private var activity: ActivityController<MainActivity>? = null
    private val roots = mutableListOf<ViewRootForTest>()
    val subs get() = ViewModelProvider(activity!!.get())[SubscriptionViewModel::class.java]
    val vpn get() = ViewModelProvider(activity!!.get())[VpnViewModel::class.java]

    init {
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        ShadowChoreographer.setPaused(true)
        ShadowTrace.setEnabled(false)
        StubHost.install()
        ProviderServer.startOnce()
        runBlocking { app.dataStore.edit { it.clear() } }
    }

    /** Opens the app as the launcher does, past the splash. */
    fun launch(): SubscriptionApp {
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        return pass(7_000)
    }

    /** A tapped link: the running activity takes it in onNewIntent. */
    fun link(uri: String): SubscriptionApp {
        val a = activity!!
        a.pause().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri))).resume()
        return pass(500)
    }

    fun pass(ms: Long): SubscriptionApp {
        for (i in 0 until ms / 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            live().forEach { it.measureAndLayoutForTest() }
            Thread.sleep(50)
        }
        return this
    }

    /** Waits for real, up to 15 s, until [text] shows. */
    fun until(text: String): SubscriptionApp {
        val end = System.currentTimeMillis() + 15_000
        while (!has(text)) {
            if (System.currentTimeMillis() > end) fail("no \"$text\" in " + texts())
            pass(50)
        }
        return this
    }

    private fun live() = roots.filter { it.view.isAttachedToWindow && it.view.isShown }

    private fun nodes(merged: Boolean = true): List<SemanticsNode> = live().flatMap { r ->
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
        walk(if (merged) r.semanticsOwner.rootSemanticsNode else r.semanticsOwner.unmergedRootSemanticsNode)
    }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun has(text: String) = texts().any { it.contains(text, ignoreCase = true) }

    fun tap(text: String): SubscriptionApp {
        val hits = nodes().filter { n -> n.texts().any { it.contains(text, ignoreCase = true) } }
        val hit = hits.firstOrNull { SemanticsActions.OnClick in it.config } ?: fail("no button \"$text\" in " + texts()) as Nothing
        hit.config[SemanticsActions.OnClick].action?.invoke()
        return pass(500)
    }

    /** Sets the text of the field labelled [label]. */
    fun type(label: String, text: String): SubscriptionApp {
        val all = nodes(merged = false)
        val at = all.indexOfFirst { label in it.texts() }
        val field = generateSequence(all[at]) { it.parent }.firstOrNull { SemanticsActions.SetText in it.config }
            ?: all.drop(at).first { SemanticsActions.SetText in it.config }
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        return pass(200)
    }

    /** The in-app page (PaymentScreen's WebView), if one is open. */
    fun page(): WebView? = live().map { it.view.rootView }.firstNotNullOfOrNull { find(it) }

    private fun find(v: android.view.View): WebView? = v as? WebView
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    /** The activities the app asked the system to open, oldest first. */
    fun opened(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()
}
