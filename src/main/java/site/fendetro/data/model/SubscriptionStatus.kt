/*
 * Decodes a subscription record from snake_case JSON and derives a clamped usage ratio and whole
 * days to expiry; formatGb renders byte counts as gigabytes.
 */
package site.fendetro.data.model

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionStatus(

    @SerialName("active")
    val isActive: Boolean,

    @SerialName("expires_at")
    val expiresAt: String? = null,

    @SerialName("used_bytes")
    val usedBytes: Long = 0,

    @SerialName("total_bytes")
    val totalBytes: Long? = null,

    @SerialName("over_limit")
    val overLimit: Boolean = false,

    @SerialName("renew_url")
    val renewUrl: String? = null,

    @SerialName("plan_name")
    val planName: String? = null,

    @SerialName("plan_human")
    val planHuman: String? = null,
) {
    val usageFraction: Float
        get() = totalBytes?.let {
            // A zero or negative total gives 0 rather than dividing; 3 used of 2 clamps to 1.
            if (it <= 0L) 0f else (usedBytes.toFloat() / it.toFloat()).coerceIn(0f, 1f)
        } ?: 0f

    val daysLeft: Long?
        get() = expiresAt?.let {
            try {
                val expiry = Instant.parse(it)
                val now    = System.currentTimeMillis()
                val diff   = expiry.toEpochMilli() - now
                // floorDiv rounds down, so an expiry 1 ms ago gives -1, not 0; an unparsable date
                // gives null.
                java.lang.Math.floorDiv(diff, 86_400_000L)
            } catch (_: Exception) { null }
        }
}

fun formatGb(bytes: Long): String {
    // Divides by 2^30; 12.3 GB shows "12", while 1.5 GB shows "1.5".
    val gb = bytes / 1_073_741_824.0
    return when {
        gb >= 10.0 -> "%.0f".format(gb)
        else       -> "%.1f".format(gb)
    }
}
