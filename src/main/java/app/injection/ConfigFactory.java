package app.injection;

import dagger.internal.Preconditions;
import javax.inject.Provider;

import app.core.DisplayNameHolder;

/**
 * Supplies DisplayNameHolder from module.provideDisplayNameHolder. It needs only the module, so its wiring
 * order is free.
 */
public final class ConfigFactory implements Provider<DisplayNameHolder> {
  public final AppModule module;

  public ConfigFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public DisplayNameHolder get() {
    return provideDisplayNameHolder(module);
  }

  public static ConfigFactory create(AppModule module) {
    return new ConfigFactory(module);
  }

  public static DisplayNameHolder provideDisplayNameHolder(AppModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideDisplayNameHolder());
  }
}
