package app.injection;

import dagger.internal.Preconditions;
import javax.inject.Provider;

import app.core.api.UserRepository;
import app.data.repository.ProfileRepository;

/**
 * Supplies ProfileRepository from module.provideRemoteRepository, given the current
 * UserRepository.
 */
public final class RepositoryFactory implements Provider<ProfileRepository> {
  public final AppModule module;

  public final Provider<UserRepository> sessionProvider;

  /**
   * The provider reference is stored as passed. A null here is only noticed later, when get runs.
   */
  public RepositoryFactory(AppModule module, Provider<UserRepository> sessionProvider) {
    this.module = module;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public ProfileRepository get() {
    return provideDownloader(module, sessionProvider.get());
  }

  public static RepositoryFactory create(AppModule module,
      Provider<UserRepository> sessionProvider) {
    return new RepositoryFactory(module, sessionProvider);
  }

  public static ProfileRepository provideDownloader(AppModule instance,
      UserRepository session) {
    return Preconditions.checkNotNullFromProvides(instance.provideRemoteRepository(session));
  }
}
