/*
 * Shows a signup-template checklist field as a collapsible list under a header. render writes the
 * label, with a red asterisk when mandatory, and parses the checklist items from fleet data, or
 * from data when fleet data is null or empty. It then writes the parsed list back to fleet data as
 * JSON and hands the list and field to SignupTemplateChecklistAdapter. Tapping the header slides
 * the list in or out and rotates the arrow icon. As a CustomField.Listener it reports no status,
 * and reflect does nothing.
 */
package com.obvalin.customview;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.R;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.adapter.SignupTemplateChecklistAdapter;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.model.CustomField;
import com.obvalin.model.CustomFieldCheckListItem;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class SignupTemplateChecklist implements View.OnClickListener, CustomField.Listener {
    private VerificationActivity activity;
    private View view;
    private RelativeLayout rlCheckList;
    private TextView tvCustomFieldLabel;
    private RecyclerView rvCheckList;
    private CustomField customField;
    private ArrayList<CustomFieldCheckListItem> checkListItems;
    private Animation animationUp, animationDown;
    private RotateAnimation rotateAnimation;
    private ImageView ivCheckList;

    public SignupTemplateChecklist(Activity activity) {
        // The activity must be a VerificationActivity, or the cast throws.
        this.activity = (VerificationActivity) activity;
        this.view = ((LayoutInflater) this.activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_signup_template_checklist, null);
        rlCheckList = view.findViewById(R.id.rlCheckList);
        ivCheckList = view.findViewById(R.id.ivChecklist);
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel);
        rvCheckList = view.findViewById(R.id.rvCheckList);
        setAnimations();
        // Installed once here, before render. A tap only touches views, so it works even before
        // any field is rendered.
        Utils.setOnClickListener(this, rlCheckList);
    }

    private void setAnimations() {
        animationUp = AnimationUtils.loadAnimation(activity, R.anim.slide_up);
        animationDown = AnimationUtils.loadAnimation(activity, R.anim.slide_down);
        // The list is hidden only when the slide-up ends, so the collapse stays visible while it
        // animates.
        animationUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rvCheckList.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Turns the arrow 180 degrees about its centre in 250 ms. The animation does not keep its
        // end state, so onAnimationEnd flips the view's rotation between 0 and 180 to make the
        // turn stick. For example, from 180 the animation turns it on to 360, and setting 0 at the
        // end looks identical.
        rotateAnimation = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(250);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // An exact float comparison is enough because the rotation is only ever set to 0
                // or 180.
                if (ivCheckList.getRotation() == 180) {
                    ivCheckList.setRotation(0);
                } else {
                    ivCheckList.setRotation(180);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    public View render(CustomField customField) {
        this.customField = customField;
        this.customField.setListener(this);
        SpannableStringBuilder objSpannableBuilder = new SpannableStringBuilder();
        objSpannableBuilder.append(customField.getLabelName(activity));
        if (this.customField.isMandatory()) {
            int intLengthOfString = objSpannableBuilder.length();
            objSpannableBuilder.append("*");
            objSpannableBuilder.setSpan(new ForegroundColorSpan(Color.RED), intLengthOfString, objSpannableBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tvCustomFieldLabel.setText(objSpannableBuilder);
        rvCheckList.setLayoutManager(new LinearLayoutManager(activity));
        setAdapter();
        return view;
    }

    private void setAdapter() {
        try {
            // A null result, such as from null data, skips the adapter and leaves fleet data
            // unchanged.
            checkListItems = getChecklist(customField);
            if (checkListItems != null) {
                // Runs before the adapter is attached, so fleet data already holds the parsed list
                // as JSON even if the user changes nothing.
                performSaveAction();
                rvCheckList.setAdapter(new SignupTemplateChecklistAdapter(activity, checkListItems, customField));
            }
        } catch (final Exception e) {
            e.printStackTrace();
            Utils.snackBar(activity, Restring.getString(activity, R.string.parse_problem), rlCheckList, Codes.SnackBarType.ERROR);
        }
    }

    private void performSaveAction() {
        String json = new Gson().toJson(checkListItems, new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
        }.getType());
        customField.setFleet_data(json);
    }

    private ArrayList<CustomFieldCheckListItem> getChecklist(final CustomField customField) throws Exception {
        ArrayList<CustomFieldCheckListItem> checkListArray = null;
        Log.e("ContentValues", "CustomField: " + customField.toString());
        Log.e("ContentValues", "CustomField Data: " + customField.getData());
        // Fleet data that is null or empty falls back to data; any other fleet data is parsed
        // instead of data. For example, fleet data "" with checklist JSON in data parses data.
        if (customField.getFleet_data() == null) {
            checkListArray = new Gson().fromJson(customField.getData(), new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
            }.getType());
        } else if (customField.getFleet_data().equalsIgnoreCase("")) {
            checkListArray = new Gson().fromJson(customField.getData(), new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
            }.getType());
        } else {
            checkListArray = new Gson().fromJson(customField.getFleet_data(), new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
            }.getType());
        }
        return checkListArray;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.rlCheckList: {
                if (!Utils.isClickable()) return;
                // isShown is true while the list is visible, so a tap collapses it with slide-up.
                // Otherwise the list is made visible first so that slide-down has something to
                // animate.
                if (rvCheckList.isShown()) {
                    rvCheckList.startAnimation(animationUp);
                } else {
                    rvCheckList.setVisibility(View.VISIBLE);
                    rvCheckList.startAnimation(animationDown);
                }
                ivCheckList.startAnimation(rotateAnimation);
            }
        }
    }

    @Override
    public void reflect(CustomField customField) {

    }

    @Override
    public Constants.ActionEvent getStatus() {
        // Always null, so a host reading this status gets no event for checklist fields.
        return null;
    }

    @Override
    public Object getView() {
        return this;
    }
}
