/*
 * Wraps ApiService network calls as RxJava Observables. Every method does its subscription work on
 * the io scheduler and delivers results on the Android main thread. The nick, profile, search,
 * follower and subscription calls go through Observable.create with a ResponseSingle, which also
 * receives the shared SendStatScheduler. Login, registration, Google sign-in, app info and usage
 * time calls return the ApiService Observable as it is. The two upload methods first build a
 * multipart part and an absolute URL from the server string resource.
 */
package app.core.api

import android.content.Context
import app.core.SendStatScheduler
import app.core.session.ResponseSingle
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.dradavia.myappstimelite.R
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
 * mContext is used only to read the server string resource, and mSendAppStatisticHelper is handed
 * to every ResponseSingle built here.
 */
class UserRepository constructor(
    val mContext: Context,
    val mRestApi: ApiService,
    val mSendAppStatisticHelper: SendStatScheduler
) {

    fun getNickData(): Observable<ServerResponse<NickDataItem>> {
        // mRestApi.getNickData() is invoked as soon as this method runs, and its result goes to
        // ResponseSingle. subscribeOn moves ResponseSingle's subscribe logic onto the io
        // scheduler, and the later observeOn makes each emission arrive on the main thread so
        // subscribers can touch views.
        return Observable.create(ResponseSingle(mRestApi.getNickData(), mSendAppStatisticHelper))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun changeNickData(
        published: Boolean,
        packageName: String,
        nickName: String
    ): Observable<ServerResponse<Any>> {
        return Observable.create(
            ResponseSingle(mRestApi.updateNick(published, packageName, nickName), mSendAppStatisticHelper)
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    }

    fun login(authRequest: AuthRequest): Observable<ServerResponse<AuthItem>> {
        // The ApiService Observable is returned without a ResponseSingle wrapper, so
        // SendStatScheduler is not involved in login.
        return mRestApi.login(authRequest)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun register(authRequest: AuthRequest): Observable<ServerResponse<AuthItem>> {
        return mRestApi.register(authRequest)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }


    fun changeProfile(changeProfileRequest: ChangeProfileRequest): Observable<ServerResponse<ProfileItem>> {
        return Observable.create(ResponseSingle(mRestApi.updateProfile(changeProfileRequest), mSendAppStatisticHelper))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun getMyProfile(): Observable<ServerResponse<ProfileItem>> {
        return Observable.create(ResponseSingle(mRestApi.getCurrentUser(), mSendAppStatisticHelper))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun checkGoogleToken(token: String): Observable<ServerResponse<AuthItem>> {
        return mRestApi.loginWithGoogle(AuthItem(token))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun uploadUserAvatar(path: String, mimeType: String): Observable<UploadImageResponse> {

        val file = File(path)
        // toMediaType throws IllegalArgumentException for a malformed mimeType, and it does so
        // synchronously in this call, before any Observable exists.
        val media = mimeType.toMediaType()
        val requestFile = file.asRequestBody(media)
        // The form field is named "part", and the filename is the last path segment, so
        // "/sdcard/a/photo.jpg" is sent as "photo.jpg".
        val body = MultipartBody.Part.createFormData("part", file.name, requestFile)
        val descriptionString = mContext.getString(R.string.server) + "api/v1/user/avatar/upload"
        return mRestApi.uploadImage(descriptionString, body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun uploadAppsAvatar(file: File, packageName: String): Observable<UploadImageResponse> {

        val media = "image/*".toMediaTypeOrNull()
        val requestFile = file.asRequestBody(media)
        // The filename is the package name plus an upper-case extension, so "com.example.app"
        // becomes "com.example.app.PNG".
        val body = MultipartBody.Part.createFormData("part", packageName + ".PNG", requestFile)
        val descriptionString = mContext.getString(R.string.server) + "api/v1/apps/avatar/upload"
        return mRestApi.uploadImage(descriptionString, body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun putUpdatedAppsInfo(item: UpdatedAppsInfoItem): Observable<ServerResponse<Any>> {
        return mRestApi.updateApps(item)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    }

    fun putAppsTime(appsTimeRequest: AppsTimeRequest): Observable<ServerResponse<AppsTimeEmptyPackagesItem>> {
        return mRestApi.postAppsTimeWeek(appsTimeRequest)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    }

    fun findUserByName(displayName: String): Observable<ServerResponse<ProfileItem>> {
        return Observable.create(ResponseSingle(mRestApi.findUserByName(displayName), mSendAppStatisticHelper))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    }

    fun getFollowers(
        userId: String,
        first: Int,
        skip: Int
    ): Observable<ServerResponse<SubscriptionUserItem>> {
        // first and skip are forwarded unchanged, so the caller controls paging through the
        // follower list.
        return Observable.create(ResponseSingle(mRestApi.getFollowers(userId, first, skip), mSendAppStatisticHelper))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun getSubscription(userId: String, first: Int, skip: Int): Observable<ServerResponse<SubscriptionUserItem>> {
        // Follows the same pattern as getFollowers, but the request goes to getSubscriptions.
        return Observable.create(
            ResponseSingle(mRestApi.getSubscriptions(userId, first, skip), mSendAppStatisticHelper)
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

}
