package app.injection;

import android.content.Context;

import app.core.analytics.firebase.FirebaseTracker;

/**
 * Supplies FirebaseTracker from module.provideTimeHelper, using a Context.
 */
public final class PreferencesFactory implements i.a.a<FirebaseTracker> {
  public final AppModule module;

  public final i.a.a<Context> contextProvider;

  public PreferencesFactory(AppModule module, i.a.a<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public FirebaseTracker get() {
    // The Context is fetched on every get; contextProvider must already be non-null when create
    // runs.
    return providePreferences(module, contextProvider.get());
  }

  public static PreferencesFactory create(AppModule module,
      i.a.a<Context> contextProvider) {
    return new PreferencesFactory(module, contextProvider);
  }

  public static FirebaseTracker providePreferences(AppModule instance,
      Context context) {
    return g.a.b.b(instance.provideTimeHelper(context));
  }
}
