/*
 * Wraps the module's YandexTracker method in a Provider. No state is held beyond the module, so
 * every get asks the module again.
 */
package app.injection;

import dagger.internal.Preconditions;
import javax.inject.Provider;

import app.core.analytics.yandex.YandexTracker;

/**
 * Supplies YandexTracker from module.provideYandexTracker. It needs only the module.
 */
public final class LoggerFactory implements Provider<YandexTracker> {
  public final AppModule module;

  public LoggerFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public YandexTracker get() {
    return provideYandexTracker(module);
  }

  public static LoggerFactory create(AppModule module) {
    return new LoggerFactory(module);
  }

  /**
   * Fails with NullPointerException when the module yields null.
   */
  public static YandexTracker provideYandexTracker(AppModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideYandexTracker());
  }
}
