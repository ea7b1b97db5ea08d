package app.ui.profile.activity;

import app.core.DisplayNameHolder;

import org.dradavia.myappstimelite.features.profile.activity.DeepLinkActivity;

public final class DeepLinkInjector {

    /**
     * The DisplayNameHolder is kept in the field mDeepLinkHelper.
     */
    public static void setAppPreferences(DeepLinkActivity instance, DisplayNameHolder deepLinkHelper) {
        instance.mDeepLinkHelper = deepLinkHelper;
    }
}
