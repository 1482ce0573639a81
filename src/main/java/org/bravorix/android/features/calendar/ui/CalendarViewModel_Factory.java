package org.bravorix.android.features.calendar.ui;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.bravorix.android.features.calendar.data.CalendarRepository;

public final class CalendarViewModel_Factory implements Factory<CalendarViewModel> {
  private final Provider<CalendarRepository> repositoryProvider;

  public CalendarViewModel_Factory(Provider<CalendarRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public CalendarViewModel get() {
    return newInstance(repositoryProvider.get());
  }

  public static CalendarViewModel_Factory create(Provider<CalendarRepository> repositoryProvider) {
    return new CalendarViewModel_Factory(repositoryProvider);
  }

  public static CalendarViewModel newInstance(CalendarRepository repository) {
    return new CalendarViewModel(repository);
  }
}
