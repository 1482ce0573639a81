/*
 * Declares the assisted factory that Hilt uses to build SyncWorker instances.
 */
package org.bravorix.android.core.sync;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface SyncWorker_AssistedFactory extends WorkerAssistedFactory<SyncWorker> {
}
