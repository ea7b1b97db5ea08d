package app.injection;

import app.core.api.UserRepository;
import app.data.repository.ProfileRepository;

/**
 * Supplies ProfileRepository from module.provideRemoteRepository, given the current
 * UserRepository.
 */
public final class RepositoryFactory implements i.a.a<ProfileRepository> {
  public final AppModule module;

  public final i.a.a<UserRepository> sessionProvider;

  /**
   * The provider reference is stored as passed. A null here is only noticed later, when get runs.
   */
  public RepositoryFactory(AppModule module, i.a.a<UserRepository> sessionProvider) {
    this.module = module;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public ProfileRepository get() {
    return provideDownloader(module, sessionProvider.get());
  }

  public static RepositoryFactory create(AppModule module,
      i.a.a<UserRepository> sessionProvider) {
    return new RepositoryFactory(module, sessionProvider);
  }

  public static ProfileRepository provideDownloader(AppModule instance,
      UserRepository session) {
    return g.a.b.b(instance.provideRemoteRepository(session));
  }
}
