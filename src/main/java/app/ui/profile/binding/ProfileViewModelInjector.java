package app.ui.profile.binding;

import app.core.CustomAdsManager;
import app.core.SendStatScheduler;
import app.core.api.UserRepository;
import app.data.repository.AppTimeRepository;
import app.data.repository.ProfileRepository;

/**
 * Five independent field writes on ProfileViewModel; call order does not matter.
 */
public final class ProfileViewModelInjector {


    public static void setDataSource(ProfileViewModel instance, ProfileRepository profileRepository) {
        instance.profileRepository = profileRepository;
    }


    public static void setRepository(ProfileViewModel instance, UserRepository restApiHelper) {
        instance.restApiHelper = restApiHelper;
    }

    /**
     * The SendStatScheduler is stored as statisticHelper.
     */
    public static void setAccountStore(ProfileViewModel instance, SendStatScheduler statisticHelper) {
        instance.statisticHelper = statisticHelper;
    }

    /**
     * The CustomAdsManager goes into remoteConfigHelper.
     */
    public static void setProfileRepository(ProfileViewModel instance, CustomAdsManager remoteConfigHelper) {
        instance.remoteConfigHelper = remoteConfigHelper;
    }

    public static void setSession(ProfileViewModel instance, AppTimeRepository appsTimeRepository) {
        instance.appsTimeRepository = appsTimeRepository;
    }
}
