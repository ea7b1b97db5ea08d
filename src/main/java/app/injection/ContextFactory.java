/*
 * Exposes the module's Context as a Provider. The other factories here that take a
 * Provider<Context> can be given this one.
 */
package app.injection;

import dagger.internal.Preconditions;
import javax.inject.Provider;

import android.content.Context;

public final class ContextFactory implements Provider<Context> {
  public final AppModule module;

  public ContextFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return provideContext(module);
  }

  public static ContextFactory create(AppModule module) {
    return new ContextFactory(module);
  }

  public static Context provideContext(AppModule instance) {
    // A null Context from the module fails here with NullPointerException instead of later in a
    // consumer.
    return Preconditions.checkNotNullFromProvides(instance.provideContext());
  }
}
