package app.ui.profile.binding;

import app.core.DisplayNameHolder;
import app.core.api.UserRepository;

/**
 * UserRepository goes into mRestApiHelper and DisplayNameHolder into mDeepLinkHelper; the two calls are
 * independent.
 */
public final class AuthViewModelInjector {
    public static void setRestApiHelper(AuthViewModel instance, UserRepository apiHelper) {
        instance.mRestApiHelper = apiHelper;
    }


    public static void setDeepLinkHelper(AuthViewModel instance, DisplayNameHolder deepLinkHelper) {
        instance.mDeepLinkHelper = deepLinkHelper;
    }
}
