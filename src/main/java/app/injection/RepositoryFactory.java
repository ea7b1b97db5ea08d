/*
 * Provides a ProfileRepository on each get by first resolving a UserRepository from its provider
 * and passing it into the module. The chain depends on whatever backs that provider, such as
 * SessionFactory, which in turn needs a Context, an ApiService and a SendStatScheduler.
 */
package app.injection;

import dagger.internal.Preconditions;
import javax.inject.Provider;

import app.core.api.UserRepository;
import app.data.repository.ProfileRepository;

/**
 * Supplies ProfileRepository from module.provideProfileRepository, given the current
 * UserRepository.
 */
public final class RepositoryFactory implements Provider<ProfileRepository> {
  public final AppModule module;

  public final Provider<UserRepository> userRepositoryProvider;

  public RepositoryFactory(AppModule module, Provider<UserRepository> userRepositoryProvider) {
    this.module = module;
    this.userRepositoryProvider = userRepositoryProvider;
  }

  @Override
  public ProfileRepository get() {
    // The UserRepository is fetched per call, so two gets may build on different instances unless
    // its provider reuses one.
    return provideProfileRepository(module, userRepositoryProvider.get());
  }

  public static RepositoryFactory create(AppModule module,
      Provider<UserRepository> userRepositoryProvider) {
    return new RepositoryFactory(module, userRepositoryProvider);
  }

  public static ProfileRepository provideProfileRepository(AppModule instance,
      UserRepository userRepository) {
    return Preconditions.checkNotNullFromProvides(instance.provideProfileRepository(userRepository));
  }
}
