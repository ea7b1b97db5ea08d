package app.ui.profile.activity;

import app.core.DisplayNameHolder;

import org.dradavia.myappstimelite.features.profile.activity.DeepLinkActivity;

public final class DeepLinkInjector {

    /**
     * The DisplayNameHolder is kept in the field mDeepLinkHelper.
     */
    public static void setDeepLinkHelper(DeepLinkActivity instance, DisplayNameHolder deepLinkHelper) {
        instance.mDeepLinkHelper = deepLinkHelper;
    }
}
