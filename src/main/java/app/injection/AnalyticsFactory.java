/*
 * Adapts the module's CustomAdsManager method to the Provider interface so the graph can pull the
 * value lazily. The get method and the static helper share one path, and that path rejects a null
 * result.
 */
package app.injection;

import dagger.internal.Preconditions;
import javax.inject.Provider;

import app.core.CustomAdsManager;

/**
 * Supplies CustomAdsManager from module.provideCustomAdsManager. It needs only the module.
 */
public final class AnalyticsFactory implements Provider<CustomAdsManager> {
  public final AppModule module;

  public AnalyticsFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public CustomAdsManager get() {
    return provideCustomAdsManager(module);
  }

  public static AnalyticsFactory create(AppModule module) {
    return new AnalyticsFactory(module);
  }

  /**
   * Dagger's check throws NullPointerException when the module returns null.
   */
  public static CustomAdsManager provideCustomAdsManager(AppModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideCustomAdsManager());
  }
}
