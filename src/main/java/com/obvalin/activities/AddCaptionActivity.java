/*
 * Shows the image at the file path given in "image" under a caption box, then hands the path back
 * with the trimmed caption. TaskDetailsActivity opens it from openAddCaptionsActivity and passes
 * both extras on to the image field.
 */
package com.obvalin.activities;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;

import com.obvalin.R;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Transition;

/**
 * Shows a picked image with a caption box; Save returns "caption" and "image" with RESULT_OK.
 */
public class AddCaptionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_caption);
        final String image = getIntent().getStringExtra("image");
        ImageView ivImage = findViewById(R.id.ivImage);
        // decodeFile returns null for an unreadable path, which leaves the image view empty.
        ivImage.setImageBitmap(BitmapFactory.decodeFile(image));
        EditText etCaption = findViewById(R.id.etCaption);
        findViewById(R.id.btnSave).setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra("caption", etCaption.getText().toString().trim());
            intent.putExtra("image", image);
            // Leaving by Back sets no result, so the caller gets RESULT_CANCELED and ignores it.
            setResult(RESULT_OK, intent);
            Transition.exit(this);
        });
    }
}
