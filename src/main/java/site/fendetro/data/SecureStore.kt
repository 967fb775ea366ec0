/*
 * Keeps subscription data, device tokens, pending enrollments, an auth token, a support link and a
 * hardware id in one encrypted preferences file. Most setters write asynchronously with apply. The
 * pending-enrollment setter, completeDeviceRegistration and getOrCreateHwid use commit and throw
 * IllegalStateException if the write fails. Raw properties store strings as given, with no parsing
 * here.
 */
package site.fendetro.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

class SecureStore(context: Context) {

    /**
     * The master key and encrypted file are created on first property access, not in the
     * constructor; pref names use AES-256-SIV and values AES-256-GCM.
     */
    private val prefs: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "orth_secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Null removes the key rather than storing null; apply returns before the disk write, so a
     * failure goes unreported.
     */
    var subId: String?
        get() = prefs.getString(KEY_SUB_ID, null)
        set(value) { prefs.edit().apply { if (value == null) remove(KEY_SUB_ID) else putString(KEY_SUB_ID, value) }.apply() }

    var subUrl: String?
        get() = prefs.getString(KEY_SUB_URL, null)
        set(value) { prefs.edit().apply { if (value == null) remove(KEY_SUB_URL) else putString(KEY_SUB_URL, value) }.apply() }

    var subsRaw: String?
        get() = prefs.getString(KEY_SUBS, null)
        set(value) { prefs.edit().apply { if (value == null) remove(KEY_SUBS) else putString(KEY_SUBS, value) }.apply() }

    var deviceTokensRaw: String?
        get() = prefs.getString(KEY_DEVICE_TOKEN, null)
        set(value) { prefs.edit().apply { if (value == null) remove(KEY_DEVICE_TOKEN) else putString(KEY_DEVICE_TOKEN, value) }.apply() }

    var pendingEnrollmentsRaw: String?
        get() = prefs.getString(KEY_PENDING_ENROLLMENTS, null)
        set(value) {
            val editor = prefs.edit()
            if (value == null) {
                editor.remove(KEY_PENDING_ENROLLMENTS)
            } else {
                editor.putString(KEY_PENDING_ENROLLMENTS, value)
            }
            // commit blocks and returns false on failure, and check turns that into an
            // IllegalStateException.
            check(editor.commit()) { "Не удалось сохранить ключ устройства" }
        }

    /**
     * Both keys go through one editor and one commit, so they are applied together rather than as
     * two separate writes.
     */
    fun completeDeviceRegistration(
        deviceTokens: String,
        pendingEnrollments: String,
    ) {
        check(
            prefs.edit()
                .putString(KEY_DEVICE_TOKEN, deviceTokens)
                .putString(KEY_PENDING_ENROLLMENTS, pendingEnrollments)
                .commit()
        ) { "Не удалось сохранить ключ устройства" }
    }

    var authToken: String?
        get() = prefs.getString(KEY_AUTH_TOKEN, null)
        set(value) {
            prefs.edit().apply {
                if (value == null) remove(KEY_AUTH_TOKEN) else putString(KEY_AUTH_TOKEN, value)
            }.apply()
        }

    var lastSupportTicketUrl: String?
        get() = prefs.getString(KEY_SUPPORT_TICKET, null)
        set(value) { prefs.edit().apply { if (value == null) remove(KEY_SUPPORT_TICKET) else putString(KEY_SUPPORT_TICKET, value) }.apply() }

    /**
     * Locks on this instance so concurrent first calls cannot each store a different id.
     */
    @kotlin.jvm.Synchronized
    fun getOrCreateHwid(): String {
        // Reuse the stored id only if it still has a valid format
        prefs.getString(KEY_HWID, null)
            ?.takeIf { it.matches(Regex("[A-Za-z0-9=-]{10,64}")) }
            ?.let { return it }

        // A UUID has 36 characters; removing its 4 hyphens leaves 32 hex characters, which matches
        // the 10 to 64 pattern on later calls.
        val hwid = UUID.randomUUID().toString().replace("-", "")
        check(prefs.edit().putString(KEY_HWID, hwid).commit()) {
            "Не удалось сохранить идентификатор устройства"
        }
        return hwid
    }

    /**
     * Also drops the hardware id, so the next getOrCreateHwid call makes a new one.
     */
    fun clear() = prefs.edit().clear().apply()

    /**
     * Changing a key name leaves data stored under the old name unread.
     */
    private companion object {
        private const val KEY_SUB_ID = "orth_sub_id"
        private const val KEY_SUB_URL = "orth_sub_url"
        private const val KEY_SUBS = "orth_subs"
        private const val KEY_DEVICE_TOKEN = "orth_device_token"
        private const val KEY_PENDING_ENROLLMENTS = "orth_pending_enrollments"
        private const val KEY_AUTH_TOKEN = "orth_auth_token"
        private const val KEY_HWID = "orth_hwid"
        private const val KEY_SUPPORT_TICKET = "orth_support_ticket"
    }
}
