/*
 * Builds a verification form from a signup template passed as JSON in the starting intent, then
 * submits what the agent filled in. Checkbox and Dropdown fields are rendered by
 * SignupTemplateCheckbox and Checklist fields by SignupTemplateChecklist. Fields of any other type
 * get no view but are still checked and submitted. On submit, each field's label and value go into
 * a JSON array in template order. The first empty mandatory field stops the submit. On success,
 * the template is removed from the saved login data and HomeActivity opens.
 */
package com.obvalin.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.appdata.ApiKeys;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.customview.SignupTemplateCheckbox;
import com.obvalin.customview.SignupTemplateChecklist;
import com.obvalin.model.CustomField;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verification of a new agent: renders the signup template's Checkbox, Dropdown and Checklist
 * fields and submits their values, then opens HomeActivity.
 */
public class VerificationActivity extends BaseActivity implements View.OnClickListener {

    private SignupTemplateData template;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        // The starting intent must carry the template as JSON under this class's full name; the
        // field loop below needs it to be present.
        template = new Gson().fromJson(getIntent().getStringExtra(SignupTemplateData.class.getName()), SignupTemplateData.class);

        LinearLayout llFields = findViewById(R.id.llFields);
        for (CustomField customField : template.getFields()) {
            // Each field needs a non-null data type for this string switch.
            switch (customField.getData_type()) {
                case "Checkbox":
                case "Dropdown":
                    llFields.addView(new SignupTemplateCheckbox(this).render(customField));
                    break;
                case "Checklist":
                    llFields.addView(new SignupTemplateChecklist(this).render(customField));
                    break;
            }
        }
        Button btnSubmit = findViewById(R.id.btnSubmit);
        Utils.setOnClickListener(this, btnSubmit);
    }

    @Override
    public void onClick(View view) {
        // Only the submit button is routed here.
        switch (view.getId()) {
            case R.id.btnSubmit:
                submit();
                break;
        }
    }

    private void submit() {
        // Each element becomes {"label": ..., "data": ...}, in the same order as the template's
        // fields.
        JSONArray data = new JSONArray();
        try {
            for (CustomField customField : template.getFields()) {
                // A checklist keeps its items in fleet data; the other fields in data.
                String value = "Checklist".equals(customField.getData_type()) ? customField.getFleet_data() : customField.getData();
                // This check covers every field, including types with no view. A checklist counts
                // as filled once any tick has been made, because the whole list's JSON, such as
                // "[...]", is then stored. An untouched checklist still has no fleet data and
                // blocks the submit.
                if (customField.isMandatory() && (value == null || value.isEmpty())) {
                    Utils.snackBar(this, Restring.getString(this, R.string.please_fill_all_mandatory_fields));
                    // Returning here means no request is sent while a mandatory value is missing.
                    return;
                }
                data.put(new JSONObject().put("label", customField.getLabel()).put("data", Utils.assign(value)));
            }
        } catch (JSONException e) {
            // After a JSON error, the array built so far is still sent, since the catch does not
            // return.
            e.printStackTrace();
        }
        // The request carries the template id together with the collected label and value array.
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add(ApiKeys.REQ_CUSTOM_FIELD_TEMPLATE_ID, template.getTemplate_id())
                .add(ApiKeys.REQ_CUSTOM_FIELD_DATA, data)
                .build();
        RestClient.getApiInterface(this).submitSignupTemplate(Dependencies.getStringLocale(this), params.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                    @Override
                    public void success(CommonResponse response) {
                        // The template is accepted: the next start opens Home.
                        LoginData loginData = Dependencies.getLoginData(VerificationActivity.this);
                        loginData.setSignup_template_data(null);
                        Dependencies.saveLoginData(VerificationActivity.this, loginData);
                        // Transition happens only after the login data without the template has
                        // been saved.
                        Transition.transit(VerificationActivity.this, HomeActivity.class, true);
                    }

                    // On failure the screen stays open, so the agent can submit again.
                    @Override
                    public void failure(APIError error) {
                    }
                });
    }
}
