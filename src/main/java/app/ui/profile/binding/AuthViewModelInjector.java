package app.ui.profile.binding;

import app.core.DisplayNameHolder;
import app.core.api.UserRepository;

/**
 * UserRepository goes into apiHelper and DisplayNameHolder into deepLinkHelper; the two calls are
 * independent.
 */
public final class AuthViewModelInjector {
    public static void setRepository(AuthViewModel instance, UserRepository apiHelper) {
        instance.apiHelper = apiHelper;
    }


    public static void setAppPreferences(AuthViewModel instance, DisplayNameHolder deepLinkHelper) {
        instance.deepLinkHelper = deepLinkHelper;
    }
}
