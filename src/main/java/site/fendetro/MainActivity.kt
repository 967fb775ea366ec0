/*
 * Hosts the app's Compose UI and routes deep links and connection requests to the subscription and
 * VPN view models. The theme comes from the stored theme setting. A splash overlay sits on top of
 * an update gate. Inside the gate the UI shows the navigation host when a subscription exists, and
 * otherwise the import screen with an optional checkout page. Every connect request goes through
 * requestConnect, which first asks once for a battery exemption. It then either launches the VPN
 * permission screen or connects directly. The updater is resumed and backgrounded with the
 * activity's resume and pause.
 */
package site.fendetro

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import site.fendetro.data.ApkUpdater
import site.fendetro.data.SettingsStore
import site.fendetro.ui.components.SplashOverlay
import site.fendetro.ui.components.UpdateGate
import site.fendetro.ui.nav.OrthNavHost
import site.fendetro.ui.screens.ImportScreen
import site.fendetro.ui.screens.PaymentScreen
import site.fendetro.ui.theme.OrthodoxTheme
import site.fendetro.ui.theme.ThemeMode
import site.fendetro.ui.theme.Tokens
import site.fendetro.ui.vm.SubscriptionViewModel
import site.fendetro.ui.vm.VpnViewModel

class MainActivity : ComponentActivity() {

    private val subscriptionVM: SubscriptionViewModel by viewModels()
    private val vpnVM: VpnViewModel by viewModels()

    /**
     * Registered as a field initializer so it exists before the activity starts, as
     * registerForActivityResult requires. Any result other than RESULT_OK is ignored, so a
     * declined permission leaves the VPN disconnected.
     */
    private val vpnPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            if (res.resultCode == Activity.RESULT_OK) {
                lifecycleScope.launch { vpnVM.connect() }
            }
        }

    override fun onResume() {
        super.onResume()
        // runCatching drops any exception from the updater, so onResume never fails because of it.
        runCatching { ApkUpdater.resume(this) }
    }

    override fun onPause() {
        // Called before super.onPause, while the activity is still in its resumed state.
        ApkUpdater.background()
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Also runs when the activity is recreated, with the intent it was started with.
        handleDeepLink(intent)
        val settingsStore = SettingsStore(this)
        // Auto-connect on a fresh start with a saved subscription; a recreated activity keeps its connection.
        if (savedInstanceState == null) lifecycleScope.launch { if (settingsStore.autoConnect.first() && subscriptionVM.ui.value.hasSubscription) requestConnect() }
        setContent {
            // Starts as "system" until the stored value arrives; any key other than "light" or
            // "dark" also maps to SYSTEM.
            val themeModeKey by settingsStore.themeMode.collectAsStateWithLifecycle(initialValue = "system")
            val themeMode = when (themeModeKey) {
                "light" -> ThemeMode.LIGHT
                "dark" -> ThemeMode.DARK
                else -> ThemeMode.SYSTEM
            }
            OrthodoxTheme(mode = themeMode) {
                Surface(modifier = Modifier.fillMaxSize(), color = Tokens.canvas) {
                    // Splash drawn on top of the app until it reports it is done.
                    var showSplash by rememberSaveable { mutableStateOf(true) }

                    UpdateGate {
                        val subscriptionUi by subscriptionVM.ui.collectAsStateWithLifecycle()
                        // Becomes true once an import or payment refresh reports a subscription,
                        // which swaps the import screen for the navigation host.
                        if (subscriptionUi.hasSubscription) {
                            OrthNavHost(
                                vpnVM = vpnVM,
                                subscriptionVM = subscriptionVM,
                                onConnectRequest = ::requestConnect,
                            )
                        } else {
                            // Without a subscription, import and the checkout page share this screen.
                            // Saved so an open checkout survives activity recreation.
                            var paymentUrl by rememberSaveable { mutableStateOf<String?>(null) }
                            Box(Modifier.fillMaxSize()) {
                                ImportScreen(
                                    subscriptionVM = subscriptionVM,
                                    onImported = { subscriptionVM.refresh() },
                                    onOpenPayment = {
                                        paymentUrl = subscriptionVM.paymentPageUrl(renew = false)
                                    },
                                )
                                // Drawn after ImportScreen in the same Box, so the checkout page
                                // covers it. Closing it clears the URL and refreshes the
                                // subscription.
                                paymentUrl?.let { url ->
                                    PaymentScreen(
                                        url = url,
                                        sessionToken = subscriptionVM.checkoutSessionToken,
                                        onClose = {
                                            paymentUrl = null
                                            subscriptionVM.refreshAfterPayment()
                                        },
                                    )
                                }
                            }
                        }
                    }

                    // Placed after UpdateGate so it draws above it. Because the flag is saveable,
                    // the splash does not replay after a rotation.
                    if (showSplash) {
                        SplashOverlay(onFinished = { showSplash = false })
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Links delivered to the already running activity go through the same check as the launch
        // intent.
        handleDeepLink(intent)
    }

    // Asks for the battery optimization exemption once, then never again regardless of outcome.
    private fun askBatteryExemptionOnce() {
        val store = SettingsStore(this)
        lifecycleScope.launch {
            // The flag is stored before the exemption check and the request, so an exempt device
            // or a failed request still counts as asked.
            if (store.batteryAsked.first()) return@launch
            store.setBatteryAsked(true)
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            if (pm.isIgnoringBatteryOptimizations(packageName)) return@launch
            // startActivity throws ActivityNotFoundException when nothing handles the intent;
            // runCatching drops it and the connect still proceeds.
            runCatching {
                startActivity(
                    Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                        .setData(Uri.parse("package:$packageName"))
                )
            }
        }
    }

    private fun requestConnect() {
        askBatteryExemptionOnce()
        // A non-null intent means user consent is needed, and connecting then happens in
        // vpnPermissionLauncher's callback. A null intent connects right away.
        val prep = vpnVM.prepareIntent()
        if (prep != null) {
            vpnPermissionLauncher.launch(prep)
        } else {
            lifecycleScope.launch { vpnVM.connect() }
        }
    }

    // Imports a subscription from orthvpn://import links or https links whose path starts with /import.
    private fun handleDeepLink(intent: Intent?) {
        // Intents without data, such as a plain launcher start, are ignored.
        val uri = intent?.data ?: return
        val isSubscriptionImport =
            (uri.scheme == "orthvpn" && uri.host == "import") ||
                (uri.scheme == "https" && uri.path?.startsWith("/import") == true)
        if (!isSubscriptionImport) return
        subscriptionVM.importFromUri(uri)
    }
}
