// The start command's runner (run.sh): starts MainActivity as the launcher does, under Robolectric with
// the stand-ins of stubs/, carries out the steps it is given and prints what the phone shows after each.
package site.fendetro.stubs

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowTrace

@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalComposeUiApi::class)
class Start {
    // The report goes to the process's standard output; main() sends everything else to standard error.
    private val out = PrintStream(FileOutputStream(FileDescriptor.out), true, "UTF-8")
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val roots = mutableListOf<ViewRootForTest>()
    private var activity: ActivityController<out Activity>? = null
    private var toasts = 0

    @Test
    fun start() {
        val steps = System.getProperty("stubs.steps").orEmpty().split('\n').filter { it.isNotBlank() }
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        // Frames come only as time passes: unpaused, each one pushes the clock on, and the app's endless
        // animations would never let the looper idle. Robolectric also keeps every trace section.
        ShadowChoreographer.setPaused(true)
        Device.VpnBuilder.pingThroughTun = true
        ShadowTrace.setEnabled(false)
        ShadowLog.stream = PrintStream(AppLog, true, "UTF-8")
        StubHost.install()
        System.setProperty("javax.net.ssl.trustStore", StubHost.data("provider-trust.p12").path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        ProviderServer.startOnce()
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName) ?: error("the manifest has no launcher activity"))
        pass(SPLASH_MS)
        out.println("── start")
        report()
        var failed = 0
        for (step in steps) {
            out.println("── $step")
            try {
                perform(step)
            } catch (e: Throwable) {
                failed++
                out.println("step failed: ${e.message ?: e}")
                e.printStackTrace()
            }
            report()
        }
        ViewRootForTest.onViewCreatedCallback = null
        check(failed == 0) { "$failed step(s) failed" }
    }

    private fun perform(step: String) {
        val arg = step.substringAfter(':')
        when (step.substringBefore(':')) {
            "back" -> back()
            "link" -> link(arg)
            "tap" -> tap(arg)
            "type" -> if ('=' in arg) type(arg.substringBefore('='), arg.substringAfter('=')) else error("type:LABEL=TEXT")
            "wait" -> pass(((arg.toDoubleOrNull() ?: error("wait:N takes seconds")) * 1000).toLong())
            "shot" -> shot(arg)
            else -> error("unknown step; steps are link:URI tap:TEXT type:LABEL=TEXT back wait:N shot:NAME")
        }
        // Only steps that act on the app get the extra half second to settle; wait and shot do
        // not.
        if (step.substringBefore(':') in setOf("back", "link", "tap", "type")) pass(SETTLE_MS)
    }

    private fun launch(intent: Intent) {
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        activity = Robolectric.buildActivity(type, intent).setup()
    }

    /** Time passes on the main looper (frames, delays, the app's Main coroutines) and for real (IO, servers). */
    private fun pass(ms: Long) {
        var left = ms
        while (left > 0) {
            val d = minOf(TICK_MS, left)
            // Each tick moves the looper's clock on and then really sleeps as long, so wait:1.5
            // runs as 30 ticks of 50 ms and background threads get matching real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(d))
            layout()
            Thread.sleep(d)
            left -= d
        }
    }

    // ── steps ──────────────────────────────────────────────────────────────────────────────────

    /** A tapped link: the app's activity takes it in onNewIntent, or starts with it if it is closed. */
    private fun link(uri: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Only an activity of the app's own package counts; any other match is reported as the
        // browser, and nothing is started.
        val ours = app.packageManager.queryIntentActivities(intent, 0).firstOrNull { it.activityInfo.packageName == app.packageName }
        if (ours == null) {
            out.println("the link opens in the browser: no activity of the app takes it")
            return
        }
        intent.setClassName(app.packageName, ours.activityInfo.name)
        // With no running activity, the link launches the app fresh with the link intent instead.
        val running = activity ?: return launch(intent)
        running.pause()
        running.newIntent(intent)
        running.resume()
    }

    /** The back key, to the topmost window: a dialog closes, the activity goes back or finishes. */
    private fun back() {
        val running = activity ?: error("the app is closed")
        val a = running.get()
        val window = liveRoots().lastOrNull()?.view?.rootView ?: a.window.decorView
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val now = SystemClock.uptimeMillis()
            // Both halves of the key go straight to the top window's root view, with no system
            // dispatch in between.
            window.dispatchKeyEvent(KeyEvent(now, now, action, KeyEvent.KEYCODE_BACK, 0))
        }
        pass(TICK_MS)
        if (a.isFinishing) {
            running.pause().stop().destroy()
            activity = null
            out.println("the app closed")
        }
    }

    private fun tap(text: String) {
        val (root, node) = find(text)
        // A label that is no button: a finger taps the switch on its line.
        val b = node.boundsInRoot
        // A node with no click action falls back to the switch whose bounds overlap its line
        // vertically, the nearest centre winning, and else to the node itself.
        val target = node.takeIf { SemanticsActions.OnClick in it.config }
            ?: nodes(root, merged = true).filter { SemanticsProperties.ToggleableState in it.config && it.boundsInRoot.top < b.bottom && it.boundsInRoot.bottom > b.top }
                .minByOrNull { kotlin.math.abs(it.boundsInRoot.center.y - b.center.y) }
            ?: node
        touch(root, target.boundsInRoot.center)
    }

    /** Taps the field labelled [label] (the field holding that text, or the first after it) and sets its text. */
    private fun type(label: String, text: String) {
        liveRoots().lastOrNull()?.let { root ->
            val all = nodes(root, merged = false)
            val seen = seen(root, merged = false).map { it.id }.toSet()
            // The label is matched exactly among seen nodes, then case-insensitively, and else
            // covered() reports why nothing matched.
            val at = all.indexOfFirst { it.id in seen && label in it.texts() }.takeIf { it >= 0 }
                ?: all.indexOfFirst { n -> n.id in seen && n.texts().any { it.contains(label, ignoreCase = true) } }.takeIf { it >= 0 }
                ?: covered(label)
            val field = generateSequence(all[at]) { it.parent }.firstOrNull { SemanticsActions.SetText in it.config }
                ?: all.drop(at).firstOrNull { SemanticsActions.SetText in it.config }
                ?: error("no text field after \"$label\"")
            touch(root, visible(root, field, merged = false).boundsInRoot.center)
            val now = nodes(root, merged = false).first { it.id == field.id }
            now.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
            return
        }
        error("the app is closed")
    }

    private fun shot(name: String) {
        val decor = activity?.get()?.window?.decorView ?: error("the app is closed")
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        // Dialogs and popups are windows of their own, drawn over the activity where they stand.
        for (view in liveRoots().map { it.view.rootView }.distinct().filter { it !== decor }) {
            val at = IntArray(2).also { view.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        val file = File(System.getProperty("stubs.shots", "."), "$name.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        out.println("saved ${file.path}")
    }

    // ── the screen ─────────────────────────────────────────────────────────────────────────────

    /** Robolectric draws no frames, where Compose lays out: done here, as Compose's own test rule does. */
    private fun layout() = liveRoots().forEach { it.measureAndLayoutForTest() }

    private fun liveRoots() = roots.filter { it.view.isAttachedToWindow && it.view.isShown }

    private fun nodes(root: ViewRootForTest, merged: Boolean): List<SemanticsNode> {
        root.measureAndLayoutForTest()
        val list = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { list += n; n.children.forEach(::walk) }
        walk(if (merged) root.semanticsOwner.rootSemanticsNode else root.semanticsOwner.unmergedRootSemanticsNode)
        return list
    }

    /**
     * The nodes a person sees: centred inside the window and not under a node drawn later (an
     * overlay: Compose draws later children over earlier ones). A node clipped out of its scrolling
     * parent has empty bounds.
     */
    private fun seen(root: ViewRootForTest, merged: Boolean): List<SemanticsNode> {
        val all = nodes(root, merged)
        val window = Rect(0f, 0f, root.view.width.toFloat(), root.view.height.toFloat())
        return all.filterIndexed { i, n ->
            val c = n.boundsInRoot.center
            // A node is dropped when any later node that is not its descendant covers its centre,
            // so a button's own text child does not hide the button.
            !n.boundsInRoot.isEmpty && window.contains(c) && all.subList(i + 1, all.size).none { m ->
                m.boundsInRoot.contains(c) && generateSequence(m.parent) { it.parent }.none { it.id == n.id }
            }
        }
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() })

    private fun SemanticsNode.described() = config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** The element showing [text] (exactly, then in part) in the topmost window, clickable ones first. */
    private fun find(text: String): Pair<ViewRootForTest, SemanticsNode> {
        val tests = listOf<(SemanticsNode) -> Boolean>(
            { text in it.texts() || text in it.described() },
            { n -> (n.texts() + n.described()).any { it.contains(text, ignoreCase = true) } },
        )
        val top = liveRoots().lastOrNull() ?: error("the app is closed")
        // As a person would: looks, scrolls the window's main list down a screen at a time, and
        // gives a screen that is still loading a moment.
        val until = SystemClock.uptimeMillis() + LOOK_MS
        do {
            repeat(MAX_SCROLLS) {
                for (test in tests) {
                    val hits = seen(top, merged = true).filter(test)
                    // A clickable hit wins over the first plain one; with no hit at all, the
                    // looser test is tried before scrolling.
                    val hit = hits.firstOrNull { SemanticsActions.OnClick in it.config } ?: hits.firstOrNull() ?: continue
                    return top to visible(top, hit, merged = true)
                }
                // return@repeat leaves only this iteration, so once nothing scrolls, the remaining
                // iterations just look again.
                if (!scrollDown(top)) return@repeat
            }
            pass(4 * TICK_MS)
        } while (SystemClock.uptimeMillis() < until)
        covered(text)
    }

    private fun scrollDown(root: ViewRootForTest): Boolean {
        val box = seen(root, merged = true)
            .filter { SemanticsActions.ScrollBy in it.config && SemanticsProperties.VerticalScrollAxisRange in it.config }
            .maxByOrNull { it.boundsInRoot.height } ?: return false
        val range = box.config[SemanticsProperties.VerticalScrollAxisRange]
        if (range.value() >= range.maxValue()) return false
        box.config[SemanticsActions.ScrollBy].action?.invoke(0f, box.boundsInRoot.height * 0.8f)
        pass(SCROLL_MS)
        return true
    }

    private fun covered(text: String): Nothing {
        val hidden = liveRoots().any { r -> nodes(r, merged = false).any { n -> (n.texts() + n.described()).any { it.contains(text, ignoreCase = true) } } }
        error(if (hidden) "\"$text\" is hidden: under a dialog or something drawn over it" else "nothing on the screen shows \"$text\"")
    }

    /**
     * Scrolls the nearest scrollable parent until [node]'s centre is inside it, as a finger would. The
     * centre is the laid-out one: a node clipped out of its parent has empty bounds.
     */
    private fun visible(root: ViewRootForTest, node: SemanticsNode, merged: Boolean): SemanticsNode {
        val box = generateSequence(node.parent) { it.parent }.firstOrNull { SemanticsActions.ScrollBy in it.config } ?: return node
        val c = node.positionInRoot + Offset(node.size.width / 2f, node.size.height / 2f)
        if (box.boundsInRoot.contains(c)) return node
        // Scrolls by the centre's offset from the box's centre: a node centred at y 900 in a box
        // centred at y 400 is scrolled 500 down.
        box.config[SemanticsActions.ScrollBy].action?.invoke(c.x - box.boundsInRoot.center.x, c.y - box.boundsInRoot.center.y)
        pass(SCROLL_MS)
        return nodes(root, merged).firstOrNull { it.id == node.id } ?: node
    }

    private fun touch(root: ViewRootForTest, at: Offset) {
        val view = root.view
        val loc = IntArray(2).also { view.getLocationInWindow(it) }
        val x = loc[0] + at.x
        val y = loc[1] + at.y
        val down = SystemClock.uptimeMillis()
        fun event(action: Int) = MotionEvent.obtain(
            down, SystemClock.uptimeMillis(), action, 1,
            arrayOf(MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_FINGER }),
            arrayOf(MotionEvent.PointerCoords().apply { this.x = x; this.y = y; pressure = 1f; size = 1f }),
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0,
        )
        view.rootView.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN))
        // Down and up are a tick apart, with no move events in between.
        pass(TICK_MS)
        view.rootView.dispatchTouchEvent(event(MotionEvent.ACTION_UP))
    }

    // ── the report ─────────────────────────────────────────────────────────────────────────────

    private fun report() {
        val texts = LinkedHashSet<String>()
        liveRoots().forEach { r -> seen(r, merged = false).forEach { texts += it.texts() } }
        out.println(if (texts.isEmpty()) "screen: (nothing)" else "screen:")
        texts.forEach { out.println("  " + it.replace("\n", " ")) }
        val nm = app.getSystemService(NotificationManager::class.java)
        shadowOf(nm).allNotifications.forEach { n ->
            val e = n.extras
            val words = listOfNotNull(e.getCharSequence(Notification.EXTRA_TITLE), e.getCharSequence(Notification.EXTRA_TEXT))
            out.println("notification: " + words.joinToString(" · ") + n.actions.orEmpty().joinToString("") { " [${it.title}]" })
        }
        while (true) out.println("opens: " + describe(shadowOf(app).nextStartedActivity ?: break))
        // An in-app page (WebView) draws nothing here: the address it loaded, and whether a session went with it.
        liveRoots().flatMap { webViews(it.view) }.distinct().forEach { w ->
            val auth = shadowOf(w).lastAdditionalHttpHeaders?.get("Authorization")?.let { " (Authorization: Bearer …)" }.orEmpty()
            out.println("page: " + shadowOf(w).lastLoadedUrl + auth)
        }
        if (ShadowToast.shownToastCount() > toasts) out.println("toast: " + ShadowToast.getTextOfLatestToast())
        toasts = ShadowToast.shownToastCount()
        StubHost.drainEvents().forEach { out.println("device: $it") }
        AppLog.drain().forEach { out.println("log: $it") }
    }

    /**
     * Log lines that the app's own code wrote (the caller of android.util.Log is one of its classes),
     * with an exception's message lines and without its stack.
     */
    private object AppLog : java.io.OutputStream() {
        private val line = ThreadLocal.withInitial { java.io.ByteArrayOutputStream() }
        private val lines = mutableListOf<String>()

        override fun write(b: Int) {
            if (b != '\n'.code) return line.get().write(b)
            val text = line.get().toString(Charsets.UTF_8).trimEnd()
            line.get().reset()
            if (text.isEmpty() || text.startsWith("\tat ") || text.startsWith("\t...")) return
            val stack = Thread.currentThread().stackTrace
            // The caller is the first frame after the last android.util.Log frame that is not in
            // java. or jdk.; lines logged from the stubs package are left out.
            val caller = stack.drop(stack.indexOfLast { it.className == "android.util.Log" } + 1)
                .firstOrNull { !it.className.startsWith("java.") && !it.className.startsWith("jdk.") }?.className.orEmpty()
            if (caller.startsWith("site.fendetro.") && !caller.startsWith("site.fendetro.stubs.")) synchronized(lines) { lines += text }
        }

        fun drain(): List<String> = synchronized(lines) { lines.toList().also { lines.clear() } }
    }

    private fun webViews(v: android.view.View): List<android.webkit.WebView> = if (v is android.webkit.WebView) listOf(v)
        else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { webViews(g.getChildAt(it)) } }.orEmpty()

    private fun describe(i: Intent): String {
        if (i.action == Intent.ACTION_CHOOSER) {
            @Suppress("DEPRECATION")
            (i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))?.let { return "share sheet: " + describe(it) }
        }
        val what = when {
            i.action == Intent.ACTION_VIEW && i.type == "application/vnd.android.package-archive" -> "installer"
            i.action == Intent.ACTION_VIEW && i.data?.scheme in setOf("http", "https") -> "browser"
            i.action?.startsWith("android.settings.") == true -> "settings screen"
            else -> "activity"
        }
        val extras = listOf(Intent.EXTRA_TEXT, Intent.EXTRA_SUBJECT, Intent.EXTRA_TITLE)
            .mapNotNull { k -> i.getCharSequenceExtra(k)?.let { "${k.substringAfterLast('.').lowercase()} \"$it\"" } }
        return (listOf("$what:") + listOfNotNull(i.action, i.data?.toString(), i.type, i.component?.className, i.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { "stream $it" }) + extras).joinToString(" ")
    }

    companion object {
        private const val TICK_MS = 50L
        private const val SETTLE_MS = 500L
        private const val MAX_SCROLLS = 20
        // A scroll action runs as a spring for about 0.4 s, also where the list stops at its end, and
        // a touch while it runs only stops it.
        private const val SCROLL_MS = 600L
        private const val LOOK_MS = 2_000L
        // The splash calls back at 6.6 s.
        private const val SPLASH_MS = 7_000L

        /** run.sh: the steps are the arguments. */
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("stubs.steps", args.joinToString("\n"))
            // The test's out opens FileDescriptor.out directly, so the report alone stays on
            // standard output while JUnit's and the app's prints go to standard error.
            System.setOut(System.err)
            val result = JUnitCore().run(Start::class.java)
            val report = PrintStream(FileOutputStream(FileDescriptor.out), true, "UTF-8")
            result.failures.forEach {
                System.err.println(it.trace)
                report.println("failed: ${it.message}")
            }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
