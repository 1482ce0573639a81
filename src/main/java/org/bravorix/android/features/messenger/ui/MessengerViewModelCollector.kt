package org.bravorix.android.features.messenger.ui

/**
 * Reloads the conversations and, if a conversation is open, refreshes and caches its messages.
 */
internal class MessengerViewModelCollector(
    private val viewModel: MessengerViewModel
) : kotlinx.coroutines.flow.FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        viewModel.loadConversations()
        val cid = viewModel.currentConversationId ?: return
        viewModel.repository.getMessages(cid).onSuccess { list ->
            viewModel._messages.value = list.sortedBy { it.createdAt ?: "" }
            // Caches the unsorted repository order.
            viewModel.cacheMessages(cid, list)
        }
    }
}
