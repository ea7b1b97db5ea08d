package app.injection;

import dagger.internal.DoubleCheck;
import javax.inject.Provider;

import android.content.Context;

import com.google.errorprone.annotations.CanIgnoreReturnValue;

import ads.providers.AdsActivity;
import ads.providers.FieldSetter;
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
import app.login.ui.ProfileFieldInjector;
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
public final class AppComponent2 implements AppComponent {
  public Provider<UserRepository> sessionProvider;

  public Provider<ProfileRepository> repositoryProvider;

  public Provider<YandexTracker> loggerProvider;

  public Provider<DisplayNameHolder> configProvider;

  public Provider<Context> contextProvider;

  public Provider<ApiService> storageProvider;

  public Provider<SendStatScheduler> networkProvider;

  public Provider<AppTimeRepository> useCaseProvider;

  public Provider<CustomAdsManager> analyticsProvider;

  public Provider<FirebaseTracker> preferencesProvider;

  /**
   * All providers are assigned here, so any inject method is usable once construction returns.
   */
  public AppComponent2(AppModule appModule) {
    initialize(appModule);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Each inject method returns its argument unchanged, so callers may ignore the result.
   */
  @CanIgnoreReturnValue
  public final AppsListViewModel injectJob(AppsListViewModel instance) {
    AppsListViewModelInjector.setDataSource(instance, repositoryProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  public final AuthViewModel injectTask(AuthViewModel instance) {
    AuthViewModelInjector.setRepository(instance, sessionProvider.get());
    AuthViewModelInjector.setAppPreferences(instance, configProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  public final LoginFragment injectNotifications(LoginFragment instance) {
    ProfileFieldInjector.setEventLogger(instance, loggerProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  public final RegisterFragment injectRegisterFragment2(RegisterFragment instance) {
    RegisterFragmentInjector.setEventLogger(instance, loggerProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  public final SubscriptionUsersViewModel injectReceiver(
      SubscriptionUsersViewModel instance) {
    SubscriptionUsersViewModelInjector.setRepository(instance, sessionProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  public final RequestPermissionsFragment injectPermissionsFragment2(
      RequestPermissionsFragment instance) {
    PermissionsFragmentInjector.setEventLogger(instance, loggerProvider.get());
    PermissionsFragmentInjector.setTracker(instance, preferencesProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  public final SettingsActivity injectSettingsActivity2(SettingsActivity instance) {
    SettingsActivityInjector.setAccountStore(instance, networkProvider.get());
    SettingsActivityInjector.setEventLogger(instance, loggerProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  public final StatsFragment injectHelper(StatsFragment instance) {
    StatsFragmentInjector.setAnalytics(instance, loggerProvider.get());
    StatsFragmentInjector.setPushTracker(instance, preferencesProvider.get());
    return instance;
  }

  /**
   * Touches five providers; each one must be assigned, or this throws.
   */
  @CanIgnoreReturnValue
  public final ProfileViewModel injectWorker(ProfileViewModel instance) {
    ProfileViewModelInjector.setRepository(instance, sessionProvider.get());
    ProfileViewModelInjector.setDataSource(instance, repositoryProvider.get());
    ProfileViewModelInjector.setSession(instance, useCaseProvider.get());
    ProfileViewModelInjector.setAccountStore(instance, networkProvider.get());
    ProfileViewModelInjector.setProfileRepository(instance, analyticsProvider.get());
    return instance;
  }

  /**
   * This call compiles only while MainActivity is a subtype of AdsActivity.
   */
  @CanIgnoreReturnValue
  public final MainActivity injectMainActivity2(MainActivity instance) {
    FieldSetter.setPreferences(instance, preferencesProvider.get());
    MainActivityInjector.setEventLogger(instance, loggerProvider.get());
    // This setter and FieldSetter both take their value from preferencesProvider.
    MainActivityInjector.setAnalyticsTracker(instance, preferencesProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  public final AdsActivity injectAppState(AdsActivity instance) {
    FieldSetter.setPreferences(instance, preferencesProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  public final MainFragment injectMainFragment2(MainFragment instance) {
    MainFragmentInjector.setAppPreferences(instance, configProvider.get());
    MainFragmentInjector.setEventLogger(instance, loggerProvider.get());
    MainFragmentInjector.setTracker(instance, preferencesProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  public final ChangeProfileViewModel injectProvider(
      ChangeProfileViewModel instance) {
    ChangeProfileViewModelInjector.setSession(instance, useCaseProvider.get());
    ChangeProfileViewModelInjector.setRepository(instance, sessionProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  public final AppTimeViewModel injectService(AppTimeViewModel instance) {
    AppTimeViewModelInjector.setSession(instance, useCaseProvider.get());
    AppTimeViewModelInjector.setRepository(instance, sessionProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  public final DeepLinkActivity injectDeepLinkActivity2(DeepLinkActivity instance) {
    DeepLinkInjector.setAppPreferences(instance, configProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  public final ChangeProfileActivity injectProfileActivity(ChangeProfileActivity instance) {
    ChangeProfileInjector.setEventLogger(instance, loggerProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  public final MyAppsTimeApplication injectApplication2(MyAppsTimeApplication instance) {
    ApplicationInjector.setSession(instance, sessionProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  public final ChangeAppNickActivity injectNickActivity(
      ChangeAppNickActivity instance) {
    ChangeAppNickInjector.setEventLogger(instance, loggerProvider.get());
    return instance;
  }

  /**
   * Order matters. Each create call stores the current field value, so a provider read before its
   * assignment would be stored as null. Context comes first. Storage and network come next, both
   * needing context. Session follows, needing context, storage and network. Repository and use
   * case come after that, needing session. Config, analytics and logger depend only on the module.
   * Preferences needs only context.
   */
  public final void initialize(final AppModule appModule) {
    this.contextProvider = DoubleCheck.provider(ContextFactory.create(appModule));
    this.storageProvider = DoubleCheck.provider(StorageFactory.create(appModule, contextProvider));
    this.networkProvider = DoubleCheck.provider(NetworkFactory.create(appModule, contextProvider));
    // Needs storageProvider and networkProvider already assigned above.
    this.sessionProvider = DoubleCheck.provider(SessionFactory.create(appModule, contextProvider, storageProvider, networkProvider));
    this.configProvider = DoubleCheck.provider(ConfigFactory.create(appModule));
    // This and the next line need sessionProvider, so they must stay below it.
    this.repositoryProvider = DoubleCheck.provider(RepositoryFactory.create(appModule, sessionProvider));
    this.useCaseProvider = DoubleCheck.provider(DataSourceFactory.create(appModule, sessionProvider));
    this.analyticsProvider = DoubleCheck.provider(AnalyticsFactory.create(appModule));
    this.loggerProvider = DoubleCheck.provider(LoggerFactory.create(appModule));
    this.preferencesProvider = DoubleCheck.provider(PreferencesFactory.create(appModule, contextProvider));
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
    injectAppState(target);
  }

  @Override
  public void injectMainFragment(MainFragment target) {
    injectMainFragment2(target);
  }

  @Override
  public void injectRequestPermissionsFragment(
      RequestPermissionsFragment target) {
    injectPermissionsFragment2(target);
  }

  @Override
  public void injectAppsListViewModel(AppsListViewModel target) {
    injectJob(target);
  }

  @Override
  public void injectSubscriptionUsersViewModel(
      SubscriptionUsersViewModel target) {
    injectReceiver(target);
  }

  @Override
  public void injectAuthViewModel(AuthViewModel target) {
    injectTask(target);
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
    injectNickActivity(target);
  }

  @Override
  public void injectProfileViewModel(ProfileViewModel target) {
    injectWorker(target);
  }

  @Override
  public void injectLoginFragment(LoginFragment target) {
    injectNotifications(target);
  }

  @Override
  public void injectChangeProfileActivity(ChangeProfileActivity target) {
    injectProfileActivity(target);
  }

  @Override
  public void injectChangeProfileViewModel(ChangeProfileViewModel target) {
    injectProvider(target);
  }

  @Override
  public void injectAppTimeViewModel(AppTimeViewModel target) {
    injectService(target);
  }

  @Override
  public void injectStatsFragment(StatsFragment target) {
    injectHelper(target);
  }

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
      return new AppComponent2(module);
    }
  }
}
