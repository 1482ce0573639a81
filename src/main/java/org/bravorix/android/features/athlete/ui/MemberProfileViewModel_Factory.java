/*
 * Builds MemberProfileViewModel objects from two providers, an AthleteRepository and a
 * SavedStateHandle. get resolves them in that order on every call, so each call returns a new view
 * model. create only wraps the providers, and newInstance constructs from values that are already
 * resolved.
 */
package org.bravorix.android.features.athlete.ui;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.features.athlete.data.AthleteRepository;

public final class MemberProfileViewModel_Factory implements Factory<MemberProfileViewModel> {
  private final Provider<AthleteRepository> repositoryProvider;

  /**
   * Resolved on each get call, so the view model receives whatever handle this provider yields at
   * construction time, not one captured when the factory was built.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  public MemberProfileViewModel_Factory(Provider<AthleteRepository> repositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.repositoryProvider = repositoryProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public MemberProfileViewModel get() {
    return newInstance(repositoryProvider.get(), savedStateHandleProvider.get());
  }

  public static MemberProfileViewModel_Factory create(
      Provider<AthleteRepository> repositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new MemberProfileViewModel_Factory(repositoryProvider, savedStateHandleProvider);
  }

  public static MemberProfileViewModel newInstance(AthleteRepository repository,
      SavedStateHandle savedStateHandle) {
    // Argument order follows the constructor: repository first, then the saved state handle.
    return new MemberProfileViewModel(repository, savedStateHandle);
  }
}
