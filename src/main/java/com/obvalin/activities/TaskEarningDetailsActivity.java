/*
 * Shows the summary after a task is completed: distance, duration, an optional customer rating,
 * and links to earning and pricing breakdowns. onCreate reads the launching Intent's extras
 * (report, fleet settings, job id, rating flags). When no report was passed and earnings are
 * enabled, it fetches one from the server, and checkMoneyDetails then reveals the detail links
 * that report supports. Every way out goes through performBackAction, which returns the current
 * rating and a next-task flag as the activity result. When rating changes are allowed, Continue
 * first uploads the rating, and isRefreshing keeps to one upload at a time.
 */
package com.obvalin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dquicklos.driver.R;
import com.obvalin.HomeActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.JobEarningsReport;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.util.Locale;

public class TaskEarningDetailsActivity extends BaseActivity implements View.OnClickListener {
	private RatingBar rbUserRating;
	private TextView tvTotalDistance, tvTotalDuration, tvShowEarningDetails,
			tvShowPricingDetails, tvRateCustomer;
	private Button btnContinue;
	private final int iBack = R.id.llBack;

	private FleetInfo fleetInfo;

	private JobEarningsReport jobEarningsReport;
	private final int iContinue = com.obvalin.R.id.btnContinue;
	private String jobId;

	private final int iShowEarningDetails = com.obvalin.R.id.tvShowEarningDetails,
			iShowPricingDetails = com.obvalin.R.id.tvShowPricingDetails;

	private boolean isRatingAndCommentEnable;
	private float customerRating;

	/**
	 * Set true by onContinueBtnClicked before a rating upload starts and cleared by
	 * uploadUserRating on every outcome. A second Continue tap during an upload therefore shows a
	 * wait message instead of sending again.
	 */
	private Boolean isRefreshing = false;
	/**
	 * When true, leaving opens HomeActivity instead of only exiting, whichever button was used.
	 */
	private boolean isTaxiTask = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.obvalin.R.layout.activity_task_earnigs_details);
		// Without extras, only fleetInfo is filled, from AppManager; the report and jobId stay
		// null, the rating flags false and customerRating 0.
		if (getIntent().getExtras() != null) {
			jobEarningsReport = getIntent().getExtras().getParcelable(JobEarningsReport.class.getName());
			fleetInfo = getIntent().getExtras().getParcelable(FleetInfo.class.getName());
			isTaxiTask = getIntent().getExtras().getBoolean("is_taxi_task");
			jobId = getIntent().getExtras().getString("job_id");
			isRatingAndCommentEnable = getIntent().getExtras().getBoolean("is_rating_and_comment_enable");
			customerRating = getIntent().getExtras().getFloat("customer_rating");
		} else {
			fleetInfo = AppManager.getInstance().getFleetInfo();
		}

		ScrollView svOverall = findViewById(com.obvalin.R.id.scrollView);
		svOverall.fullScroll(View.FOCUS_DOWN);
		btnContinue = findViewById(iContinue);
		rbUserRating = findViewById(com.obvalin.R.id.rbUserRating);
		tvTotalDistance = findViewById(com.obvalin.R.id.tvTotalDistance);
		tvTotalDuration = findViewById(com.obvalin.R.id.tvTotalDuration);
		tvShowEarningDetails = findViewById(com.obvalin.R.id.tvShowEarningDetails);
		tvShowPricingDetails = findViewById(com.obvalin.R.id.tvShowPricingDetails);
		tvRateCustomer = findViewById(com.obvalin.R.id.tvRateCustomer);
		TextView tvTaskId = findViewById(com.obvalin.R.id.tvTaskId);
		TextView tvTasksCompleted = findViewById(com.obvalin.R.id.tvTasksCompleted);
		tvTasksCompleted.setText(getAppManager().isEnglishLanguage(
				TaskEarningDetailsActivity.this) ? getAppManager()
				.callTaskAs(this) + " " + Restring.getString(this, com.obvalin.R.string.completed)
				: Restring.getString(this, com.obvalin.R.string.task_completed));

		// A passed-in report is shown directly; otherwise one is fetched only when fleet earnings
		// are enabled. With neither, checkMoneyDetails sees a null report and changes nothing.
		if (jobEarningsReport != null) {
			tvTotalDistance.setText(jobEarningsReport.getTotal_distance());
			tvTotalDuration.setText(jobEarningsReport.getTotal_duration());
			checkMoneyDetails();
		} else {
			if (fleetInfo != null && fleetInfo.isEarningsEnable()) {
				fetchJobReport();
			} else {
				checkMoneyDetails();
			}
		}

		Utils.setOnClickListener(this, findViewById(iBack), btnContinue,
				tvShowEarningDetails, tvShowPricingDetails);
		tvTaskId.setText(getAppManager().isEnglishLanguage(
				TaskEarningDetailsActivity.this) ? Restring.getString(this, com.obvalin.R.string.you_have_completed)
				+ " "
				+ getAppManager()
				.callTaskAs(this)
				.toLowerCase(
						new Locale(AppManager.getInstance().getLanguage(this)))
				: Restring.getString(this, com.obvalin.R.string.you_have_completed_task));
		// Sets the heading to the you_have_completed string, a space, the task word from
		// callTaskAs, a space and jobId in English, or to you_have_completed_task, a space and
		// jobId in other languages.
		tvTaskId.setText(getAppManager().isEnglishLanguage(
				TaskEarningDetailsActivity.this) ? Restring.getString(this, com.obvalin.R.string.you_have_completed)
				+ " "
				+ getAppManager()
				.callTaskAs(this)
				+ " " + jobId
				: Restring.getString(this, com.obvalin.R.string.you_have_completed_task) + " " + jobId);

		// The bar shows customerRating from the extras, which is 0 when that extra is absent.
		if (isRatingAndCommentEnable) {
			rbUserRating.setVisibility(View.VISIBLE);
			rbUserRating.setRating(customerRating);
			tvRateCustomer.setVisibility(View.VISIBLE);
		}

		// Editing needs the change_rating extra to be true; otherwise the bar is read-only and the
		// prompt is hidden, even if it was just made visible.
		if (getIntent().getExtras() == null || !getIntent().getExtras().getBoolean("change_rating")) {
			rbUserRating.setIsIndicator(true);
			tvRateCustomer.setVisibility(View.GONE);
		} else {
			rbUserRating.setIsIndicator(false);
		}

		setStrings();
	}

	private void setStrings() {
		((TextView) findViewById(com.obvalin.R.id.tvDistanceLabel)).setText(Restring.getString(this, com.obvalin.R.string.distance_text));
		((TextView) findViewById(com.obvalin.R.id.tvDurationLabel)).setText(Restring.getString(this, com.obvalin.R.string.duration));
		tvRateCustomer.setText(Restring.getString(this, com.obvalin.R.string.rate_the_customer));
		btnContinue.setText(Restring.getString(this, com.obvalin.R.string.continue_text));
		tvShowEarningDetails.setText(Restring.getString(this, com.obvalin.R.string.earning_details));
		tvShowPricingDetails.setText(Restring.getString(this, com.obvalin.R.string.pricing_details));
	}

	/**
	 * Only reveals links, never hides them: earning details need formula fields, pricing details
	 * need customer formula fields.
	 */
	private void checkMoneyDetails() {
		if (jobEarningsReport != null) {
			if (jobEarningsReport.hasFormulaFields()) {
				tvShowEarningDetails.setVisibility(View.VISIBLE);
			}
			if (jobEarningsReport.hasCustomerFormulaFields()) {
				tvShowPricingDetails.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onBackPressed() {
		performBackAction(false);
	}

	/**
	 * Builds the activity result before leaving, so the caller always gets the bar's current
	 * rating, even after Back.
	 */
	private void performBackAction(boolean isContinueClicked) {
		final Bundle bundle = new Bundle();
		Intent intent = new Intent();
		boolean isNextThere = false;
		if (getIntent().getExtras() != null) {
			isNextThere = getIntent().getExtras().getBoolean("is_next_task_available");
		}
		bundle.putFloat("customer_rating", rbUserRating.getRating());
		// Back always reports false; Continue passes on the is_next_task_available extra, so the
		// caller is told of a next task only after Continue.
		bundle.putBoolean("is_next_task_available", isContinueClicked ? isNextThere : false);
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		if (isTaxiTask) {
			Transition.transit(this, HomeActivity.class, true);
		} else {
			// Passes true unless Continue was tapped while a next task is available, in which case
			// it passes false.
			Transition.exit(this, isContinueClicked ? !isNextThere : true);
		}
	}

	private void uploadUserRating() {
		// A rating of 0 means none was chosen. The upload is refused and isRefreshing is released
		// so Continue can be tried again.
		if (rbUserRating.getRating() == 0) {
			Utils.snackBar(this, com.obvalin.R.string.please_rate_to_continue);
			isRefreshing = false;
			return;
		}
		btnContinue.setText(Restring.getString(this, com.obvalin.R.string.please_wait_text));
		// Locks the bar while the request runs so the rating sent cannot change underneath it;
		// failure unlocks it.
		rbUserRating.setIsIndicator(true);
		// The request carries the rating and jobId with an empty comment.
		CommonParams commonParams = new CommonParams.Builder()
				.add("access_token", Dependencies.getAccessToken(this))
				.add("rating", rbUserRating.getRating())
				.add("comment", "")
				.add("job_id", jobId)
				.build();
		RestClient.getApiInterface(this).uploadUserRating(Dependencies.getStringLocale(this), commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
			@Override
			public void success(CommonResponse response) {
				Log.e("user rating", "success: ");
				// Success leaves as Continue does, handing the uploaded rating back in the result
				// before isRefreshing is cleared.
				performBackAction(true);
				isRefreshing = false;
			}

			@Override
			public void failure(APIError error) {
				isRefreshing = false;
				// Restores the Continue label that was replaced by the wait text, so the user can
				// retry.
				btnContinue.setText(
						Restring.getString(TaskEarningDetailsActivity.this, com.obvalin.R.string.continue_text));
				rbUserRating.setIsIndicator(false);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case iBack:
				performBackAction(false);
				break;
			case iContinue:
				onContinueBtnClicked();
				break;
			case iShowEarningDetails:
				openEarningDetails();
				break;
			case iShowPricingDetails:
				openPricingDetails();
				break;
		}
	}

	private void onContinueBtnClicked() {
		// An upload happens only when rating is enabled and the change_rating extra is true;
		// editing in onCreate also required change_rating.
		if (isRatingAndCommentEnable && getIntent().getExtras() != null && getIntent().getExtras().getBoolean("change_rating")) {
			if (!isRefreshing) {
				isRefreshing = true;
				uploadUserRating();
			} else {
				Utils.snackBar(this, Restring.getString(this, com.obvalin.R.string.please_wait_while_updating_data_text),
						btnContinue, 0);
			}
		} else {
			// Otherwise a local refresh_data broadcast goes out before leaving, reaching only
			// receivers registered with LocalBroadcastManager in this app.
			Intent intent = new Intent("refresh_data");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			performBackAction(true);
		}
	}

	private void openPricingDetails() {
		Bundle bundle = new Bundle();
		bundle.putParcelable(JobEarningsReport.class.getName(), jobEarningsReport);
		bundle.putString("task_id", jobId);
		bundle.putString("show_details", "pricing");
		// Its request code separates the pricing view from the earning view, which gets the
		// same bundle apart from "show_details".
		Transition.transitForResult(this, EarningDetailsActivity.class, Codes.Request.OPEN_PRICING_DETAILS_ACTIVITY, bundle);
	}

	/**
	 * The link is only visible once a report with formula fields exists, so the report passed here
	 * is normally non-null.
	 */
	private void openEarningDetails() {
		Bundle bundle = new Bundle();
		bundle.putParcelable(JobEarningsReport.class.getName(), jobEarningsReport);
		bundle.putString("task_id", jobId);
		bundle.putString("show_details", "earning");
		Transition.transitForResult(this, EarningDetailsActivity.class, Codes.Request.OPEN_EARNINGS_DETAILS_ACTIVITY, bundle);
	}

	private void fetchJobReport() {
		CommonParams commonParams = new CommonParams.Builder()
				.add("access_token", Dependencies.getAccessToken(this))
				.add("job_id", jobId)
				.build();
		RestClient.getApiInterface(this).fetchJobReport(Dependencies.getStringLocale(this), commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
			@Override
			public void success(CommonResponse response) {
				// The parsed report replaces the field, so later detail links pass this fetched
				// copy on.
				jobEarningsReport = response.toResponseModel(JobEarningsReport.class);
				tvTotalDistance.setText(jobEarningsReport.getTotal_distance());
				tvTotalDuration.setText(jobEarningsReport.getTotal_duration());
				checkMoneyDetails();
			}

			@Override
			public void failure(APIError error) {
				// On failure the report is still null, so no detail link appears and distance and
				// duration keep whatever the layout shows.
				checkMoneyDetails();
			}
		});
	}
}
