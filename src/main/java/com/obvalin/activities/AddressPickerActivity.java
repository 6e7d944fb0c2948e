/*
 * Collects a typed address and coordinates, prefilled from LocationUtils' stored latitude and
 * longitude, and returns them for the caller's row. returnAddress refuses to finish until both
 * coordinates parse as numbers.
 */
package com.obvalin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.R;
import com.obvalin.appdata.Restring;
import com.obvalin.location.LocationUtils;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

/**
 * Takes an address and its coordinates (the last known location by default) for a table's
 * location cell; Done returns "position", "selected_address" and "selected_latlng".
 */
public class AddressPickerActivity extends BaseActivity {

    private EditText etAddress, etLatitude, etLongitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_picker);
        etAddress = findViewById(R.id.etAddress);
        etLatitude = findViewById(R.id.etLatitude);
        etLongitude = findViewById(R.id.etLongitude);
        // The stored coordinates are only a starting value; the user may overwrite them.
        etLatitude.setText(String.valueOf(LocationUtils.LATITUDE));
        etLongitude.setText(String.valueOf(LocationUtils.LONGITUDE));
        findViewById(R.id.btnDone).setOnClickListener(v -> returnAddress());
    }

    private void returnAddress() {
        LatLng latLng;
        try {
            // Both fields are trimmed and then parsed, so " 12.5" passes while "" or "12,5" throws
            // and keeps the screen open with a snackbar. LatLng clamps latitude to -90..90 and
            // wraps longitude into -180..180, so a latitude of 95 comes back as 90.
            latLng = new LatLng(Double.parseDouble(etLatitude.getText().toString().trim()),
                    Double.parseDouble(etLongitude.getText().toString().trim()));
        } catch (NumberFormatException e) {
            Utils.snackBar(this, Restring.getString(this, R.string.enter_valid_coordinates));
            return;
        }
        Intent intent = new Intent();
        // Echoes the caller's position so it knows which row the address belongs to; the value is
        // 0 when none was sent.
        intent.putExtra("position", getIntent().getIntExtra("position", 0));
        intent.putExtra("selected_address", etAddress.getText().toString().trim());
        intent.putExtra("selected_latlng", latLng);
        setResult(RESULT_OK, intent);
        Transition.exit(this);
    }
}
