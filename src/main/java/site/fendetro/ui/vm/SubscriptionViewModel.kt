package site.fendetro.ui.vm

private const val TAG = "SubscriptionVM"

/**
 * Marks [id] as the imported subscription. Status, servers, the failure flag
 * and the refresh message carry over only when the id is unchanged.
 */
fun SubscriptionUiState.withImportedSubscription(id: String): SubscriptionUiState {
    // With a new id, the old status and servers belong to another subscription.
    val staleCurrent = subId != id
    return copy(
        hasSub = true,
        subId = id,
        status = status.takeUnless { staleCurrent },
        servers = servers.takeUnless { staleCurrent }.orEmpty(),
        loading = false,
        preferredEndpoint = null,
        statusFailed = statusFailed && !staleCurrent,
        refreshMessage = refreshMessage.takeUnless { staleCurrent },
    )
}
