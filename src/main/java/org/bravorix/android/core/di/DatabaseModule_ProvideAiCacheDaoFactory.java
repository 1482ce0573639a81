/*
 * Supplies an AiCacheDao to Dagger. It takes an AppDatabase from the injected provider and passes
 * it to DatabaseModule's provideAiCacheDao, which builds the DAO.
 */
package org.bravorix.android.core.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.bravorix.android.core.database.AppDatabase;
import org.bravorix.android.core.database.dao.AiCacheDao;

public final class DatabaseModule_ProvideAiCacheDaoFactory implements Factory<AiCacheDao> {
  private final Provider<AppDatabase> dbProvider;

  public DatabaseModule_ProvideAiCacheDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public AiCacheDao get() {
    return provideAiCacheDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideAiCacheDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new DatabaseModule_ProvideAiCacheDaoFactory(dbProvider);
  }

  public static AiCacheDao provideAiCacheDao(AppDatabase db) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // a missing DAO fails during injection instead of at first use.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideAiCacheDao(db));
  }
}
