/*
 * The interface's implementation is created by RestClient. Each method posts to a path relative to
 * the configured base URL and returns a Call<CommonResponse> that has not been started, which the
 * caller enqueues, usually with a ResponseResolver. Form-encoded methods send a map of strings,
 * and multipart ones send a map of request bodies. Every endpoint replies in the same envelope,
 * and its own payload is read afterwards through CommonResponse.toResponseModel or getData.
 */
package com.obvalin.retrofit2;

import java.util.Map;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;

/**
 * The server's calls. Each takes the locale header and the params map of a CommonParams or
 * MultipartParams builder.
 */
public interface ApiInterface {

    @FormUrlEncoded
    @POST("fleet_login")
    Call<CommonResponse> fleetLogin(@Header("locale") String locale, @FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("fleet_logout")
    Call<CommonResponse> fleetLogout(@Header("locale") String locale, @FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("view_tasks")
    Call<CommonResponse> viewTasks(@Header("locale") String locale, @FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("change_job_status")
    Call<CommonResponse> changeJobStatus(@Header("locale") String locale, @FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("get_support_email")
    Call<CommonResponse> getSupportEmail(@Header("locale") String locale, @FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("submit_signup_template")
    Call<CommonResponse> submitSignupTemplate(@Header("locale") String locale, @FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("get_task_file")
    Call<CommonResponse> getTaskFile(@Header("locale") String locale, @FieldMap Map<String, String> map);

    /**
     * Each map key becomes the part name in the part's Content-Disposition, and
     * MultipartParams.addFile relies on that to append a file name; text values go as text/plain
     * parts.
     */
    @Multipart
    @POST("add_task_details")
    Call<CommonResponse> addTaskDetails(@Header("locale") String locale, @PartMap Map<String, RequestBody> map);

    @Multipart
    @POST("update_custom_fields")
    Call<CommonResponse> updateCustomFields(@Header("locale") String locale, @PartMap Map<String, RequestBody> map);

    @Multipart
    @POST("update_task_detail")
    Call<CommonResponse> updateTaskDetail(@Header("locale") String locale, @PartMap Map<String, RequestBody> map);

    @FormUrlEncoded
    @POST("delete_task_detail")
    Call<CommonResponse> deleteTaskDetail(@Header("locale") String locale, @FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("update_offline_data")
    Call<CommonResponse> updateOfflineData(@Header("locale") String locale, @FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("update_table_fields")
    Call<CommonResponse> updateTableFields(@Header("locale") String locale, @FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("upload_user_rating")
    Call<CommonResponse> uploadUserRating(@Header("locale") String locale, @FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("fetch_job_report")
    Call<CommonResponse> fetchJobReport(@Header("locale") String locale, @FieldMap Map<String, String> map);
}
