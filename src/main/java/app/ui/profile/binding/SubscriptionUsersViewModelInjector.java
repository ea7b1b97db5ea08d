package app.ui.profile.binding;

import app.core.api.UserRepository;

public final class SubscriptionUsersViewModelInjector {


    /**
     * The only dependency here is the UserRepository, kept in mRestApiHelper.
     */
    public static void setRestApiHelper(SubscriptionUsersViewModel instance, UserRepository restApiHelper) {
        instance.mRestApiHelper = restApiHelper;
    }
}
