// Stand-in for the FormMaster form library (package me.riddhimanadib.formmaster, not served by any registry):
// the callback for edited form values.
package me.riddhimanadib.formmaster.listener;

import me.riddhimanadib.formmaster.model.BaseFormElement;

public interface OnFormElementValueChangedListener {
    /** Called after each keystroke in a text row and each toggle of a checkbox row. */
    void onValueChanged(BaseFormElement formElement);
}
