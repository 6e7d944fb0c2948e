/*
 * Gives the user three ways to reach support: the phone dialer, an email draft, and a chat link in
 * a messaging app. In white-label builds the email address comes from a string resource. Otherwise
 * it is fetched from the server, and the same resource is used when the reply is empty or the call
 * fails. sendEmail fills the subject and body with the fleet id from the launching intent, the app
 * version and the last known location. The header bar and the back key both just close the screen
 * with the exit transition.
 */
package com.obvalin.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Config;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.UniversalPojo;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

public class SupportActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvEmail;


    private Intent intent;
    private BottomSheetBehavior mBottomSheetBehavior;
    private TextView tvCall;
    private TextView tvWhatsapp;
    /**
     * Read from the launching intent's fleetId extra and used in both the email subject and the
     * body. If the extra is absent, string concatenation prints it as null.
     */
    private String fleetId;
    private HomeActivity mHomeActivity = new HomeActivity();
    private FleetInfo fleetInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_details);

        TextView tvHeader = findViewById(R.id.tvInvoiceLabel);
        RelativeLayout rlBack = findViewById(R.id.llBar1);

        rlBack.setOnClickListener(this);
        tvHeader.setText(R.string.switch_to_on_duty);

        this.tvEmail = findViewById(R.id.tvFileName);
        tvEmail.setOnClickListener(this);

        this.tvCall = findViewById(R.id.tvChannelIcon);
        tvCall.setOnClickListener(this);

        this.tvWhatsapp = findViewById(R.id.tv_loading_text);
        tvWhatsapp.setOnClickListener(this);

        // The launching intent must carry extras, because getString is called on this bundle
        // without a null check.
        Bundle bundle = getIntent().getExtras();
        this.fleetId = bundle.getString("fleetId");

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvChannelIcon:
                Utils.openCallDialer(this, getString(R.string.company));
                break;

            case R.id.tvFileName:
                getSupportEmail();
                break;

            case R.id.llBar1:
                performBackAction();
                break;

            case R.id.tv_loading_text:
                // If the package is installed, a view intent limited to that package opens the
                // chat link, and only when some activity can resolve it. Otherwise the package's
                // store listing is opened in whatever handles the link.
                if(appInstalledOrNot("com.whatsapp"))
                {
                    PackageManager pm= getPackageManager();
                    Intent intent=new Intent(Intent.ACTION_VIEW);
                    String url = "https://api.whatsapp.com/send?phone=2131820709";
                    intent.setPackage("com.whatsapp");
                    intent.setData(Uri.parse(url));
                    if (intent.resolveActivity(pm) != null) {
                        startActivity(intent);
                    }
                }
                else
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp")));
                }
                break;
        }
    }


    public void getSupportEmail(){
        // White-label builds skip the network request and use a resource string as the address.
        if(Config.isWhiteLabel){
            sendEmail(getString(R.string.sync_error));
        }else {
            CommonParams params = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("fleet_id",Dependencies.getFleetId(this))
                    .build();
            RestClient.getApiInterface(this).getSupportEmail(Dependencies.getStringLocale(this), params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, false) {
                @Override
                public void success(CommonResponse commonResponse) {
                    UniversalPojo universalPojo = commonResponse.toResponseModel(UniversalPojo.class);
                    String mail = universalPojo.getSupportEmail();
                    // A null or empty address from the server falls back to the same resource
                    // string, read through Restring instead of getString.
                    sendEmail((mail != null && !mail.isEmpty()) ? mail : Restring.getString(SupportActivity.this, R.string.sync_error));
                }

                @Override
                public void failure(APIError error) {
                    sendEmail(getString(R.string.sync_error));
                }
            });
        }
    }

    /**
     * The body lists the agent id, the app version and the static LocationUtils coordinates, then
     * ends with a separator and an ISSUE prompt for the user to complete. Any exception while
     * building or opening the draft is shown as a snackbar with its message.
     */
    private void sendEmail(String email){
        try {
            AppManager.getInstance().logFirebaseEvent("task_list_action_icon_support");
            String appVersion = "Android: " + Dependencies.getAppVersionName(this);
            String latlong = "Current Location: " + LocationUtils.LATITUDE + ", " + LocationUtils.LONGITUDE;
            final String msg = "-------------------------------" + "\n\nISSUE: ";
            String subject = "Support Request [" + fleetId + "]";
            String agentID = "Agent ID: " + fleetId;
            Utils.openEmailApp(this, subject, email, agentID + "\n" + appVersion + "\n" + latlong + "\n" + msg);
        } catch (Exception e) {
            Utils.snackBar(SupportActivity.this, e.getMessage());
        }
    }


    /**
     * getPackageInfo throws NameNotFoundException when the package is not installed, and that is
     * turned into false.
     */
    private boolean appInstalledOrNot(String packageName) {
        PackageManager packageManager = getPackageManager();
        boolean app_installed;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;

        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    private void performBackAction() {
        Transition.exit(this);
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }


}
