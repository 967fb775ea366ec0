/*
 * Creates 256-bit random device tokens, encoded as 43 URL-safe Base64 characters, and sorts
 * registration HTTP codes.
 */
package site.fendetro.data

import java.security.SecureRandom
import java.util.Base64

object DeviceEnrollment {
    fun newDeviceToken(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /**
     * Client errors are final except 408 timeout and 429 rate limit; e.g. 404 gives true, while
     * 429 or 500 give false.
     */
    fun isDefinitiveRegistrationStatus(code: Int): Boolean = code in 400..499 &&
        code != 408 && code != 429
}
