package app.injection;

import app.core.CustomAdsManager;

/**
 * Supplies CustomAdsManager from module.provideSettingsHelper. It needs only the module.
 */
public final class AnalyticsFactory implements i.a.a<CustomAdsManager> {
  public final AppModule module;

  public AnalyticsFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public CustomAdsManager get() {
    return provideAnalytics(module);
  }

  public static AnalyticsFactory create(AppModule module) {
    return new AnalyticsFactory(module);
  }

  public static CustomAdsManager provideAnalytics(AppModule instance) {
    return g.a.b.b(instance.provideSettingsHelper());
  }
}
