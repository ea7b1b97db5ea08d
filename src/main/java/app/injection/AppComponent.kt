/*
 * Declares one inject method for the application object and one for each listed activity, fragment
 * and view model. Each method takes an instance that already exists and returns nothing, so
 * whatever it supplies must be set on that instance rather than returned.
 */
package app.injection

import ads.providers.AdsActivity
import app.login.ui.LoginFragment
import app.ui.profile.binding.AppTimeViewModel
import app.ui.profile.binding.AppsListViewModel
import app.ui.profile.binding.AuthViewModel
import app.ui.profile.binding.ChangeProfileViewModel
import app.ui.profile.binding.ProfileViewModel
import app.ui.profile.binding.SubscriptionUsersViewModel
import app.ui.stats.StatsFragment
import org.dradavia.myappstimelite.app.MyAppsTimeApplication
import org.dradavia.myappstimelite.features.main.MainActivity
import org.dradavia.myappstimelite.features.main.MainFragment
import org.dradavia.myappstimelite.features.permissions.RequestPermissionsFragment
import org.dradavia.myappstimelite.features.profile.activity.ChangeAppNickActivity
import org.dradavia.myappstimelite.features.profile.activity.ChangeProfileActivity
import org.dradavia.myappstimelite.features.profile.activity.DeepLinkActivity
import org.dradavia.myappstimelite.features.profile.fragment.RegisterFragment
import org.dradavia.myappstimelite.features.settings.SettingsActivity

/**
 * The interface fixes one entry per concrete target type. A new screen or view model that needs
 * injection must get its own method here.
 */
interface AppComponent {

    fun injectApplication(app: MyAppsTimeApplication)

    fun injectRequestPermissionsFragment(requestPermissionsFragment: RequestPermissionsFragment)

    fun injectMainActivity(mainActivity: MainActivity)

    fun injectLoginFragment(loginFragment: LoginFragment)

    fun injectRegisterFragment(registerFragment: RegisterFragment)

    fun injectChangeAppNickActivity(changeAppNickActivity: ChangeAppNickActivity)

    fun injectDeepLinkActivity(deepLinkActivity: DeepLinkActivity)

    fun injectMainFragment(mainFragment: MainFragment)

    fun injectStatsFragment(statsFragment: StatsFragment)

    fun injectAdsActivity(adsActivity: AdsActivity)

    fun injectSettingsActivity(settingsActivity: SettingsActivity)

    fun injectChangeProfileActivity(changeProfileActivity: ChangeProfileActivity)

    /**
     * View models are passed in after construction, so anything set here becomes available only
     * after their constructor has run.
     */
    fun injectAuthViewModel(authViewModel: AuthViewModel)

    fun injectChangeProfileViewModel(changeProfileViewModel: ChangeProfileViewModel)

    fun injectProfileViewModel(profileViewModel: ProfileViewModel)

    fun injectAppsListViewModel(appsListViewModel: AppsListViewModel)

    fun injectSubscriptionUsersViewModel(subscriptionUsersViewModel: SubscriptionUsersViewModel)

    fun injectAppTimeViewModel(appTimeViewModel: AppTimeViewModel)
}
