package app.ui.profile.binding;

import app.core.api.UserRepository;
import app.data.repository.AppTimeRepository;

/**
 * setRepository fills mRestApiHelper and setSession fills mAppsTimeRepository. The two writes are
 * independent of each other.
 */
public final class ChangeProfileViewModelInjector {


    public static void setRestApiHelper(ChangeProfileViewModel instance, UserRepository restApiHelper) {
        instance.mRestApiHelper = restApiHelper;
    }

    public static void setAppsTimeRepository(ChangeProfileViewModel instance, AppTimeRepository appTimeRepository) {
        instance.mAppsTimeRepository = appTimeRepository;
    }
}
