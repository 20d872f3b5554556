/*
 * Retrofit form POST to api.php that sends app and device details and expects an AppInfoModel;
 * each argument becomes the form field named in its @Field annotation.
 */
package com.evralio.play.network;

import com.evralio.play.models.AppInfoModel;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface PanelAPI {

    @FormUrlEncoded
    @POST("api.php")
    Call<AppInfoModel> getAppInfo(
            @Field("action") String action,
            @Field("pkg") String packageName,    // Campo: "pkg"
            @Field("ver_code") int versionCode,  // Campo: "ver_code"
            @Field("ver_name") String versionName,// Campo: "ver_name"
            @Field("device") String deviceId,     // Campo: "device"
            @Field("app_key") String appKey       // Campo: "app_key"
    );
}
