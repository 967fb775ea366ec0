/*
 * Checks SettingsStore against the DataStore it wraps. It covers the defaults read when nothing is
 * stored, the key name and type each setter writes, and agreement between the blocking readers and
 * the flows. Every test starts from a cleared store. The last test covers ConflictingApps.найти on
 * a list of installed (label, package) pairs.
 */
package site.fendetro.data

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import site.fendetro.vpn.ConflictingApps

/** The settings' stored keys and defaults, and which apps per-app routing offers to let past the VPN. */
@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A new SettingsStore on every access; all of them read the same app.dataStore, so values
     * persist across instances.
     */
    private val store get() = SettingsStore(app)

    @Before
    fun clear() = runBlocking<Unit> { app.dataStore.edit { it.clear() } }

    @Test
    fun nothingStoredReadsAsTheDefaults() = runBlocking {
        assertFalse(store.autoConnect.first())
        assertFalse(store.killSwitch.first())
        assertEquals("system", store.themeMode.first())
        // Both the flow and the blocking reader are asserted, so the two read paths cannot drift
        // apart.
        assertFalse(store.splitEnabled.first() || store.splitEnabledBlocking())
        assertTrue(store.bypassPackages.first().isEmpty() && store.bypassPackagesBlocking().isEmpty())
        assertEquals(0, store.seenNotice.first())
    }

    @Test
    fun choicesAreStoredUnderTheirKeys() = runBlocking {
        store.setAutoConnect(true)
        store.setKillSwitch(true)
        store.setThemeMode("dark")
        store.setSplitEnabled(true)
        store.setBypassPackages(setOf("org.telegram.messenger", "ru.sberbankmobile"))
        store.setSeenNotice(7)
        // Reads the raw preferences, pinning each key's name and type and not just the round trip.
        val p = app.dataStore.data.first()
        assertEquals(true, p[booleanPreferencesKey("auto_connect")])
        assertEquals(true, p[booleanPreferencesKey("kill_switch")])
        assertEquals("dark", p[stringPreferencesKey("theme_mode")])
        assertEquals(true, p[booleanPreferencesKey("split_enabled")])
        assertEquals(setOf("org.telegram.messenger", "ru.sberbankmobile"), p[stringSetPreferencesKey("bypass_packages")])
        assertEquals(7, p[intPreferencesKey("seen_notice")])
        assertTrue(store.splitEnabledBlocking())
        assertEquals(setOf("org.telegram.messenger", "ru.sberbankmobile"), store.bypassPackagesBlocking())
    }

    @Test
    fun conflictingAppsAreFoundByLabelOrPackageInOrder() {
        // The last pair repeats the second to show that duplicates are kept.
        val installed = listOf(
            "Telegram" to "org.telegram.messenger",
            "СберБанк Онлайн" to "ru.sberbankmobile",
            "Мой Налог" to "com.gnivts.selfemployed",
            "Banking" to "ru.vtb24.mobilebanking.android",
            "Firefox" to "org.mozilla.firefox",
            "СберБанк Онлайн" to "ru.sberbankmobile",
        )
        // Labels come back in input order with the duplicate kept. The generic "Banking" label
        // only matches through its package; the first and fifth pairs are not offered. An empty
        // list gives an empty result.
        assertEquals(listOf("СберБанк Онлайн", "Мой Налог", "Banking", "СберБанк Онлайн"), ConflictingApps.найти(installed))
        assertTrue(ConflictingApps.найти(emptyList()).isEmpty())
    }
}
