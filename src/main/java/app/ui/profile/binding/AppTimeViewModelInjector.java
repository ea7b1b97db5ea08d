package app.ui.profile.binding;

import app.core.api.UserRepository;
import app.data.repository.AppTimeRepository;

/**
 * setRepository fills mRestApiHelper and setSession fills mAppsTimeRepository. The two writes are
 * independent and may run in any order.
 */
public final class AppTimeViewModelInjector {


    public static void setRestApiHelper(AppTimeViewModel instance, UserRepository restApiHelper) {
        instance.mRestApiHelper = restApiHelper;
    }

    public static void setAppsTimeRepository(AppTimeViewModel instance, AppTimeRepository appTimeRepository) {
        instance.mAppsTimeRepository = appTimeRepository;
    }
}
