package app.injection;

import dagger.internal.Preconditions;
import javax.inject.Provider;

import app.data.repository.AppTimeRepository;
import app.core.api.UserRepository;

/**
 * Supplies AppTimeRepository from module.provideAppTimeRepository, given the current UserRepository.
 */
public final class DataSourceFactory implements Provider<AppTimeRepository> {
  public final AppModule module;

  public final Provider<UserRepository> userRepositoryProvider;

  public DataSourceFactory(AppModule module, Provider<UserRepository> userRepositoryProvider) {
    this.module = module;
    this.userRepositoryProvider = userRepositoryProvider;
  }

  @Override
  public AppTimeRepository get() {
    // The user repository is pulled on each get, not at construction, so only the provider
    // reference has to exist at create time.
    return provideAppTimeRepository(module, userRepositoryProvider.get());
  }

  public static DataSourceFactory create(AppModule module,
      Provider<UserRepository> userRepositoryProvider) {
    return new DataSourceFactory(module, userRepositoryProvider);
  }

  public static AppTimeRepository provideAppTimeRepository(AppModule instance,
      UserRepository userRepository) {
    return Preconditions.checkNotNullFromProvides(instance.provideAppTimeRepository(userRepository));
  }
}
