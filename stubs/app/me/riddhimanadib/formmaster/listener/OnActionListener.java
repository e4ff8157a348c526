// Stand-in for the FormMaster form library (package me.riddhimanadib.formmaster, not served by any registry):
// the callback for button rows.
package me.riddhimanadib.formmaster.listener;

import me.riddhimanadib.formmaster.model.BaseFormElement;

public interface OnActionListener {
    /** Called when a button row is clicked. */
    void onAction(BaseFormElement baseFormElement);
}
