/*
 * Supplies a ProfileViewModel with five collaborators: repositories for profile and app-time data,
 * a UserRepository, a SendStatScheduler and a CustomAdsManager. Each one arrives through its own
 * static setter, which writes one field. No setter reads another field, so the calls can come in
 * any order, and repeating a call replaces the earlier object.
 */
package app.ui.profile.binding;

import app.core.CustomAdsManager;
import app.core.SendStatScheduler;
import app.core.api.UserRepository;
import app.data.repository.AppTimeRepository;
import app.data.repository.ProfileRepository;

public final class ProfileViewModelInjector {


    public static void setProfileRepository(ProfileViewModel instance, ProfileRepository profileRepository) {
        instance.mProfileRepository = profileRepository;
    }


    public static void setRestApiHelper(ProfileViewModel instance, UserRepository restApiHelper) {
        instance.mRestApiHelper = restApiHelper;
    }

    /**
     * The SendStatScheduler is stored as mSendAppStatisticHelper.
     */
    public static void setSendAppStatisticHelper(ProfileViewModel instance, SendStatScheduler statisticHelper) {
        instance.mSendAppStatisticHelper = statisticHelper;
    }

    /**
     * The CustomAdsManager goes into mRemoteConfigHelper.
     */
    public static void setRemoteConfigHelper(ProfileViewModel instance, CustomAdsManager remoteConfigHelper) {
        instance.mRemoteConfigHelper = remoteConfigHelper;
    }

    public static void setAppsTimeRepository(ProfileViewModel instance, AppTimeRepository appsTimeRepository) {
        instance.mAppsTimeRepository = appsTimeRepository;
    }
}
