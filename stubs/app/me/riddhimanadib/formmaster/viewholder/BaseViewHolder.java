// Stand-in for the FormMaster form library (package me.riddhimanadib.formmaster, not served by any registry):
// the base of the form's row holders.
package me.riddhimanadib.formmaster.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }
}
