// Stand-in for the FormMaster form library (package me.riddhimanadib.formmaster, not served by any registry):
// a checkbox row with a (possibly styled, linked) text. The state is kept as the value "true"/"false".
package me.riddhimanadib.formmaster.model;

public class FormElementCheckbox extends BaseFormElement {

    private CharSequence text;

    public static FormElementCheckbox createInstance(CharSequence text) {
        FormElementCheckbox checkbox = new FormElementCheckbox();
        checkbox.text = text;
        return checkbox;
    }

    public CharSequence getText() {
        return text;
    }

    public boolean isChecked() {
        return Boolean.parseBoolean(value);
    }

    public void setChecked(boolean checked) {
        value = String.valueOf(checked);
    }
}
