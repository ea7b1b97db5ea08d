package app.core.api

import h.b.f_2
import n.z.l_2
import n.z.o
import n.z.p
import n.z.q
import n.z.t
import n.z.y
import okhttp3.MultipartBody
import org.dradavia.myappstimelite.model.AppsTimeEmptyPackagesItem
import org.dradavia.myappstimelite.model.AppsTimeRequest
import org.dradavia.myappstimelite.model.AuthItem
import org.dradavia.myappstimelite.model.AuthRequest
import org.dradavia.myappstimelite.model.ChangeProfileRequest
import org.dradavia.myappstimelite.model.NickDataItem
import org.dradavia.myappstimelite.model.ProfileItem
import org.dradavia.myappstimelite.model.ServerResponse
import org.dradavia.myappstimelite.model.SubscriptionUserItem
import org.dradavia.myappstimelite.model.UpdatedAppsInfoItem
import org.dradavia.myappstimelite.model.UploadImageResponse

/**
 * Every call but uploadImage returns f_2 of ServerResponse, the only shape ResponseSingle accepts.
 */
interface ApiService {
    @o("api/v1/auth/login")
    fun login(@n.z.a authRequest: AuthRequest): f_2<ServerResponse<AuthItem>>

    @o("api/v1/auth/register")
    fun register(@n.z.a authRequest: AuthRequest): f_2<ServerResponse<AuthItem>>

    @n.z.f_2("api/v1/user/me")
    fun getCurrentUser(): f_2<ServerResponse<ProfileItem>>

    @o("api/v1/oauth/google")
    fun loginWithGoogle(@n.z.a authItem: AuthItem): f_2<ServerResponse<AuthItem>>

    /**
     * Takes the full target URL on each call, and its result is not a ServerResponse, so
     * ResponseSingle and its token-logout check cannot wrap it.
     */
    @l_2
    @o
    fun uploadImage(@y url: String, @q file: MultipartBody.Part): f_2<UploadImageResponse>

    @n.z.f_2("api/v1/friendship/user/subscriptions")
    fun getSubscriptions(@t("userId") userId: String, @t("offset") offset: Int,
                         @t("limit") limit: Int): f_2<ServerResponse<SubscriptionUserItem>>

    @n.z.f_2("api/v1/friendship/user/followers")
    fun getFollowers(@t("userId") userId: String, @t("offset") offset: Int,
                     @t("limit") limit: Int): f_2<ServerResponse<SubscriptionUserItem>>

    @o("api/v1/user/profile/update")
    fun updateProfile(@n.z.a changeProfileRequest: ChangeProfileRequest): f_2<ServerResponse<ProfileItem>>

    @n.z.f_2("api/v1/user/findByName")
    fun findUserByName(@t("displayName") displayName: String): f_2<ServerResponse<ProfileItem>>

    @n.z.f_2("api/v1/my/apps/settings/nick")
    fun getNickData(): f_2<ServerResponse<NickDataItem>>

    @p("api/v1/my/apps/settings/nick")
    fun updateNick(@t("published") published: Boolean, @t("packageName")
                    packageName: String, @t("nickName") nickName: String): f_2<ServerResponse<Any>>

    @p("api/v1/apps/time/week")
    fun postAppsTimeWeek(@n.z.a appsTimeRequest: AppsTimeRequest): f_2<ServerResponse<AppsTimeEmptyPackagesItem>>

    @p("api/v1/apps")
    fun updateApps(@n.z.a updatedAppsInfoItem: UpdatedAppsInfoItem): f_2<ServerResponse<Any>>

}
