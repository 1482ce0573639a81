/*
 * Supplies a GroupRideDao to Dagger by asking the AppDatabase provider for the database and
 * passing it to DatabaseModule's provideGroupRideDao.
 */
package org.bravorix.android.core.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.bravorix.android.core.database.AppDatabase;
import org.bravorix.android.core.database.dao.GroupRideDao;

public final class DatabaseModule_ProvideGroupRideDaoFactory implements Factory<GroupRideDao> {
  private final Provider<AppDatabase> dbProvider;

  public DatabaseModule_ProvideGroupRideDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public GroupRideDao get() {
    // The database is requested from the provider on every call. Whether callers share one
    // database depends on how that provider is scoped, not on this class.
    return provideGroupRideDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideGroupRideDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new DatabaseModule_ProvideGroupRideDaoFactory(dbProvider);
  }

  public static GroupRideDao provideGroupRideDao(AppDatabase db) {
    // A null return from the module method throws a NullPointerException here.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideGroupRideDao(db));
  }
}
