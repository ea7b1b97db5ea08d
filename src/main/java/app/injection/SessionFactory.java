package app.injection;

import android.content.Context;

import app.core.SendStatScheduler;
import app.core.api.ApiService;
import app.core.api.UserRepository;

/**
 * Supplies UserRepository from module.provideRestApiHelper. All three providers it takes must be
 * assigned before create runs.
 */
public final class SessionFactory implements i.a.a<UserRepository> {
  public final AppModule module;

  public final i.a.a<Context> contextProvider;

  public final i.a.a<ApiService> apiServiceProvider;

  public final i.a.a<SendStatScheduler> schedulerProvider;

  public SessionFactory(AppModule module, i.a.a<Context> contextProvider,
      i.a.a<ApiService> apiServiceProvider, i.a.a<SendStatScheduler> schedulerProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.apiServiceProvider = apiServiceProvider;
    this.schedulerProvider = schedulerProvider;
  }

  @Override
  public UserRepository get() {
    // Values are fetched in the order context, api service, scheduler. This matches the parameter
    // order of provideRestApiHelper.
    return provideSession(module, contextProvider.get(), apiServiceProvider.get(), schedulerProvider.get());
  }

  public static SessionFactory create(AppModule module, i.a.a<Context> contextProvider,
      i.a.a<ApiService> apiServiceProvider, i.a.a<SendStatScheduler> schedulerProvider) {
    return new SessionFactory(module, contextProvider, apiServiceProvider, schedulerProvider);
  }

  public static UserRepository provideSession(AppModule instance, Context context,
      ApiService apiService, SendStatScheduler scheduler) {
    return g.a.b.b(instance.provideRestApiHelper(context, apiService, scheduler));
  }
}
