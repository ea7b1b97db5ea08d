package app.injection;

import app.data.repository.AppTimeRepository;
import app.core.api.UserRepository;

/**
 * Supplies AppTimeRepository from module.provideLocalRepository, given the current UserRepository.
 */
public final class DataSourceFactory implements i.a.a<AppTimeRepository> {
  public final AppModule module;

  public final i.a.a<UserRepository> sessionProvider;

  public DataSourceFactory(AppModule module, i.a.a<UserRepository> sessionProvider) {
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
      i.a.a<UserRepository> sessionProvider) {
    return new DataSourceFactory(module, sessionProvider);
  }

  public static AppTimeRepository provideRepository(AppModule instance,
      UserRepository session) {
    return g.a.b.b(instance.provideLocalRepository(session));
  }
}
