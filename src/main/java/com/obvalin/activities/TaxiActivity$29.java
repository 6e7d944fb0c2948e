package com.obvalin.activities;

import android.app.Activity;

import com.obvalin.R;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.services.DownloadService;
import com.obvalin.utility.Utils;

/**
 * Response handler for TaxiActivity that starts a download of the data returned for the current
 * task.
 */
class TaxiActivity$29 extends ResponseResolver<CommonResponse> {
  final TaxiActivity taxiActivity;
  
  TaxiActivity$29(TaxiActivity taxiActivity, Activity host, Boolean firstFlag, Boolean secondFlag) {
    super(host, firstFlag, secondFlag);
    this.taxiActivity = taxiActivity;
  }
  
  @Override
  public void success(CommonResponse response) {
    try {
      Utils.snackBar(taxiActivity, taxiActivity.getString(R.string.fetching_task_please_wait), 1);
      // Any exception while starting the download falls through to the catch below.
      taxiActivity.startService(DownloadService.getDownloadService(taxiActivity, response.getData(), taxiActivity.getDirectoryPath(), taxiActivity.currentTask.getJob_id()));
    } catch (Exception exception) {
      // Fall back to opening the returned link directly
      Utils.redirectUserToUrl(taxiActivity, response.getData());
      exception.printStackTrace();
    } 
  }
  
  @Override
  public void failure(APIError apiError) {}
}
