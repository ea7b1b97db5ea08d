package app.ui.profile.binding;

import app.core.api.UserRepository;

public final class SubscriptionUsersViewModelInjector {


    /**
     * The only dependency here is the UserRepository, kept in restApiHelper.
     */
    public static void setRepository(SubscriptionUsersViewModel instance, UserRepository restApiHelper) {
        instance.restApiHelper = restApiHelper;
    }
}
