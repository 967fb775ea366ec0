/*
 * One subscription entry of an account, decoded from snake_case JSON keys.
 */
package site.fendetro.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults mean an absent key yields an empty string, zero days or false.
 */
@Serializable
data class AccountSub(
    @SerialName("sub_url") val subUrl: String = "",
    @SerialName("plan_human") val planHuman: String = "",
    @SerialName("expires_human") val expiresHuman: String = "",
    @SerialName("days_left") val daysLeft: Int = 0,
    @SerialName("over_limit") val overLimit: Boolean = false,
)
