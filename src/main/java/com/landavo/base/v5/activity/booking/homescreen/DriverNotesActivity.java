package com.landavo.base.v5.activity.booking.homescreen;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.core.CabsAppCompatActivity;
import com.landavo.base.v5.global.BundleKey;

/**
 * Edits the notes for the driver of a booking, starting from the NOTES_TO_DRIVER extra. Save
 * returns the edited notes under the same key with RESULT_OK; Cancel and Back return nothing.
 */
public class DriverNotesActivity extends CabsAppCompatActivity {

    private EditText notesField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_notes);

        notesField = findViewById(R.id.driver_notes_text);
        String notes = getIntent().getStringExtra(BundleKey.NOTES_TO_DRIVER.key);
        if (notes != null) {
            notesField.setText(notes);
            notesField.setSelection(notes.length());
        }

        findViewById(R.id.driver_notes_close).setOnClickListener(view -> finish());
        findViewById(R.id.driver_notes_save_btn).setOnClickListener(view -> {
            Intent data = new Intent();
            data.putExtra(BundleKey.NOTES_TO_DRIVER.key, notesField.getText().toString().trim());
            setResult(RESULT_OK, data);
            finish();
        });
    }
}
