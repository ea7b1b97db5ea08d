package app.injection;

import android.content.Context;

/**
 * Supplies the Context from module.provideContext. Other factories take this provider rather than
 * a Context.
 */
public final class ContextFactory implements i.a.a<Context> {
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
    return g.a.b.b(instance.provideContext());
  }
}
