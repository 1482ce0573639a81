/*
 * Supplies a PendingOperationDao to Dagger. Each get call asks the AppDatabase provider for the
 * database and passes it to DatabaseModule's providePendingOperationDao.
 */
package org.bravorix.android.core.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.bravorix.android.core.database.AppDatabase;
import org.bravorix.android.core.database.dao.PendingOperationDao;

public final class DatabaseModule_ProvidePendingOperationDaoFactory implements Factory<PendingOperationDao> {
  private final Provider<AppDatabase> dbProvider;

  public DatabaseModule_ProvidePendingOperationDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public PendingOperationDao get() {
    // The provider is asked for the database each time, so this class keeps no cached DAO of its
    // own.
    return providePendingOperationDao(dbProvider.get());
  }

  public static DatabaseModule_ProvidePendingOperationDaoFactory create(
      Provider<AppDatabase> dbProvider) {
    return new DatabaseModule_ProvidePendingOperationDaoFactory(dbProvider);
  }

  public static PendingOperationDao providePendingOperationDao(AppDatabase db) {
    // If the module method returns null, checkNotNullFromProvides throws a NullPointerException,
    // so null never reaches the injection site.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.providePendingOperationDao(db));
  }
}
