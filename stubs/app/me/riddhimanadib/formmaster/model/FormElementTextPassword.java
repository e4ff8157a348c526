// Stand-in for the FormMaster form library (package me.riddhimanadib.formmaster, not served by any registry):
// a masked password field.
package me.riddhimanadib.formmaster.model;

import android.text.InputType;

public class FormElementTextPassword extends FormElementText<FormElementTextPassword> {

    private FormElementTextPassword() {
        super(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    public static FormElementTextPassword createInstance() {
        return new FormElementTextPassword();
    }
}
