package app.ui.profile.binding;

import app.data.repository.ProfileRepository;

public final class AppsListViewModelInjector {


    /**
     * Writes the ProfileRepository into the view model's mProfileRepository field.
     */
    public static void setProfileRepository(AppsListViewModel instance, ProfileRepository profileRepository) {
        instance.mProfileRepository = profileRepository;
    }
}
