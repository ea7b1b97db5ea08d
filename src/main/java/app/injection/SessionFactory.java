/*
 * Builds the UserRepository from three inputs, each drawn from its own provider at get time: a
 * Context, an ApiService and a SendStatScheduler. StorageFactory and NetworkFactory have the
 * matching Provider types for the last two inputs. The resulting UserRepository is the type that
 * RepositoryFactory and DataSourceFactory consume.
 */
package app.injection;

import dagger.internal.Preconditions;
import javax.inject.Provider;

import android.content.Context;

import app.core.SendStatScheduler;
import app.core.api.ApiService;
import app.core.api.UserRepository;

public final class SessionFactory implements Provider<UserRepository> {
  public final AppModule module;

  public final Provider<Context> contextProvider;

  public final Provider<ApiService> apiServiceProvider;

  public final Provider<SendStatScheduler> schedulerProvider;

  public SessionFactory(AppModule module, Provider<Context> contextProvider,
      Provider<ApiService> apiServiceProvider, Provider<SendStatScheduler> schedulerProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.apiServiceProvider = apiServiceProvider;
    this.schedulerProvider = schedulerProvider;
  }

  @Override
  public UserRepository get() {
    // Java evaluates the arguments left to right, so the context provider runs first, then the API
    // service provider, then the scheduler provider. An exception in one of them stops the later
    // ones from running.
    return provideRestApiHelper(module, contextProvider.get(), apiServiceProvider.get(), schedulerProvider.get());
  }

  public static SessionFactory create(AppModule module, Provider<Context> contextProvider,
      Provider<ApiService> apiServiceProvider, Provider<SendStatScheduler> schedulerProvider) {
    return new SessionFactory(module, contextProvider, apiServiceProvider, schedulerProvider);
  }

  public static UserRepository provideRestApiHelper(AppModule instance, Context context,
      ApiService apiService, SendStatScheduler scheduler) {
    return Preconditions.checkNotNullFromProvides(instance.provideRestApiHelper(context, apiService, scheduler));
  }
}
