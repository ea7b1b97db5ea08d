/*
 * Supplies an ApiService by passing a Context from its provider to the module's provideRestApi.
 * SessionFactory takes a Provider<ApiService> of this kind.
 */
package app.injection;

import dagger.internal.Preconditions;
import javax.inject.Provider;

import android.content.Context;

import app.core.api.ApiService;

public final class StorageFactory implements Provider<ApiService> {
  public final AppModule module;

  public final Provider<Context> contextProvider;

  public StorageFactory(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public ApiService get() {
    // No instance is kept, so each get yields whatever the module returns for the Context the
    // provider gives at that moment.
    return provideRestApi(module, contextProvider.get());
  }

  public static StorageFactory create(AppModule module,
      Provider<Context> contextProvider) {
    return new StorageFactory(module, contextProvider);
  }

  public static ApiService provideRestApi(AppModule instance,
      Context context) {
    return Preconditions.checkNotNullFromProvides(instance.provideRestApi(context));
  }
}
