package com.obvalin.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The sign-in reply: the session's access token, the agent's fleet info and, for an agent still
 * to be verified, the signup template to fill.
 */
public class LoginData {

    private String access_token;
    /**
     * The key is named here because the field name differs from it. The other fields rely on their
     * names matching the keys.
     */
    @SerializedName("fleet_info")
    private List<FleetInfo> fleetInfo;
    /**
     * Null when the reply carries no template.
     */
    private SignupTemplateData signup_template_data;

    public String getAccess_token() {
        return access_token;
    }

    public List<FleetInfo> getFleetInfo() {
        return fleetInfo;
    }

    public void setFleetInfo(List<FleetInfo> fleetInfo) {
        this.fleetInfo = fleetInfo;
    }

    public SignupTemplateData getSignup_template_data() {
        return signup_template_data;
    }

    public void setSignup_template_data(SignupTemplateData signup_template_data) {
        this.signup_template_data = signup_template_data;
    }
}
