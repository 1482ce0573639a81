/*
 * Builds MessengerViewModel instances for Dagger from six providers that are stored at
 * construction. Each get() pulls one value from every provider and passes them, in constructor
 * order, to newInstance, which calls the view model constructor. create() is a static way to build
 * the factory from the same provider list. No provider is read until get() runs, so building the
 * factory creates none of the dependencies.
 */
package org.bravorix.android.features.messenger.ui;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.core.database.dao.ConversationDao;
import org.bravorix.android.core.database.dao.MessageDao;
import org.bravorix.android.core.database.dao.PendingOperationDao;
import org.bravorix.android.core.network.TokenManager;
import org.bravorix.android.core.sync.ConnectivityObserver;
import org.bravorix.android.features.messenger.data.MessengerRepository;

public final class MessengerViewModel_Factory implements Factory<MessengerViewModel> {
  private final Provider<MessengerRepository> repositoryProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  private final Provider<ConversationDao> conversationDaoProvider;

  private final Provider<MessageDao> messageDaoProvider;

  private final Provider<ConnectivityObserver> connectivityObserverProvider;

  private final Provider<PendingOperationDao> pendingOperationDaoProvider;

  public MessengerViewModel_Factory(Provider<MessengerRepository> repositoryProvider,
      Provider<TokenManager> tokenManagerProvider,
      Provider<ConversationDao> conversationDaoProvider,
      Provider<MessageDao> messageDaoProvider,
      Provider<ConnectivityObserver> connectivityObserverProvider,
      Provider<PendingOperationDao> pendingOperationDaoProvider) {
    this.repositoryProvider = repositoryProvider;
    this.tokenManagerProvider = tokenManagerProvider;
    this.conversationDaoProvider = conversationDaoProvider;
    this.messageDaoProvider = messageDaoProvider;
    this.connectivityObserverProvider = connectivityObserverProvider;
    this.pendingOperationDaoProvider = pendingOperationDaoProvider;
  }

  @Override
  public MessengerViewModel get() {
    // Every provider is read once per call, so each new view model triggers six lookups. Whether a
    // lookup returns a fresh object or a shared one depends on how that provider is scoped.
    return newInstance(repositoryProvider.get(), tokenManagerProvider.get(), conversationDaoProvider.get(), messageDaoProvider.get(), connectivityObserverProvider.get(), pendingOperationDaoProvider.get());
  }

  public static MessengerViewModel_Factory create(
      Provider<MessengerRepository> repositoryProvider,
      Provider<TokenManager> tokenManagerProvider,
      Provider<ConversationDao> conversationDaoProvider,
      Provider<MessageDao> messageDaoProvider,
      Provider<ConnectivityObserver> connectivityObserverProvider,
      Provider<PendingOperationDao> pendingOperationDaoProvider) {
    // The six provider types all differ, so passing two of them in swapped positions here or in
    // the constructor fails to compile rather than wiring the wrong dependency.
    return new MessengerViewModel_Factory(repositoryProvider, tokenManagerProvider, conversationDaoProvider, messageDaoProvider, connectivityObserverProvider, pendingOperationDaoProvider);
  }

  public static MessengerViewModel newInstance(MessengerRepository repository,
      TokenManager tokenManager, ConversationDao conversationDao, MessageDao messageDao,
      ConnectivityObserver connectivityObserver,
      PendingOperationDao pendingOperationDao) {
    // Takes ready values instead of providers, so a caller with plain instances can build the view
    // model without a Dagger graph.
    return new MessengerViewModel(repository, tokenManager, conversationDao, messageDao, connectivityObserver, pendingOperationDao);
  }
}
