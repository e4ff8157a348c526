// Stand-in for the FormMaster form library (package me.riddhimanadib.formmaster, not served by any registry):
// the data of one form row.
package me.riddhimanadib.formmaster.model;

import me.riddhimanadib.formmaster.viewholder.BaseViewHolder;

public class BaseFormElement {

    /** The holder that last showed a change of this element, set before the value listener runs. */
    public BaseViewHolder viewHolder;
    protected String title;
    protected String hint;
    protected String value;
    protected boolean required;
    /** -1 until set, so untagged rows never match a lookup by tag. */
    protected int tag = -1;

    public String getTitle() {
        return title;
    }

    public String getHint() {
        return hint;
    }

    /** The current value, "" when none is set. */
    public String getValue() {
        return value == null ? "" : value;
    }

    public boolean isRequired() {
        return required;
    }

    public int getTag() {
        return tag;
    }
}
