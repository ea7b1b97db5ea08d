package app.init;

import app.core.api.UserRepository;

import org.dradavia.myappstimelite.app.MyAppsTimeApplication;

public final class ApplicationInjector {
  /**
   * Writes the UserRepository into mRestApiHelper; the component calls this while injecting the
   * application.
   */
  public static void setRestApiHelper(
      MyAppsTimeApplication instance, UserRepository restApiHelper) {
    instance.mRestApiHelper = restApiHelper;
  }
}
