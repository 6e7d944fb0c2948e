/*
 * Renders one signup-template field as a tappable row whose label gets a red asterisk when the
 * field is mandatory. render branches on the data type. For a Checkbox it draws the tick from the
 * field's data; for a Dropdown it loads the spinner with a placeholder plus the field's choices.
 * Unless the field is read-only, a tap on the row reaches onClick. A Checkbox tap flips the tick
 * and writes "true" or "false" to both data and fleet data, while a Dropdown tap opens the
 * spinner, whose selection onItemSelected writes back. The icon's tag carries the checkbox state
 * from render to onClick.
 */
package com.obvalin.customview;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.appdata.Restring;
import com.obvalin.model.CustomField;
import com.obvalin.model.CustomFieldDropDownItem;
import com.obvalin.utility.Utils;

/**
 * Renders a signup-template Checkbox or Dropdown field as a tappable row: a Checkbox toggles its
 * tick, a Dropdown opens its choices.
 */
public class SignupTemplateCheckbox implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private final String TAG = SignupTemplateCheckbox.class.getSimpleName();
    private TextView tvPlaceHolder;
    private ImageView vCustomFieldIcon;
    /**
     * Set by render and read by onClick to choose between toggling and opening the spinner.
     */
    private String dataType;
    private Spinner spnCustomFieldValues;
    private View view;
    private int lastPosition = 0;
    private CustomField customField;
    private Context context;
    private final VerificationActivity activity;

    public SignupTemplateCheckbox(Context context) {
        this.context = context;
        // The context must be a VerificationActivity, or the cast throws; a null context returns
        // early with no views bound.
        activity = (VerificationActivity) context;
        if (activity == null) return;
        this.view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_signup_template_checkbox, null);
        tvPlaceHolder = view.findViewById(R.id.tvPlaceHolder);
        vCustomFieldIcon = view.findViewById(R.id.vCustomFieldIcon);
        spnCustomFieldValues = view.findViewById(R.id.spnCustomFieldValues);
    }

    public View render(CustomField customField) {
        this.customField = customField;
        // Types other than Checkbox and Dropdown match no case below, so such rows get only the
        // click listener.
        dataType = Utils.assign(customField.getData_type(), "", "text");
        SpannableStringBuilder objSpannableBuilder = new SpannableStringBuilder();
        objSpannableBuilder.append(customField.getLabel());
        if (customField.isMandatory()) {
            // For a label "Name" (length 4), the asterisk occupies index 4 to 5 and only it turns
            // red. EXCLUSIVE_EXCLUSIVE keeps later appended text from picking up the span.
            int intLengthOfString = objSpannableBuilder.length();
            objSpannableBuilder.append("*");
            objSpannableBuilder.setSpan(new ForegroundColorSpan(Color.RED), intLengthOfString, objSpannableBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        switch (dataType) {

            case "Checkbox": {
                // Only "true", in any case, counts as ticked; any other value renders unticked.
                final boolean isChecked = customField.getData().equalsIgnoreCase("true");
                // The tag records the drawable id so onClick can read the state back, since the
                // background drawable cannot be compared directly.
                vCustomFieldIcon.setTag(isChecked ? R.drawable.ic_icon_checkbox_ticked : R.drawable.ic_icon_checkbox_unticked);
                vCustomFieldIcon.setBackgroundResource(isChecked ? R.drawable.ic_icon_checkbox_ticked : R.drawable.ic_icon_checkbox_unticked);
                tvPlaceHolder.setTextColor(ContextCompat.getColor(context, isChecked ? R.color.black : R.color.black_30));
                tvPlaceHolder.setText(objSpannableBuilder);
            }
            break;
            case "Dropdown":
                vCustomFieldIcon.setBackgroundResource(R.drawable.ic_dropdown);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item);
                // The placeholder sits at index 0, so spinner positions are one ahead of
                // getDropdown() indexes.
                adapter.add(Restring.getString(activity, R.string.select_text));
                for (CustomFieldDropDownItem item : customField.getDropdown()) adapter.add(item.getValue());
                spnCustomFieldValues.setAdapter(adapter);
                spnCustomFieldValues.setOnItemSelectedListener(this);
                break;
        }
        // Read-only fields get no listener, so they can neither be toggled nor opened.
        if (!customField.isReadOnly()) Utils.setOnClickListener(this, view.findViewById(R.id.rlParent));
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlParent: {
                switch (dataType) {
                    // render gave the spinner its choices and this item listener.
                    case "Dropdown":
                        spnCustomFieldValues.performClick();
                        break;
                    case "Checkbox": {
                        // The tag holds a boxed Integer, so equals compares the drawable id by
                        // value.
                        if (vCustomFieldIcon.getTag().equals(R.drawable.ic_icon_checkbox_ticked)) {
                            vCustomFieldIcon.setTag(R.drawable.ic_icon_checkbox_unticked);
                            vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_checkbox_unticked);
                            tvPlaceHolder.setTextColor(ContextCompat.getColor(context, R.color.black_30));
                            customField.setData("false");
                            customField.setFleet_data("false");
                            Log.e("onClick: ", customField.getData() + "");
                        } else {
                            vCustomFieldIcon.setTag(R.drawable.ic_icon_checkbox_ticked);
                            vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_checkbox_ticked);
                            tvPlaceHolder.setTextColor(ContextCompat.getColor(context, R.color.black));
                            customField.setData("true");
                            customField.setFleet_data("true");
                            Log.e("onClick: ", customField.getData() + "");
                        }
                    }
                    break;
                }
            }
            break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 clears the value; position n takes dropdown item n-1. For example, position 2
        // selects the second choice. Only data is written here; fleet data is left as it was.
        customField.setData((position == 0) ? "" : customField.getDropdown().get(position - 1).getValue());
        tvPlaceHolder.setText(customField.getData().isEmpty() ? Restring.getString(activity, R.string.select_text) : customField.getData());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
