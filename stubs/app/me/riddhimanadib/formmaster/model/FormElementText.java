// Stand-in for the FormMaster form library (package me.riddhimanadib.formmaster, not served by any registry):
// the common part of the text elements, whose chained setters return the element's own type T.
package me.riddhimanadib.formmaster.model;

@SuppressWarnings("unchecked")
public class FormElementText<T extends FormElementText<T>> extends BaseFormElement {

    private final int inputType;

    FormElementText(int inputType) {
        this.inputType = inputType;
    }

    /** The InputType flags of the row's EditText. */
    public int getInputType() {
        return inputType;
    }

    public T setTitle(String title) {
        this.title = title;
        return (T) this;
    }

    public T setHint(String hint) {
        this.hint = hint;
        return (T) this;
    }

    public T setValue(String value) {
        this.value = value;
        return (T) this;
    }

    public T setRequired(boolean required) {
        this.required = required;
        return (T) this;
    }

    public T setTag(int tag) {
        this.tag = tag;
        return (T) this;
    }
}
