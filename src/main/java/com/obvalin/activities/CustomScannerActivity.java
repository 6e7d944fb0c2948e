package com.obvalin.activities;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The zxing capture screen the barcode field scans with.
 */
public class CustomScannerActivity extends CaptureActivity {
}
