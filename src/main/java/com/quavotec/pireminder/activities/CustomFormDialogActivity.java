package com.quavotec.pireminder.activities;

import app.support.StringUtils;
import app.ui.BaseActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.model.CustomFormAttribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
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
                addField(form, attribute);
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
                data.putExtra("ITEMS", readValues());
                data.putExtra("RETURN_DATA", getIntent().getSerializableExtra("RETURN_DATA"));
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    private void addField(LinearLayout form, CustomFormAttribute attribute) {
        if ("checkbox".equals(attribute.getFieldType())) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(attribute.getLabel());
            checkBox.setChecked("1".equals(attribute.getValue()) || "true".equalsIgnoreCase(attribute.getValue()));
            form.addView(checkBox);
            fields.put(attribute, checkBox);
        } else if ("multiselect".equals(attribute.getFieldType())) {
            TextView label = new TextView(this);
            label.setText(attribute.getLabel());
            form.addView(label);
            List<CheckBox> boxes = new ArrayList<>();
            if (attribute.getOptions() != null) {
                for (CustomFormAttribute.Option option : attribute.getOptions()) {
                    CheckBox checkBox = new CheckBox(this);
                    checkBox.setText(option.getLabel());
                    checkBox.setTag(option.getValue());
                    checkBox.setChecked(attribute.getValues() != null && attribute.getValues().contains(option.getValue()));
                    form.addView(checkBox);
                    boxes.add(checkBox);
                }
            }
            fields.put(attribute, boxes);
        } else {
            EditText input = new EditText(this);
            input.setHint(attribute.getLabel());
            input.setText(attribute.getValue());
            form.addView(input);
            fields.put(attribute, input);
        }
    }

    private HashMap<String, String> readValues() {
        HashMap<String, String> values = new HashMap<>();
        for (Map.Entry<CustomFormAttribute, Object> field : fields.entrySet()) {
            Object view = field.getValue();
            String value;
            if (view instanceof CheckBox) {
                value = ((CheckBox) view).isChecked() ? "1" : "0";
            } else if (view instanceof EditText) {
                value = ((EditText) view).getText().toString();
            } else {
                List<String> checked = new ArrayList<>();
                for (Object box : (List<?>) view) {
                    if (((CheckBox) box).isChecked()) {
                        checked.add((String) ((CheckBox) box).getTag());
                    }
                }
                value = new Gson().toJson(checked);
            }
            values.put(field.getKey().getName(), value);
        }
        return values;
    }
}
