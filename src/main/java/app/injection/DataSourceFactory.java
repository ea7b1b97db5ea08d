package app.injection;

import dagger.internal.Preconditions;
import javax.inject.Provider;

import app.data.repository.AppTimeRepository;
import app.core.api.UserRepository;

/**
 * Supplies AppTimeRepository from module.provideLocalRepository, given the current UserRepository.
 */
public final class DataSourceFactory implements Provider<AppTimeRepository> {
  public final AppModule module;

  public final Provider<UserRepository> sessionProvider;

  public DataSourceFactory(AppModule module, Provider<UserRepository> sessionProvider) {
    this.module = module;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public AppTimeRepository get() {
    // The session is pulled on each get, not at construction, so only the provider reference has
    // to exist at create time.
    return provideRepository(module, sessionProvider.get());
  }

  public static DataSourceFactory create(AppModule module,
      Provider<UserRepository> sessionProvider) {
    return new DataSourceFactory(module, sessionProvider);
  }

  public static AppTimeRepository provideRepository(AppModule instance,
      UserRepository session) {
    return Preconditions.checkNotNullFromProvides(instance.provideLocalRepository(session));
  }
}
