package app.injection;

import android.content.Context;

import app.core.SendStatScheduler;

/**
 * Supplies SendStatScheduler from module.provideSendAppStatisticHelper, using a Context.
 * SessionFactory depends on this provider.
 */
public final class NetworkFactory implements i.a.a<SendStatScheduler> {
  public final AppModule module;

  public final i.a.a<Context> contextProvider;

  public NetworkFactory(AppModule module, i.a.a<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public SendStatScheduler get() {
    // The Context is fetched on every get.
    return provideNetwork(module, contextProvider.get());
  }

  public static NetworkFactory create(AppModule module,
      i.a.a<Context> contextProvider) {
    return new NetworkFactory(module, contextProvider);
  }

  public static SendStatScheduler provideNetwork(AppModule instance,
      Context context) {
    return g.a.b.b(instance.provideSendAppStatisticHelper(context));
  }
}
