// Stand-in for the FormMaster form library (package me.riddhimanadib.formmaster, not served by any registry):
// a button row; a click goes to the form's OnActionListener.
package me.riddhimanadib.formmaster.model;

public class FormElementButton extends BaseFormElement {

    public static FormElementButton createInstance(String title) {
        FormElementButton button = new FormElementButton();
        button.title = title;
        return button;
    }
}
