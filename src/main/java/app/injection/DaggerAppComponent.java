/*
 * Builds the app's dependency graph from one AppModule and puts the built objects into screens,
 * view models and the application object. Construction runs initialize, which wraps each module
 * factory in DoubleCheck, so an object is created on its first get() and reused by every later
 * inject call on the same component. Each AppComponent method hands its target to the matching *2
 * method. That method reads the provider fields and passes the values to static Injector setters
 * on the target. Builder supplies the module.
 */
package app.injection;

import dagger.internal.DoubleCheck;
import javax.inject.Provider;

import android.content.Context;

import com.google.errorprone.annotations.CanIgnoreReturnValue;

import ads.providers.AdsActivity;
import ads.providers.AdsActivityInjector;
import app.core.CustomAdsManager;
import app.core.DisplayNameHolder;
import app.core.SendStatScheduler;
import app.core.analytics.firebase.FirebaseTracker;
import app.core.analytics.yandex.YandexTracker;
import app.core.api.ApiService;
import app.core.api.UserRepository;
import app.data.repository.AppTimeRepository;
import app.data.repository.ProfileRepository;
import app.init.ApplicationInjector;
import app.login.ui.LoginFragment;
import app.login.ui.LoginFragmentInjector;
import app.login.ui.RegisterFragmentInjector;
import app.share.SettingsActivityInjector;
import app.ui.main.MainActivityInjector;
import app.ui.main.MainFragmentInjector;
import app.ui.permissions.PermissionsFragmentInjector;
import app.ui.profile.activity.ChangeAppNickInjector;
import app.ui.profile.activity.ChangeProfileInjector;
import app.ui.profile.activity.DeepLinkInjector;
import app.ui.profile.binding.AppTimeViewModel;
import app.ui.profile.binding.AppsListViewModel;
import app.ui.profile.binding.AuthViewModel;
import app.ui.profile.binding.ChangeProfileViewModel;
import app.ui.profile.binding.AppsListViewModelInjector;
import app.ui.profile.binding.AppTimeViewModelInjector;
import app.ui.profile.binding.ChangeProfileViewModelInjector;
import app.ui.profile.binding.AuthViewModelInjector;
import app.ui.profile.binding.ProfileViewModelInjector;
import app.ui.profile.binding.SubscriptionUsersViewModelInjector;
import app.ui.profile.binding.ProfileViewModel;
import app.ui.profile.binding.SubscriptionUsersViewModel;
import app.ui.stats.StatsFragment;
import app.ui.stats.StatsFragmentInjector;

import org.dradavia.myappstimelite.app.MyAppsTimeApplication;
import org.dradavia.myappstimelite.features.main.MainActivity;
import org.dradavia.myappstimelite.features.main.MainFragment;
import org.dradavia.myappstimelite.features.permissions.RequestPermissionsFragment;
import org.dradavia.myappstimelite.features.profile.activity.ChangeAppNickActivity;
import org.dradavia.myappstimelite.features.profile.activity.ChangeProfileActivity;
import org.dradavia.myappstimelite.features.profile.activity.DeepLinkActivity;
import org.dradavia.myappstimelite.features.profile.fragment.RegisterFragment;
import org.dradavia.myappstimelite.features.settings.SettingsActivity;

/**
 * Wires every provider from a single AppModule and fills the fields of each injected screen, view
 * model and the application.
 */
public final class DaggerAppComponent implements AppComponent {
  /**
   * Provider fields are public and not final. Reassigning one changes what the inject methods
   * read, but the factories built in initialize keep the provider they were given. This one feeds
   * six targets: the auth, subscription, profile, change-profile and app-time view models, and the
   * application.
   */
  public Provider<UserRepository> userRepositoryProvider;

  /**
   * Read by injectAppsListViewModel2 and injectProfileViewModel2, which therefore share one
   * ProfileRepository on a component.
   */
  public Provider<ProfileRepository> repositoryProvider;

  /**
   * The Yandex tracker reaches nine targets: eight through setEventLogger and StatsFragment
   * through setAnalytics.
   */
  public Provider<YandexTracker> loggerProvider;

  /**
   * Every setDeepLinkHelper call here receives this DisplayNameHolder: AuthViewModel, MainFragment
   * and DeepLinkActivity.
   */
  public Provider<DisplayNameHolder> displayNameHolderProvider;

  /**
   * No inject method reads this directly; only the factories for the API service, stat scheduler,
   * user repository and Firebase tracker receive it.
   */
  public Provider<Context> contextProvider;

  /**
   * Only the user repository factory consumes it; no target is given an ApiService.
   */
  public Provider<ApiService> apiServiceProvider;

  /**
   * Given to SettingsActivity and ProfileViewModel, and to the user repository factory.
   */
  public Provider<SendStatScheduler> sendStatSchedulerProvider;

  /**
   * Shared by the profile, change-profile and app-time view models.
   */
  public Provider<AppTimeRepository> appTimeRepositoryProvider;

  /**
   * Only ProfileViewModel receives this, through setRemoteConfigHelper.
   */
  public Provider<CustomAdsManager> customAdsManagerProvider;

  /**
   * Goes to six setter calls across the permissions, stats, main and ads screens; MainActivity
   * takes it twice.
   */
  public Provider<FirebaseTracker> firebaseTrackerProvider;

  /**
   * All providers are assigned here, so any inject method is usable once construction returns.
   */
  public DaggerAppComponent(AppModule appModule) {
    // Builder.build is the only path here that fills in a default module; a direct caller supplies
    // its own.
    initialize(appModule);
  }

  /**
   * Each call gives a new Builder with no module set.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Each inject method returns its argument unchanged, so callers may ignore the result.
   */
  @CanIgnoreReturnValue
  public final AppsListViewModel injectAppsListViewModel2(AppsListViewModel instance) {
    // Because the provider caches, this view model and ProfileViewModel get the same repository
    // object on one component.
    AppsListViewModelInjector.setProfileRepository(instance, repositoryProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  public final AuthViewModel injectAuthViewModel2(AuthViewModel instance) {
    AuthViewModelInjector.setRestApiHelper(instance, userRepositoryProvider.get());
    AuthViewModelInjector.setDeepLinkHelper(instance, displayNameHolderProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  public final LoginFragment injectLoginFragment2(LoginFragment instance) {
    // LoginFragmentInjector sets only analyticsHelper, so this is the only dependency the fragment
    // gets from this component.
    LoginFragmentInjector.setEventLogger(instance, loggerProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  public final RegisterFragment injectRegisterFragment2(RegisterFragment instance) {
    // The register screen gets the same Yandex tracker instance as the login screen.
    RegisterFragmentInjector.setEventLogger(instance, loggerProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  public final SubscriptionUsersViewModel injectSubscriptionUsersViewModel2(
      SubscriptionUsersViewModel instance) {
    SubscriptionUsersViewModelInjector.setRestApiHelper(instance, userRepositoryProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  public final RequestPermissionsFragment injectPermissionsFragment2(
      RequestPermissionsFragment instance) {
    // The permissions screen takes both trackers: Yandex as event logger and Firebase as tracker.
    PermissionsFragmentInjector.setEventLogger(instance, loggerProvider.get());
    PermissionsFragmentInjector.setTracker(instance, firebaseTrackerProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  public final SettingsActivity injectSettingsActivity2(SettingsActivity instance) {
    // The first get() here builds the stat scheduler from context; later calls, such as
    // ProfileViewModel's, reuse it.
    SettingsActivityInjector.setSendStatScheduler(instance, sendStatSchedulerProvider.get());
    SettingsActivityInjector.setEventLogger(instance, loggerProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  public final StatsFragment injectStatsFragment2(StatsFragment instance) {
    // setAnalytics receives the Yandex tracker; the Firebase tracker goes separately through
    // setFirebaseTracker.
    StatsFragmentInjector.setAnalytics(instance, loggerProvider.get());
    StatsFragmentInjector.setFirebaseTracker(instance, firebaseTrackerProvider.get());
    return instance;
  }

  /**
   * Touches five providers; each one must be assigned, or this throws.
   */
  @CanIgnoreReturnValue
  public final ProfileViewModel injectProfileViewModel2(ProfileViewModel instance) {
    ProfileViewModelInjector.setRestApiHelper(instance, userRepositoryProvider.get());
    ProfileViewModelInjector.setProfileRepository(instance, repositoryProvider.get());
    ProfileViewModelInjector.setAppsTimeRepository(instance, appTimeRepositoryProvider.get());
    ProfileViewModelInjector.setSendAppStatisticHelper(instance, sendStatSchedulerProvider.get());
    // The CustomAdsManager is handed over as the remote config helper; no other target gets one.
    ProfileViewModelInjector.setRemoteConfigHelper(instance, customAdsManagerProvider.get());
    return instance;
  }

  /**
   * This call compiles only while MainActivity is a subtype of AdsActivity.
   */
  @CanIgnoreReturnValue
  public final MainActivity injectMainActivity2(MainActivity instance) {
    // Repeats injectAdsActivity2's step, so a MainActivity injected only through
    // injectMainActivity still has its inherited field set.
    AdsActivityInjector.setFirebaseAnalyticsHelper(instance, firebaseTrackerProvider.get());
    MainActivityInjector.setEventLogger(instance, loggerProvider.get());
    // This setter and AdsActivityInjector both take their value from firebaseTrackerProvider.
    MainActivityInjector.setFirebaseTracker(instance, firebaseTrackerProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  public final AdsActivity injectAdsActivity2(AdsActivity instance) {
    // Only mFirebaseAnalyticsHelper is assigned for a plain AdsActivity.
    AdsActivityInjector.setFirebaseAnalyticsHelper(instance, firebaseTrackerProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  public final MainFragment injectMainFragment2(MainFragment instance) {
    // Three separate providers feed this fragment: the DisplayNameHolder and the Yandex and
    // Firebase trackers.
    MainFragmentInjector.setDeepLinkHelper(instance, displayNameHolderProvider.get());
    MainFragmentInjector.setEventLogger(instance, loggerProvider.get());
    MainFragmentInjector.setTracker(instance, firebaseTrackerProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  public final ChangeProfileViewModel injectChangeProfileViewModel2(
      ChangeProfileViewModel instance) {
    // The same two dependencies that injectAppTimeViewModel2 sets, in the opposite order.
    ChangeProfileViewModelInjector.setAppsTimeRepository(instance, appTimeRepositoryProvider.get());
    ChangeProfileViewModelInjector.setRestApiHelper(instance, userRepositoryProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  public final AppTimeViewModel injectAppTimeViewModel2(AppTimeViewModel instance) {
    AppTimeViewModelInjector.setAppsTimeRepository(instance, appTimeRepositoryProvider.get());
    AppTimeViewModelInjector.setRestApiHelper(instance, userRepositoryProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  public final DeepLinkActivity injectDeepLinkActivity2(DeepLinkActivity instance) {
    // DeepLinkActivity receives the same DisplayNameHolder as AuthViewModel and MainFragment on
    // this component.
    DeepLinkInjector.setDeepLinkHelper(instance, displayNameHolderProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  public final ChangeProfileActivity injectChangeProfileActivity2(ChangeProfileActivity instance) {
    // ChangeProfileActivity gets only the Yandex tracker, while ChangeProfileViewModel gets the
    // app time and user repositories.
    ChangeProfileInjector.setEventLogger(instance, loggerProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  public final MyAppsTimeApplication injectApplication2(MyAppsTimeApplication instance) {
    // If the application is the first target to ask, get() builds the UserRepository here, and
    // every later target receives that instance.
    ApplicationInjector.setRestApiHelper(instance, userRepositoryProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  public final ChangeAppNickActivity injectChangeAppNickActivity2(
      ChangeAppNickActivity instance) {
    ChangeAppNickInjector.setEventLogger(instance, loggerProvider.get());
    return instance;
  }

  /**
   * Order matters. Each create call stores the current field value, so a provider read before its
   * assignment would be stored as null. Context comes first. The API service and the stat
   * scheduler come next, both needing context. The user repository follows, needing all three. The
   * profile and app time repositories come after that, needing the user repository. The display
   * name holder, the ads manager and the Yandex tracker depend only on the module. The Firebase
   * tracker needs only context.
   */
  public final void initialize(final AppModule appModule) {
    // DoubleCheck defers building to the first get() and returns the same object afterwards, for
    // this component.
    this.contextProvider = DoubleCheck.provider(ContextFactory.create(appModule));
    // Each field's type shows what its factory yields: here an ApiService, built with the context
    // provider.
    this.apiServiceProvider = DoubleCheck.provider(StorageFactory.create(appModule, contextProvider));
    // This factory yields the SendStatScheduler and also receives the context provider.
    this.sendStatSchedulerProvider = DoubleCheck.provider(NetworkFactory.create(appModule, contextProvider));
    // Needs apiServiceProvider and sendStatSchedulerProvider already assigned above.
    this.userRepositoryProvider = DoubleCheck.provider(SessionFactory.create(appModule, contextProvider, apiServiceProvider, sendStatSchedulerProvider));
    this.displayNameHolderProvider = DoubleCheck.provider(ConfigFactory.create(appModule));
    // This and the next line need userRepositoryProvider, so they must stay below it.
    this.repositoryProvider = DoubleCheck.provider(RepositoryFactory.create(appModule, userRepositoryProvider));
    this.appTimeRepositoryProvider = DoubleCheck.provider(DataSourceFactory.create(appModule, userRepositoryProvider));
    this.customAdsManagerProvider = DoubleCheck.provider(AnalyticsFactory.create(appModule));
    // Yields the YandexTracker that nine inject methods read.
    this.loggerProvider = DoubleCheck.provider(LoggerFactory.create(appModule));
    // This needs only context, so it could move anywhere below the context assignment without
    // changing behaviour.
    this.firebaseTrackerProvider = DoubleCheck.provider(PreferencesFactory.create(appModule, contextProvider));
  }

  /**
   * Each AppComponent method forwards to the matching inject method and drops the returned
   * instance.
   */
  @Override
  public void injectMainActivity(MainActivity target) {
    injectMainActivity2(target);
  }

  @Override
  public void injectApplication(MyAppsTimeApplication target) {
    injectApplication2(target);
  }

  @Override
  public void injectAdsActivity(AdsActivity target) {
    injectAdsActivity2(target);
  }

  @Override
  public void injectMainFragment(MainFragment target) {
    injectMainFragment2(target);
  }

  @Override
  public void injectRequestPermissionsFragment(
      RequestPermissionsFragment target) {
    // The names differ here: injectRequestPermissionsFragment forwards to
    // injectPermissionsFragment2.
    injectPermissionsFragment2(target);
  }

  @Override
  public void injectAppsListViewModel(AppsListViewModel target) {
    injectAppsListViewModel2(target);
  }

  @Override
  public void injectSubscriptionUsersViewModel(
      SubscriptionUsersViewModel target) {
    injectSubscriptionUsersViewModel2(target);
  }

  @Override
  public void injectAuthViewModel(AuthViewModel target) {
    injectAuthViewModel2(target);
  }

  @Override
  public void injectSettingsActivity(SettingsActivity target) {
    injectSettingsActivity2(target);
  }

  @Override
  public void injectDeepLinkActivity(DeepLinkActivity target) {
    injectDeepLinkActivity2(target);
  }

  @Override
  public void injectRegisterFragment(RegisterFragment target) {
    injectRegisterFragment2(target);
  }

  @Override
  public void injectChangeAppNickActivity(
      ChangeAppNickActivity target) {
    injectChangeAppNickActivity2(target);
  }

  @Override
  public void injectProfileViewModel(ProfileViewModel target) {
    injectProfileViewModel2(target);
  }

  @Override
  public void injectLoginFragment(LoginFragment target) {
    injectLoginFragment2(target);
  }

  @Override
  public void injectChangeProfileActivity(ChangeProfileActivity target) {
    injectChangeProfileActivity2(target);
  }

  @Override
  public void injectChangeProfileViewModel(ChangeProfileViewModel target) {
    injectChangeProfileViewModel2(target);
  }

  @Override
  public void injectAppTimeViewModel(AppTimeViewModel target) {
    injectAppTimeViewModel2(target);
  }

  @Override
  public void injectStatsFragment(StatsFragment target) {
    injectStatsFragment2(target);
  }

  /**
   * The module field is public and there is no setter method, so callers assign it before build.
   */
  public static final class Builder {
    public AppModule module;

    public Builder() {
    }

    /**
     * With no module set, a default AppModule is created. Building twice from one Builder reuses
     * that same module.
     */
    public AppComponent build() {
      if (module == null) {
        this.module = new AppModule();
      }
      // Each build makes a new component with its own DoubleCheck wrappers, so objects cached by
      // one component are not reused by another.
      return new DaggerAppComponent(module);
    }
  }
}
