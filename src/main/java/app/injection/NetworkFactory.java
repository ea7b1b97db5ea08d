/*
 * Builds a SendStatScheduler on each get by pulling a Context from its provider and passing it to
 * the module, with no caching. The static method lets a caller that already holds a Context skip
 * the provider.
 */
package app.injection;

import dagger.internal.Preconditions;
import javax.inject.Provider;

import android.content.Context;

import app.core.SendStatScheduler;

/**
 * Supplies SendStatScheduler from module.provideSendAppStatisticHelper, using a Context.
 * UserRepositoryFactory depends on this provider.
 */
public final class NetworkFactory implements Provider<SendStatScheduler> {
  public final AppModule module;

  public final Provider<Context> contextProvider;

  public NetworkFactory(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public SendStatScheduler get() {
    // The Context is resolved only when get runs, so the context provider needs to return a value
    // only at that moment, not at construction.
    return provideSendAppStatisticHelper(module, contextProvider.get());
  }

  public static NetworkFactory create(AppModule module,
      Provider<Context> contextProvider) {
    return new NetworkFactory(module, contextProvider);
  }

  public static SendStatScheduler provideSendAppStatisticHelper(AppModule instance,
      Context context) {
    return Preconditions.checkNotNullFromProvides(instance.provideSendAppStatisticHelper(context));
  }
}
