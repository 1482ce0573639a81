/*
 * Registers SyncWorker's assisted factory in a singleton-wide map, keyed by the worker's fully
 * qualified class name.
 */
package org.bravorix.android.core.sync;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.hilt.InstallIn;
import dagger.hilt.components.SingletonComponent;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
@InstallIn(SingletonComponent.class)
public interface SyncWorker_HiltModule {
  /**
   * The string key must equal SyncWorker's class name exactly for a lookup by that name to find
   * this factory.
   */
  @Binds
  @IntoMap
  @StringKey("org.bravorix.android.core.sync.SyncWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(SyncWorker_AssistedFactory factory);
}
