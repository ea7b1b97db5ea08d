package app.injection;

import android.content.Context;

import app.core.api.ApiService;

/**
 * Supplies ApiService from module.provideRestApi, using a Context.
 */
public final class StorageFactory implements i.a.a<ApiService> {
  public final AppModule module;

  public final i.a.a<Context> contextProvider;

  public StorageFactory(AppModule module, i.a.a<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public ApiService get() {
    // The Context is fetched on every get, not once at construction.
    return provideStorage(module, contextProvider.get());
  }

  public static StorageFactory create(AppModule module,
      i.a.a<Context> contextProvider) {
    return new StorageFactory(module, contextProvider);
  }

  public static ApiService provideStorage(AppModule instance,
      Context context) {
    return g.a.b.b(instance.provideRestApi(context));
  }
}
