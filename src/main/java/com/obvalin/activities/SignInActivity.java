/*
 * Signs the agent in and routes to the first screen. onCreate skips the form when a token is
 * stored and the version check passes. Otherwise signIn checks both inputs and the version code,
 * then posts fleetLogin with device, version and time zone details. A successful reply is stored
 * through Dependencies before openStartScreen picks Verification, when the reply carries a signup
 * template, or Home.
 */
package com.obvalin.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.model.LoginData;
import com.obvalin.model.SignupTemplateData;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

/**
 * Launcher: signs the agent in with email and password and keeps the session through
 * Dependencies. A stored session passes the same version-code check and opens the same screen
 * as a fresh sign-in.
 */
public class SignInActivity extends BaseActivity implements View.OnClickListener {

    private EditText etEmail, etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        Button btnSignIn = findViewById(R.id.btnSignIn);
        Utils.setOnClickListener(this, btnSignIn);
        // A stored session takes a fresh sign-in's route: the version-code check, then its screen.
        if (!Dependencies.getAccessToken(this).isEmpty() && Dependencies.getAppVersionCode(this) != 0) {
            openStartScreen(Dependencies.getLoginData(this));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSignIn:
                signIn();
                break;
        }
    }

    private void signIn() {
        String email = etEmail.getText().toString().trim();
        // The password is sent untrimmed, exactly as typed, while the email is trimmed.
        String password = etPassword.getText().toString();
        // Email is checked before password, so an empty form asks only for the email.
        if (email.isEmpty()) {
            Utils.snackBar(this, Restring.getString(this, R.string.sign_in_enter_email));
            return;
        }
        if (password.isEmpty()) {
            Utils.snackBar(this, Restring.getString(this, R.string.sign_in_enter_password));
            return;
        }
        // An installed version code other than the expected one shows its dialog and returns 0.
        long appVersion = Dependencies.getAppVersionCode(this);
        if (appVersion == 0) {
            return;
        }
        CommonParams params = new CommonParams.Builder()
                .add("email", email)
                .add("password", password)
                .add("device_type", Dependencies.getDeviceType(this))
                .add("device_token", Dependencies.getDeviceToken(this))
                .add("app_version", appVersion)
                .add("timezone", Dependencies.getTimeZoneInMinutes())
                .build();
        RestClient.getApiInterface(this).fleetLogin(Dependencies.getStringLocale(this), params.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                    @Override
                    public void success(CommonResponse response) {
                        onSignedIn(response.toResponseModel(LoginData.class));
                    }

                    // Nothing is done here on failure, and the form stays filled for another
                    // attempt.
                    @Override
                    public void failure(APIError error) {
                    }
                });
    }

    private void onSignedIn(LoginData loginData) {
        // The token, login data and fleet id are saved before routing so the next screen and a
        // later launch can read them.
        Dependencies.saveAccessToken(this, loginData.getAccess_token());
        Dependencies.saveLoginData(this, loginData);
        // Only the first fleet's id is kept.
        Dependencies.saveFleetId(this, loginData.getFleetInfo().get(0).getFleet_id());
        openStartScreen(loginData);
    }

    /**
     * Opens verification for an agent still to be verified, else Home.
     */
    private void openStartScreen(LoginData loginData) {
        SignupTemplateData template = loginData.getSignup_template_data();
        // No signup template means nothing is left to verify, so Home opens.
        if (template == null) {
            Transition.transit(this, HomeActivity.class, true);
            return;
        }
        Bundle bundle = new Bundle();
        // The template crosses to the next screen as a JSON string under its class name.
        bundle.putString(SignupTemplateData.class.getName(), new Gson().toJson(template));
        Transition.transit(this, VerificationActivity.class, bundle);
        // finish removes sign-in from the back stack, so Back from verification does not return to
        // this form.
        finish();
    }
}
