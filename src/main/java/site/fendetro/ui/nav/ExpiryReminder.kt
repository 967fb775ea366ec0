/*
 * Computes a rounded-up day countdown to subscription expiry, only for active subscriptions that
 * are not over their limit.
 */
package site.fendetro.ui.nav

import java.time.Instant

import site.fendetro.data.model.SubscriptionStatus

/** Returns days remaining (≥1) if expiry is within five days, else null. */
fun reminderDays(
    status: SubscriptionStatus?,
    nowMs: Long = System.currentTimeMillis()
): Long? {
    if (status == null || !status.isActive || status.overLimit) return null
    return try {
        val exp = status.expiresAt ?: return null
        val delta = Instant.parse(exp).toEpochMilli() - nowMs
        // This is ceiling division: exactly one day left gives 1, and one day plus 1 ms gives 2.
        // An unparsable expiresAt makes Instant.parse throw, which yields null.
        if (delta <= 0 || delta > 5L * 86_400_000L) null
        else (delta - 1) / 86_400_000L + 1
    } catch (e: Exception) { null }
}
