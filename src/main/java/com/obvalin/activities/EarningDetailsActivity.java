/*
 * Lists a task's amounts as plain text rows built at runtime. The header combines the chosen
 * mode's title with the "task_id" extra. The rows come from the report's customer formula fields
 * in pricing mode, or from its formula fields otherwise; a missing report or list leaves only the
 * header.
 */
package com.obvalin.activities;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.appdata.Restring;
import com.obvalin.model.JobEarningsReport;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

/**
 * Shows a completed task's earning breakdown ("show_details" = "earning") or pricing breakdown
 * ("pricing"), one line per named amount.
 */
public class EarningDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earning_details);
        JobEarningsReport report = getIntent().getParcelableExtra(JobEarningsReport.class.getName());
        // Any other value, null included, selects the earning view.
        boolean isPricing = "pricing".equals(getIntent().getStringExtra("show_details"));

        TextView tvHeader = findViewById(R.id.tvHeader);
        tvHeader.setText(Restring.getString(this, isPricing ? R.string.pricing_details : R.string.earning_details)
                + " " + Utils.assign(getIntent().getStringExtra("task_id")));

        LinearLayout llDetails = findViewById(R.id.llDetails);
        ArrayList<JobEarningsReport.FormulaField> lines = report == null ? null
                : isPricing ? report.getCustomer_formula_fields() : report.getFormula_fields();
        if (lines != null) {
            for (JobEarningsReport.FormulaField line : lines) {
                TextView tvLine = new TextView(this);
                tvLine.setText(Utils.assign(line.getDisplay_name()) + ": " + Utils.assign(line.getValue()));
                // setPadding takes pixels, so each row gets 8 px above and below regardless of
                // screen density.
                tvLine.setPadding(0, 8, 0, 8);
                llDetails.addView(tvLine);
            }
        }
        // The back control and the system Back both leave through Transition.exit.
        findViewById(R.id.llBack).setOnClickListener(v -> onBackPressed());
    }

    @Override
    public void onBackPressed() {
        Transition.exit(this);
    }
}
