// Stand-in for the FormMaster form library (package me.riddhimanadib.formmaster, not served by any registry):
// a single line text field.
package me.riddhimanadib.formmaster.model;

import android.text.InputType;

public class FormElementTextSingleLine extends FormElementText<FormElementTextSingleLine> {

    private FormElementTextSingleLine() {
        super(InputType.TYPE_CLASS_TEXT);
    }

    public static FormElementTextSingleLine createInstance() {
        return new FormElementTextSingleLine();
    }
}
