package site.fendetro

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import site.fendetro.data.SettingsStore
import site.fendetro.stubs.Device
import site.fendetro.stubs.ShadowCalvorix

@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [Device.Services::class, Device.Vpn::class, Device.VpnBuilder::class, Device.Pfd::class, Device.Packages::class, ShadowCalvorix::class],
    qualifiers = "w392dp-h850dp-xhdpi",
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
class SubscriptionJobsTest {
    private val ui by lazy { SubscriptionApp() }

    @Test
    fun paste() {
        ui.launch().tap("Да, у меня есть ключ").tap("Вставить ключ вручную").type("Ключ", "https://dl.api-mirror.example:8443/sub/k7Qm2xPa9LwR").tap("Импортировать")
        repeat(16) { ui.pass(500); println("DBG t vpn " + ui.vpn.ui.value.servers.size + " sub " + ui.subs.ui.value.servers.size+ " st " + runBlocking { SettingsStore(ui.app).serverList.first() }.size + " " + ui.subs.ui.value.refreshMessage) }
    }
}
