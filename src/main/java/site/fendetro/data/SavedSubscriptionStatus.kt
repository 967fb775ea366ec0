package site.fendetro.data

import kotlinx.serialization.Serializable
import site.fendetro.data.model.SubscriptionStatus

/**
 * Запомненный статус подписки вместе с отметкой времени [at].
 */
@Serializable
data class ЗапомненныйСтатус(
    val at: Long,
    val status: SubscriptionStatus,
)
