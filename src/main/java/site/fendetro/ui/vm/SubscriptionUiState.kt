/*
 * Holds one snapshot of subscription screen state: whether a subscription exists, its id, status,
 * servers and subscription list, plus loading, error and refresh-result values.
 */
package site.fendetro.ui.vm

import site.fendetro.data.model.Server
import site.fendetro.data.model.SubRef
import site.fendetro.data.model.SubscriptionStatus

/**
 * Every field has a default, so SubscriptionUiState() means no subscription, nothing loading, no
 * error and empty lists.
 */
data class SubscriptionUiState(
    val hasSubscription: Boolean = false,
    val subId: String? = null,
    val status: SubscriptionStatus? = null,
    val servers: List<Server> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    /** Статус не подгрузился. */
    val statusFailed: Boolean = false,
    /** Сообщение результата сверки. */
    val refreshMessage: String? = null,
    /** URL веб-ЛК. */
    val webAccountUrl: String? = null,
    val subs: List<SubRef> = emptyList(),
)
