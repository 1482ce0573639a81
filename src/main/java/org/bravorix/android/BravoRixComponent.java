/*
 * Builds and wires the app's whole object graph by hand, as one Hilt-style application component.
 * The constructor stores one Provider per dependency. Providers wrapped by singleton build their
 * object once on first get() and reuse it; the rest build a fresh object on every get(). Each
 * ViewModel factory goes into the viewModels map under a class-name key. ActivityComponent hands
 * HiltViewModelFactory the key set and a builder. Each ViewModelComponentImpl the builder makes
 * applies those factories to one screen's SavedStateHandle. The same providers also feed the
 * WorkManager worker factory and the field injection of the two framework-created services.
 */
package org.bravorix.android;

import android.content.Context;
import androidx.hilt.work.HiltWorkerFactory;
import androidx.hilt.work.WorkerAssistedFactory;
import androidx.hilt.work.WorkerFactoryModule_ProvideFactoryFactory;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;
import androidx.work.ListenableWorker;
import coil.ImageLoader;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.internal.GeneratedComponent;
import dagger.internal.DoubleCheck;
import dagger.internal.LazyClassKeyMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import javax.inject.Provider;
import kotlinx.serialization.json.Json;
import okhttp3.OkHttpClient;
import org.bravorix.android.core.database.AppDatabase;
import org.bravorix.android.core.database.dao.AiCacheDao;
import org.bravorix.android.core.database.dao.ConversationDao;
import org.bravorix.android.core.database.dao.FeedDao;
import org.bravorix.android.core.database.dao.GroupRideDao;
import org.bravorix.android.core.database.dao.MessageDao;
import org.bravorix.android.core.database.dao.PendingOperationDao;
import org.bravorix.android.core.database.dao.SessionDao;
import org.bravorix.android.core.database.dao.UserDao;
import org.bravorix.android.core.datastore.PreferencesManager;
import org.bravorix.android.core.di.DatabaseModule;
import org.bravorix.android.core.di.DatabaseModule_ProvideAiCacheDaoFactory;
import org.bravorix.android.core.di.DatabaseModule_ProvideGroupRideDaoFactory;
import org.bravorix.android.core.di.DatabaseModule_ProvidePendingOperationDaoFactory;
import org.bravorix.android.core.di.HealthConnectModule_ProvideHealthConnectServiceFactory;
import org.bravorix.android.core.di.NetworkModule;
import org.bravorix.android.core.di.WorkManagerModule_ProvideConnectivityObserverFactory;
import org.bravorix.android.core.health.HealthConnectRepository;
import org.bravorix.android.core.health.HealthConnectRepository_Factory;
import org.bravorix.android.core.health.HealthConnectService;
import org.bravorix.android.core.health.HealthConnectSyncService;
import org.bravorix.android.core.health.HealthConnectSyncService_Factory;
import org.bravorix.android.core.network.ApiService;
import org.bravorix.android.core.network.AuthInterceptor;
import org.bravorix.android.core.network.SseClient;
import org.bravorix.android.core.network.SseClient_Factory;
import org.bravorix.android.core.network.TokenManager;
import org.bravorix.android.core.notifications.BravoRixMessagingService;
import org.bravorix.android.core.notifications.BravoRixMessagingService_GeneratedInjector;
import org.bravorix.android.core.notifications.BravoRixMessagingService_MembersInjector;
import org.bravorix.android.core.notifications.NotificationHelper;
import org.bravorix.android.core.notifications.NotificationHelper_Factory;
import org.bravorix.android.core.service.LocationTrackingService;
import org.bravorix.android.core.service.LocationTrackingService_GeneratedInjector;
import org.bravorix.android.core.service.LocationTrackingService_MembersInjector;
import org.bravorix.android.core.sync.CachePruningService;
import org.bravorix.android.core.sync.CachePruningService_Factory;
import org.bravorix.android.core.sync.ConnectivityObserver;
import org.bravorix.android.core.sync.ImagePrefetchService;
import org.bravorix.android.core.sync.ImagePrefetchService_Factory;
import org.bravorix.android.core.sync.SyncWorker;
import org.bravorix.android.core.sync.SyncWorker_AssistedFactory;
import org.bravorix.android.core.sync.SyncWorker_Factory;
import org.bravorix.android.core.util.BadgeViewModel_Factory;
import org.bravorix.android.core.util.BadgeViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.bravorix.android.core.util.VersionCheckViewModel_Factory;
import org.bravorix.android.core.util.VersionCheckViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.bravorix.android.features.aicoach.data.AiCoachRepository;
import org.bravorix.android.features.aicoach.data.AiCoachRepository_Factory;
import org.bravorix.android.features.aicoach.ui.AiCoachViewModel_Factory;
import org.bravorix.android.features.aicoach.ui.AiCoachViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.bravorix.android.features.analytics.ui.AnalyticsViewModel_Factory;
import org.bravorix.android.features.analytics.ui.AnalyticsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.bravorix.android.features.analytics.ui.TrainingGoalsViewModel_Factory;
import org.bravorix.android.features.analytics.ui.TrainingGoalsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.bravorix.android.features.athlete.data.AthleteRepository;
import org.bravorix.android.features.athlete.data.AthleteRepository_Factory;
import org.bravorix.android.features.athlete.ui.AthleteViewModel_Factory;
import org.bravorix.android.features.athlete.ui.AthleteViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.bravorix.android.features.athlete.ui.MemberProfileViewModel_Factory;
import org.bravorix.android.features.athlete.ui.MemberProfileViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.bravorix.android.features.auth.data.AuthRepository;
import org.bravorix.android.features.auth.data.AuthRepository_Factory;
import org.bravorix.android.features.auth.ui.AuthViewModel_Factory;
import org.bravorix.android.features.auth.ui.AuthViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.bravorix.android.features.blog.data.BlogRepository;
import org.bravorix.android.features.blog.data.BlogRepository_Factory;
import org.bravorix.android.features.blog.ui.BlogViewModel_Factory;
import org.bravorix.android.features.blog.ui.BlogViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.bravorix.android.features.calendar.data.CalendarRepository;
import org.bravorix.android.features.calendar.data.CalendarRepository_Factory;
import org.bravorix.android.features.calendar.ui.CalendarViewModel;
import org.bravorix.android.features.calendar.ui.CalendarViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.bravorix.android.features.club.data.ClubRepository;
import org.bravorix.android.features.club.data.ClubRepository_Factory;
import org.bravorix.android.features.club.ui.ClubViewModel_Factory;
import org.bravorix.android.features.club.ui.ClubViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.bravorix.android.features.feed.data.FeedRepository;
import org.bravorix.android.features.feed.data.FeedRepository_Factory;
import org.bravorix.android.features.feed.ui.ActivitiesViewModel_Factory;
import org.bravorix.android.features.feed.ui.ActivitiesViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.bravorix.android.features.feed.ui.ActivityDetailViewModel_Factory;
import org.bravorix.android.features.feed.ui.ActivityDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.bravorix.android.features.feed.ui.FeedViewModel_Factory;
import org.bravorix.android.features.feed.ui.FeedViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.bravorix.android.features.feed.ui.RideStoryDetailViewModel_Factory;
import org.bravorix.android.features.feed.ui.RideStoryDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.bravorix.android.features.groupride.data.GroupRideRepository;
import org.bravorix.android.features.groupride.data.GroupRideRepository_Factory;
import org.bravorix.android.features.groupride.ui.CreateGroupRideViewModel_Factory;
import org.bravorix.android.features.groupride.ui.CreateGroupRideViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.bravorix.android.features.groupride.ui.GroupRideDetailViewModel_Factory;
import org.bravorix.android.features.groupride.ui.GroupRideDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.bravorix.android.features.groupride.ui.GroupRideViewModel_Factory;
import org.bravorix.android.features.groupride.ui.GroupRideViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.bravorix.android.features.groupride.viewmodel.LiveMapViewModel_Factory;
import org.bravorix.android.features.groupride.viewmodel.LiveMapViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.bravorix.android.features.messenger.data.MessengerRepository;
import org.bravorix.android.features.messenger.data.MessengerRepository_Factory;
import org.bravorix.android.features.messenger.ui.MessengerViewModel_Factory;
import org.bravorix.android.features.messenger.ui.MessengerViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.bravorix.android.features.profile.data.ProfileRepository;
import org.bravorix.android.features.profile.data.ProfileRepository_Factory;
import org.bravorix.android.features.profile.ui.HealthConnectViewModel_Factory;
import org.bravorix.android.features.profile.ui.HealthConnectViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.bravorix.android.features.profile.ui.ProfileViewModel_Factory;
import org.bravorix.android.features.profile.ui.ProfileViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import org.bravorix.android.features.today.data.TodayRepository;
import org.bravorix.android.features.today.data.TodayRepository_Factory;
import org.bravorix.android.features.today.ui.TodayViewModel_Factory;
import org.bravorix.android.features.today.ui.TodayViewModel_HiltModules_BindsModule_Binds_LazyMapKey;

/**
 * The application's component: one instance of each singleton, every class built through its
 * generated factory or module, the ViewModels that hiltViewModel() asks for, the worker factory
 * WorkManager uses, and field injection for the framework-created services.
 */
public final class BravoRixComponent implements GeneratedComponent,
    LocationTrackingService_GeneratedInjector, BravoRixMessagingService_GeneratedInjector {
  /**
   * These fields are package-private rather than private. The ones passed through singleton are
   * shared process-wide for as long as this component lives. The others, such as the DAO lambdas,
   * authInterceptor and sseClient, give a new object on each get() unless their factory scopes it.
   */
  final Provider<Context> context;
  /**
   * One database instance backs every DAO below, because each DAO provider reads it through this
   * singleton.
   */
  final Provider<AppDatabase> appDatabase;
  final Provider<SessionDao> sessionDao;
  final Provider<PendingOperationDao> pendingOperationDao;
  final Provider<FeedDao> feedDao;
  final Provider<UserDao> userDao;
  final Provider<GroupRideDao> groupRideDao;
  final Provider<ConversationDao> conversationDao;
  final Provider<MessageDao> messageDao;
  final Provider<AiCacheDao> aiCacheDao;
  /**
   * TokenManager is a single instance. The auth interceptor, SSE client, repositories, sync
   * worker, notification helper and location service therefore all read and change the same token
   * state.
   */
  final Provider<TokenManager> tokenManager;
  final Provider<PreferencesManager> preferencesManager;
  /**
   * This provider is unscoped. OkHttpClient takes one interceptor when it is first built, and
   * TodayRepository receives the provider itself, so it can get its own instances.
   */
  final Provider<AuthInterceptor> authInterceptor;
  final Provider<Json> json;
  final Provider<OkHttpClient> okHttpClient;
  final Provider<ApiService> apiService;
  final Provider<ImageLoader> imageLoader;
  final Provider<SseClient> sseClient;
  final Provider<ImagePrefetchService> imagePrefetchService;
  final Provider<ConnectivityObserver> connectivityObserver;
  final Provider<CachePruningService> cachePruningService;
  final Provider<HealthConnectService> healthConnectService;
  final Provider<HealthConnectRepository> healthConnectRepository;
  final Provider<HealthConnectSyncService> healthConnectSyncService;
  final Provider<AuthRepository> authRepository;
  final Provider<ProfileRepository> profileRepository;
  final Provider<ClubRepository> clubRepository;
  final Provider<BlogRepository> blogRepository;
  final Provider<AthleteRepository> athleteRepository;
  final Provider<AiCoachRepository> aiCoachRepository;
  final Provider<TodayRepository> todayRepository;
  final Provider<FeedRepository> feedRepository;
  final Provider<MessengerRepository> messengerRepository;
  final Provider<CalendarRepository> calendarRepository;
  final Provider<GroupRideRepository> groupRideRepository;
  final Provider<NotificationHelper> notificationHelper;
  /**
   * This field is private and is reached only through hiltWorkerFactory(), which the Application's
   * WorkManager configuration calls.
   */
  private final Provider<HiltWorkerFactory> hiltWorkerFactory;

  /** Each ViewModel by its class name, built from the SavedStateHandle of its screen. */
  private final Map<String, Function<SavedStateHandle, ViewModel>> viewModels = new LinkedHashMap<>();

  /**
   * Assignment order matters here. Java requires a final field to be definitely assigned before
   * any lambda that reads it, so a provider must come after every provider it uses. For example,
   * appDatabase must precede sessionDao. Moving a line above its dependencies stops the class from
   * compiling. The lambdas and singleton wrappers defer building anything until the first get().
   */
  public BravoRixComponent(Context applicationContext) {
    // The context is already a single object, so a plain lambda returning it needs no singleton
    // wrapper.
    context = () -> applicationContext;
    // The module builds the Room database on the first get(). Every later DAO request reuses that
    // instance.
    appDatabase = singleton(() -> DatabaseModule.INSTANCE.provideAppDatabase(context.get()));
    // Each get() asks the module for a DAO from the shared database rather than caching the DAO
    // itself.
    sessionDao = () -> DatabaseModule.INSTANCE.provideSessionDao(appDatabase.get());
    // The generated factory receives the appDatabase provider itself, not a database, so the
    // database is still opened only on first use.
    pendingOperationDao = DatabaseModule_ProvidePendingOperationDaoFactory.create(appDatabase);
    feedDao = () -> DatabaseModule.INSTANCE.provideFeedDao(appDatabase.get());
    userDao = () -> DatabaseModule.INSTANCE.provideUserDao(appDatabase.get());
    groupRideDao = DatabaseModule_ProvideGroupRideDaoFactory.create(appDatabase);
    conversationDao = () -> DatabaseModule.INSTANCE.provideConversationDao(appDatabase.get());
    messageDao = () -> DatabaseModule.INSTANCE.provideMessageDao(appDatabase.get());
    aiCacheDao = DatabaseModule_ProvideAiCacheDaoFactory.create(appDatabase);

    // TokenManager and PreferencesManager need only the context. Both are scoped so every consumer
    // shares one instance.
    tokenManager = singleton(() -> new TokenManager(context.get()));
    preferencesManager = singleton(() -> new PreferencesManager(context.get()));
    authInterceptor = () -> new AuthInterceptor(tokenManager.get());
    json = singleton(NetworkModule.INSTANCE::provideJson);
    // The client takes one AuthInterceptor at its first build and keeps it from then on.
    okHttpClient = singleton(() -> NetworkModule.INSTANCE.provideOkHttpClient(authInterceptor.get()));
    // Retrofit is a local, not a field, because only apiService uses it. The lambda captures the
    // effectively final local.
    Provider<retrofit2.Retrofit> retrofit =
        singleton(() -> NetworkModule.INSTANCE.provideRetrofit(okHttpClient.get(), json.get()));
    apiService = singleton(() -> NetworkModule.INSTANCE.provideApiService(retrofit.get()));
    imageLoader = singleton(() -> NetworkModule.INSTANCE.provideImageLoader(context.get()));
    // sseClient stays unscoped but shares the singleton OkHttpClient and TokenManager through
    // their providers.
    sseClient = SseClient_Factory.create(okHttpClient, tokenManager);

    // imagePrefetchService must be assigned before connectivityObserver, because the observer's
    // factory takes it.
    imagePrefetchService = singleton(ImagePrefetchService_Factory.create(feedDao, imageLoader, context));
    connectivityObserver = singleton(
        WorkManagerModule_ProvideConnectivityObserverFactory.create(context, imagePrefetchService));
    // The pruning service gets the six DAO providers whose tables it trims.
    // BravoRixApplication.onCreate reaches it through cachePruningService() on an IO coroutine.
    cachePruningService = singleton(CachePruningService_Factory.create(
        feedDao, groupRideDao, conversationDao, messageDao, sessionDao, aiCacheDao));
    // The Health Connect chain is the service, then the repository that reads it, then the sync
    // service that also needs apiService. All three are singletons, so the ViewModels share one
    // client.
    healthConnectService =
        singleton(HealthConnectModule_ProvideHealthConnectServiceFactory.create(context));
    healthConnectRepository = singleton(HealthConnectRepository_Factory.create(healthConnectService));
    healthConnectSyncService = singleton(
        HealthConnectSyncService_Factory.create(context, healthConnectService, apiService));

    // Besides the API and tokens, the auth repository gets userDao and aiCacheDao, so it can reach
    // the cached profile and the AI cache.
    authRepository = singleton(
        AuthRepository_Factory.create(apiService, tokenManager, userDao, aiCacheDao));
    profileRepository = singleton(ProfileRepository_Factory.create(apiService, tokenManager));
    clubRepository = singleton(ClubRepository_Factory.create(apiService));
    blogRepository = singleton(BlogRepository_Factory.create(apiService));
    athleteRepository = singleton(AthleteRepository_Factory.create(apiService));
    aiCoachRepository = singleton(AiCoachRepository_Factory.create(apiService, sseClient, aiCacheDao));
    // TodayRepository gets the shared client and the unscoped interceptor provider alongside
    // apiService.
    todayRepository = singleton(
        TodayRepository_Factory.create(apiService, okHttpClient, authInterceptor));
    feedRepository = singleton(FeedRepository_Factory.create(apiService));
    messengerRepository = singleton(MessengerRepository_Factory.create(apiService));
    calendarRepository = singleton(CalendarRepository_Factory.create(apiService));
    groupRideRepository = singleton(GroupRideRepository_Factory.create(apiService));
    // This is a singleton, so the instance MainActivity forces at launch is the same one the
    // messaging service receives.
    notificationHelper = singleton(
        NotificationHelper_Factory.create(context, apiService, tokenManager, preferencesManager));

    // The worker factory's three providers are bound once here and read each time a SyncWorker is
    // created.
    SyncWorker_Factory syncWorker =
        SyncWorker_Factory.create(pendingOperationDao, apiService, tokenManager);
    // The method reference adapts the factory's get to the assisted-factory interface
    // HiltWorkerFactory expects.
    SyncWorker_AssistedFactory syncWorkerAssistedFactory = syncWorker::get;
    // The map is keyed by worker class name and holds only SyncWorker, so it is the only worker
    // this factory can build.
    Map<String, Provider<WorkerAssistedFactory<? extends ListenableWorker>>> workers =
        Collections.singletonMap(SyncWorker.class.getName(), () -> syncWorkerAssistedFactory);
    // The worker factory is a singleton, so repeated reads of workManagerConfiguration return the
    // same factory.
    hiltWorkerFactory =
        singleton(() -> WorkerFactoryModule_ProvideFactoryFactory.provideFactory(workers));

    // Keys are the generated lazyClassKeyName strings, which are matched against class names. The
    // LinkedHashMap keeps registration order, and registering a key twice would replace the
    // earlier factory.
    viewModel(AuthViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName,
        AuthViewModel_Factory.create(authRepository, connectivityObserver));
    viewModel(HealthConnectViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName,
        HealthConnectViewModel_Factory.create(healthConnectRepository, healthConnectSyncService));
    viewModel(BadgeViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName,
        BadgeViewModel_Factory.create(apiService));
    viewModel(VersionCheckViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName,
        VersionCheckViewModel_Factory.create(apiService));
    viewModel(AnalyticsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName,
        AnalyticsViewModel_Factory.create(apiService));
    viewModel(TrainingGoalsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName,
        TrainingGoalsViewModel_Factory.create(apiService));
    viewModel(BlogViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName,
        BlogViewModel_Factory.create(blogRepository));
    // CalendarViewModel is built by a direct constructor call instead of a generated factory. It
    // gets the calendarRepository singleton on each request.
    viewModel(CalendarViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName,
        () -> new CalendarViewModel(calendarRepository.get()));
    viewModel(AthleteViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName,
        AthleteViewModel_Factory.create(athleteRepository));
    // MemberProfileViewModel needs the route arguments, so it is registered with the handle.
    // newInstance receives the repository and the handle of the screen being built.
    viewModelWithHandle(MemberProfileViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName,
        handle -> MemberProfileViewModel_Factory.newInstance(athleteRepository.get(), handle));
    viewModel(ClubViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName,
        ClubViewModel_Factory.create(clubRepository));
    viewModel(TodayViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName,
        TodayViewModel_Factory.create(todayRepository));
    viewModel(ActivitiesViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName,
        ActivitiesViewModel_Factory.create(feedRepository));
    viewModel(ActivityDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName,
        ActivityDetailViewModel_Factory.create(feedRepository));
    // FeedViewModel combines three repositories with preferences, tokens, connectivity and two
    // DAOs. The DAOs give it offline reads and queued writes.
    viewModel(FeedViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName,
        FeedViewModel_Factory.create(feedRepository, groupRideRepository, clubRepository,
            preferencesManager, tokenManager, connectivityObserver, feedDao, pendingOperationDao));
    viewModel(RideStoryDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName,
        RideStoryDetailViewModel_Factory.create(groupRideRepository));
    viewModel(CreateGroupRideViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName,
        CreateGroupRideViewModel_Factory.create(groupRideRepository));
    viewModel(GroupRideViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName,
        GroupRideViewModel_Factory.create(groupRideRepository, groupRideDao, connectivityObserver,
            pendingOperationDao));
    // Every dependency is fetched with get() at creation time, together with the screen's handle.
    // The scoped ones arrive as shared instances, while groupRideDao and pendingOperationDao come
    // through their DAO providers.
    viewModelWithHandle(GroupRideDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName,
        handle -> GroupRideDetailViewModel_Factory.newInstance(groupRideRepository.get(),
            tokenManager.get(), groupRideDao.get(), connectivityObserver.get(),
            healthConnectRepository.get(), pendingOperationDao.get(), handle));
    // LiveMapViewModel talks to apiService directly, without a repository in between.
    viewModel(LiveMapViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName,
        LiveMapViewModel_Factory.create(apiService));
    // MessengerViewModel gets both conversation and message DAOs, plus the pending-operation DAO,
    // alongside connectivity.
    viewModel(MessengerViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName,
        MessengerViewModel_Factory.create(messengerRepository, tokenManager, conversationDao, messageDao,
            connectivityObserver, pendingOperationDao));
    // ProfileViewModel pulls in authRepository and notificationHelper as well as the profile
    // repository.
    viewModel(ProfileViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName,
        ProfileViewModel_Factory.create(profileRepository, authRepository, preferencesManager,
            clubRepository, notificationHelper, connectivityObserver, userDao));
    // AiCoachViewModel shares the single connectivity observer and preferences with the other
    // ViewModels.
    viewModel(AiCoachViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName,
        AiCoachViewModel_Factory.create(aiCoachRepository, preferencesManager, connectivityObserver));
  }

  /** Scoped like a @Singleton binding: built on first use, then the same instance. */
  private static <T> Provider<T> singleton(Provider<T> provider) {
    // DoubleCheck.provider calls the wrapped provider once, caches the result, and returns it on
    // every later get(), with locking so concurrent first calls still get one instance.
    return DoubleCheck.provider(provider);
  }

  /**
   * This wraps a provider into the handle-taking function type by discarding the handle. Each
   * request calls provider.get() once.
   */
  private void viewModel(String key, Provider<? extends ViewModel> provider) {
    viewModels.put(key, handle -> provider.get());
  }

  /** For a ViewModel that reads its route's arguments from the SavedStateHandle. */
  private void viewModelWithHandle(String key, Function<SavedStateHandle, ViewModel> factory) {
    // The factory is stored as given, so it receives the SavedStateHandle when
    // getHiltViewModelMap's provider runs.
    viewModels.put(key, factory);
  }

  public HiltWorkerFactory hiltWorkerFactory() {
    // This returns the scoped worker factory, building it and its SyncWorker map on the first
    // call.
    return hiltWorkerFactory.get();
  }

  public CachePruningService cachePruningService() {
    // This returns the single pruning service, building it and its six DAO providers' database on
    // the first call.
    return cachePruningService.get();
  }

  public ConnectivityObserver connectivityObserver() {
    // MainActivity collects isConnected from this shared observer. The same instance goes to every
    // ViewModel that takes connectivity.
    return connectivityObserver.get();
  }

  public PreferencesManager preferencesManager() {
    // MainActivity reads the dark-mode preference from this singleton.
    return preferencesManager.get();
  }

  public NotificationHelper notificationHelper() {
    // Calling this is enough to build the helper. MainActivity relies on that at launch.
    return notificationHelper.get();
  }

  /** The component an activity hands to hiltViewModel() through EntryPoints. */
  public ActivityComponent activityComponent() {
    // Each call creates a new inner instance that holds no state of its own and reads the outer
    // viewModels map. MainActivity caches one lazily.
    return new ActivityComponent();
  }

  @Override
  public void injectLocationTrackingService(LocationTrackingService service) {
    // A members injector is built per call from the apiService and tokenManager providers and
    // fills the service's injected fields.
    LocationTrackingService_MembersInjector.create(apiService, tokenManager).injectMembers(service);
  }

  @Override
  public void injectBravoRixMessagingService(BravoRixMessagingService service) {
    // The messaging service receives the same notificationHelper singleton the activity forces at
    // launch.
    BravoRixMessagingService_MembersInjector.create(notificationHelper).injectMembers(service);
  }

  /** What HiltViewModelFactory.createInternal reads from an activity. */
  public final class ActivityComponent implements GeneratedComponent,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint {
    @Override
    public Map<Class<?>, Boolean> getViewModelKeys() {
      // The keys are copied into a string map with the value true. LazyClassKeyMap.of presents it
      // as keyed by Class, matching by name.
      Map<String, Boolean> keys = new LinkedHashMap<>();
      // The copy follows viewModels' registration order. A class not listed here is left to the
      // delegate factory MainActivity passes to createInternal.
      for (String key : viewModels.keySet()) {
        keys.put(key, true);
      }
      return LazyClassKeyMap.of(keys);
    }

    @Override
    public ViewModelComponentBuilder getViewModelComponentBuilder() {
      // A fresh builder is returned each time, because it holds the handle for one ViewModel
      // creation.
      return new ViewModelBuilder();
    }
  }

  private final class ViewModelBuilder implements ViewModelComponentBuilder {
    /**
     * This stays null until savedStateHandle() is called, so build() before that would give
     * handle-taking factories a null handle.
     */
    private SavedStateHandle savedStateHandle;

    @Override
    public ViewModelComponentBuilder savedStateHandle(SavedStateHandle handle) {
      // The method returns this so the builder calls can be chained.
      savedStateHandle = handle;
      return this;
    }

    @Override
    public ViewModelComponentBuilder viewModelLifecycle(ViewModelLifecycle lifecycle) {
      // The lifecycle is ignored, because these components hold no scoped objects that would need
      // clearing.
      return this;
    }

    @Override
    public ViewModelComponent build() {
      // The captured handle moves into the new component, one per ViewModel being created.
      return new ViewModelComponentImpl(savedStateHandle);
    }
  }

  /** One per ViewModel, holding the SavedStateHandle that carries its route's arguments. */
  private final class ViewModelComponentImpl implements ViewModelComponent, GeneratedComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint {
    /**
     * This is the handle of the screen whose ViewModel this component builds.
     */
    private final SavedStateHandle savedStateHandle;

    ViewModelComponentImpl(SavedStateHandle savedStateHandle) {
      this.savedStateHandle = savedStateHandle;
    }

    @Override
    public Map<Class<?>, Provider<ViewModel>> getHiltViewModelMap() {
      // A new map is built on every call. Each entry defers to its factory until the provider's
      // get() runs.
      Map<String, Provider<ViewModel>> providers = new LinkedHashMap<>();
      // Each provider applies its factory to this component's handle. Handle-taking ViewModels
      // receive the current screen's arguments, and the others ignore them.
      viewModels.forEach((key, factory) -> providers.put(key, () -> factory.apply(savedStateHandle)));
      return LazyClassKeyMap.of(providers);
    }

    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
      // Nothing is registered for assisted injection, so the map is always empty.
      return Collections.emptyMap();
    }
  }
}
