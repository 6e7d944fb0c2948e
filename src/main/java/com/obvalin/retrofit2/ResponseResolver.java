/*
 * A subclass implements success and failure. Retrofit delivers onResponse or onFailure on the main
 * thread, because RestClient posts callbacks through a main-looper handler. The optional loader is
 * shown in the constructor, so create the resolver on the main thread just before the call is
 * enqueued; both callbacks dismiss it before anything else. Every failure path goes through fail,
 * which shows the message and then calls failure.
 */
package com.obvalin.retrofit2;

import android.app.Activity;
import android.app.ProgressDialog;

import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Restring;
import com.obvalin.utility.Utils;

import java.io.EOFException;
import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Turns a server reply into success or failure by its status: 200 is a success, 101 ends the
 * session, anything else and any network failure is a failure (shown in a snackbar when asked).
 * Optionally shows a loader while the call runs.
 */
public abstract class ResponseResolver<T extends CommonResponse> implements Callback<T> {

    private final Activity activity;
    private final boolean showError;
    private ProgressDialog loader;

    public ResponseResolver(Activity activity) {
        this(activity, false, true);
    }

    public ResponseResolver(Activity activity, boolean showLoading, boolean showError) {
        this.activity = activity;
        this.showError = showError;
        if (showLoading) {
            loader = new ProgressDialog(activity);
            loader.setMessage(Restring.getString(activity, R.string.loading_please_wait));
            loader.setCancelable(false);
            loader.show();
        }
    }

    public abstract void success(T t);

    public abstract void failure(APIError error);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        dismissLoader();
        // Retrofit gives a null body for a reply that is not 2xx, and for an empty 204 or 205 one,
        // so the error carries the HTTP code, such as 500, with a generic text.
        T body = response.body();
        if (body == null) {
            fail(new APIError(response.code(), Restring.getString(activity, R.string.server_error_text), null, null));
            return;
        }
        switch (Codes.StatusCode.get(body.getStatus())) {
            case ACTION_COMPLETE:
                success(body);
                break;
            case INVALID_ACCESS_TOKEN:
                // Here neither success nor failure is called and no snackbar is shown; the loader
                // was already dismissed.
                AppManager.getInstance().invalidateSession(activity, true);
                break;
            default:
                // The status, message, app id (empty when absent) and raw data go to failure, so
                // the subclass can read an error payload.
                fail(new APIError(body.getStatus(), body.getMessage(), body.getAppId(), body.getDataElement()));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        dismissLoader();
        if (!(t instanceof IOException)) {
            fail(new APIError(Codes.StatusCode.PARSING_ERROR.getStatusCode(),
                    Restring.getString(activity, R.string.server_error_text), null, null));
            return;
        }
        // An EOFException, or a message saying the stream ended early, gets its own code; other
        // I/O failures, such as timeouts, get the network error code.
        boolean endOfStream = t instanceof EOFException
                || (t.getMessage() != null && t.getMessage().contains("unexpected end of stream"));
        fail(new APIError(endOfStream ? Codes.Request.UNEXPECTED_END_OF_STREAM : Codes.StatusCode.NETWORK_ERROR.getStatusCode(),
                Restring.getString(activity, R.string.server_unreachable_text), null, null));
    }

    private void fail(APIError error) {
        if (showError) {
            Utils.snackBar(activity, error.getMessage());
        }
        failure(error);
    }

    private void dismissLoader() {
        if (loader != null && loader.isShowing()) {
            loader.dismiss();
        }
    }
}
