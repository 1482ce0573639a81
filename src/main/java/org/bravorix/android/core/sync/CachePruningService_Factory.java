/*
 * Builds CachePruningService instances from six DAO providers. The constructor only keeps the
 * providers. get pulls one value from each provider and passes all six, in order, to newInstance,
 * which calls the service's constructor. create is the static way to wrap a set of providers.
 * Nothing is cached here, so each call to get constructs a new service with freshly requested
 * DAOs.
 */
package org.bravorix.android.core.sync;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.core.database.dao.AiCacheDao;
import org.bravorix.android.core.database.dao.ConversationDao;
import org.bravorix.android.core.database.dao.FeedDao;
import org.bravorix.android.core.database.dao.GroupRideDao;
import org.bravorix.android.core.database.dao.MessageDao;
import org.bravorix.android.core.database.dao.SessionDao;

public final class CachePruningService_Factory implements Factory<CachePruningService> {
  private final Provider<FeedDao> feedDaoProvider;

  private final Provider<GroupRideDao> groupRideDaoProvider;

  private final Provider<ConversationDao> conversationDaoProvider;

  private final Provider<MessageDao> messageDaoProvider;

  private final Provider<SessionDao> sessionDaoProvider;

  private final Provider<AiCacheDao> aiCacheDaoProvider;

  /**
   * Stores the providers without calling them, so no DAO is resolved until get runs.
   */
  public CachePruningService_Factory(Provider<FeedDao> feedDaoProvider,
      Provider<GroupRideDao> groupRideDaoProvider,
      Provider<ConversationDao> conversationDaoProvider,
      Provider<MessageDao> messageDaoProvider, Provider<SessionDao> sessionDaoProvider,
      Provider<AiCacheDao> aiCacheDaoProvider) {
    this.feedDaoProvider = feedDaoProvider;
    this.groupRideDaoProvider = groupRideDaoProvider;
    this.conversationDaoProvider = conversationDaoProvider;
    this.messageDaoProvider = messageDaoProvider;
    this.sessionDaoProvider = sessionDaoProvider;
    this.aiCacheDaoProvider = aiCacheDaoProvider;
  }

  @Override
  public CachePruningService get() {
    // Arguments go in the constructor's order: feed, group ride, conversation, message, session,
    // AI cache. The six types differ, so putting two in the wrong place fails to compile.
    return newInstance(feedDaoProvider.get(), groupRideDaoProvider.get(), conversationDaoProvider.get(), messageDaoProvider.get(), sessionDaoProvider.get(), aiCacheDaoProvider.get());
  }

  public static CachePruningService_Factory create(Provider<FeedDao> feedDaoProvider,
      Provider<GroupRideDao> groupRideDaoProvider,
      Provider<ConversationDao> conversationDaoProvider,
      Provider<MessageDao> messageDaoProvider, Provider<SessionDao> sessionDaoProvider,
      Provider<AiCacheDao> aiCacheDaoProvider) {
    return new CachePruningService_Factory(feedDaoProvider, groupRideDaoProvider, conversationDaoProvider, messageDaoProvider, sessionDaoProvider, aiCacheDaoProvider);
  }

  /**
   * Static, so callers that already hold the six DAOs can build the service without any providers.
   */
  public static CachePruningService newInstance(FeedDao feedDao, GroupRideDao groupRideDao,
      ConversationDao conversationDao, MessageDao messageDao, SessionDao sessionDao,
      AiCacheDao aiCacheDao) {
    return new CachePruningService(feedDao, groupRideDao, conversationDao, messageDao, sessionDao, aiCacheDao);
  }
}
