package com.quavotec.pireminder.activities;

import app.support.StringUtils;
import app.support.ThemeUtils;
import app.ui.BaseActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.quavotec.pireminder.R;
import com.quavotec.pireminder.model.CustomFormAttribute;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A form of CustomFormAttribute fields (the "ITEMS" extra) under the "TITLE" extra. Save returns
 * RESULT_OK with the answers by field name as "ITEMS" (a HashMap: "textfield" its text, "checkbox"
 * "1" or "0", "multiselect" the checked option values as a JSON array) and the "RETURN_DATA"
 * extra as given; Cancel returns RESULT_CANCELED.
 */
public class CustomFormDialogActivity extends BaseActivity {

    /**
     * Each field's view: an EditText, a CheckBox, or the CheckBoxes of a multiselect's options.
     */
    private final Map<CustomFormAttribute, Object> fields = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_form_dialog);
        String title = getIntent().getStringExtra("TITLE");
        if (StringUtils.hasText(title)) {
            setTitle(title);
        }

        LinearLayout form = (LinearLayout) findViewById(R.id.form_fields);
        ArrayList<CustomFormAttribute> attributes = (ArrayList<CustomFormAttribute>) getIntent().getSerializableExtra("ITEMS");
        if (attributes != null) {
            for (CustomFormAttribute attribute : attributes) {
                ThemeUtils.addFormField(this, form, attribute, fields);
            }
        }

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("ITEMS", ThemeUtils.readFormValues(fields));
                data.putExtra("RETURN_DATA", getIntent().getSerializableExtra("RETURN_DATA"));
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
