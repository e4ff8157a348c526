// Stand-in for the FormMaster form library (package me.riddhimanadib.formmaster, not served by any registry):
// the row of a checkbox element, built in code.
package me.riddhimanadib.formmaster.viewholder;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FormElementCheckboxHolder extends BaseViewHolder {

    public CheckBox checkBox;
    /** The element's text; its links are clickable. */
    public TextView text;

    public FormElementCheckboxHolder(Context context) {
        super(new LinearLayout(context));
        checkBox = new CheckBox(context);
        text = new TextView(context);
        text.setMovementMethod(LinkMovementMethod.getInstance());
        LinearLayout row = (LinearLayout) itemView;
        row.addView(checkBox);
        row.addView(text);
    }
}
