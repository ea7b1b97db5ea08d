/*
 * Produces a FirebaseTracker: get pulls a Context from the supplied provider and hands it to the
 * module's provideFirebaseTracker, whose result must be non-null.
 */
package app.injection;

import dagger.internal.Preconditions;
import javax.inject.Provider;

import android.content.Context;

import app.core.analytics.firebase.FirebaseTracker;

/**
 * Supplies FirebaseTracker from module.provideFirebaseTracker, using a Context.
 */
public final class PreferencesFactory implements Provider<FirebaseTracker> {
  public final AppModule module;

  public final Provider<Context> contextProvider;

  public PreferencesFactory(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public FirebaseTracker get() {
    // Every call pulls a value from contextProvider and calls the module again, and nothing is
    // cached here.
    return provideFirebaseTracker(module, contextProvider.get());
  }

  public static PreferencesFactory create(AppModule module,
      Provider<Context> contextProvider) {
    return new PreferencesFactory(module, contextProvider);
  }

  public static FirebaseTracker provideFirebaseTracker(AppModule instance,
      Context context) {
    // A null result from the module raises NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.provideFirebaseTracker(context));
  }
}
