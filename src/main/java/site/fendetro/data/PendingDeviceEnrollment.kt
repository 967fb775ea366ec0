/*
 * Serializable enrollment record; deviceToken may be absent when decoded, taking its default.
 */
package site.fendetro.data

import kotlinx.serialization.Serializable

@Serializable
data class PendingDeviceEnrollment(
    val enrollmentToken: String,
    val deviceToken: String = "",
)
