/*
 * Holds one form field's definition and its answer as a serializable bean, together with the
 * nested Option type for the field's choices. The code's only logic is Option's value-based
 * equality and hash, which lets list lookups such as contains or indexOf match an option by its
 * value alone.
 */
package com.quavotec.pireminder.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One field of a form: fieldType is "textfield", "checkbox" or "multiselect"; value holds a single
 * answer and values the chosen option values.
 */
public class CustomFormAttribute implements Serializable {

    /**
     * Keeping this at 1 lets serialized copies stay readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;
    private String name;
    private String label;
    private String fieldType;
    private String value;
    private ArrayList<String> values;
    private ArrayList<Option> options;

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getFieldType() {
        return fieldType;
    }

    public String getValue() {
        return value;
    }

    public ArrayList<String> getValues() {
        return values;
    }

    public ArrayList<Option> getOptions() {
        return options;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setValues(ArrayList<String> values) {
        this.values = values;
    }

    public void setOptions(ArrayList<Option> options) {
        this.options = options;
    }

    /**
     * One choice of a select field.
     */
    public static class Option implements Serializable {

        private static final long serialVersionUID = 1L;
        private String label;
        private String value;
        private String description;
        private String photoUrl;

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }

        public String getDescription() {
            return description;
        }

        public String getPhotoUrl() {
            return photoUrl;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Options are equal by value, so a probe holding only the value finds the full option.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            // An option whose value is null equals only itself, because of the identity check
            // above.
            if (!(obj instanceof Option) || value == null) {
                return false;
            }
            // Label, description and photo play no part here: two options with value "a" but
            // different labels are equal.
            return value.equals(((Option) obj).getValue());
        }

        @Override
        public int hashCode() {
            // Hashing by value alone keeps the hash consistent with equals; a null value hashes to
            // 0.
            return value == null ? 0 : value.hashCode();
        }
    }
}
