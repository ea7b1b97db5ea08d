package app.ui.profile.binding;

import app.data.repository.ProfileRepository;

public final class AppsListViewModelInjector {


    /**
     * Writes the ProfileRepository into the view model's profileRepository field.
     */
    public static void setDataSource(AppsListViewModel instance, ProfileRepository profileRepository) {
        instance.profileRepository = profileRepository;
    }
}
