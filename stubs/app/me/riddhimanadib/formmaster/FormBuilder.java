// Stand-in for the FormMaster form library (package me.riddhimanadib.formmaster, not served by any registry):
// shows a list of form elements in a RecyclerView, with rows built in code.
package me.riddhimanadib.formmaster;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.riddhimanadib.formmaster.listener.OnActionListener;
import me.riddhimanadib.formmaster.listener.OnFormElementValueChangedListener;
import me.riddhimanadib.formmaster.model.BaseFormElement;
import me.riddhimanadib.formmaster.model.FormElementButton;
import me.riddhimanadib.formmaster.model.FormElementCheckbox;
import me.riddhimanadib.formmaster.model.FormElementText;
import me.riddhimanadib.formmaster.viewholder.BaseViewHolder;
import me.riddhimanadib.formmaster.viewholder.FormElementCheckboxHolder;

public class FormBuilder {

    private static final int TEXT = 0;
    private static final int BUTTON = 1;
    private static final int CHECKBOX = 2;

    private final List<BaseFormElement> elements = new ArrayList<>();
    private final OnFormElementValueChangedListener valueListener;
    private final OnActionListener actionListener;
    private final Adapter adapter = new Adapter();

    /** Puts a vertical list with this form's adapter on the RecyclerView, replacing any earlier form. */
    public FormBuilder(Activity activity, RecyclerView recyclerView, OnFormElementValueChangedListener valueListener,
                       OnActionListener actionListener) {
        this.valueListener = valueListener;
        this.actionListener = actionListener;
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
    }

    public void addFormElements(List<BaseFormElement> formElements) {
        elements.addAll(formElements);
        adapter.notifyDataSetChanged();
    }

    /** The first element with the tag, or null. */
    public BaseFormElement getFormElement(int tag) {
        for (BaseFormElement element : elements) {
            if (element.getTag() == tag) return element;
        }
        return null;
    }

    /** True when every required element has a non-empty value. */
    public boolean isValidForm() {
        for (BaseFormElement element : elements) {
            if (element.isRequired() && TextUtils.isEmpty(element.getValue())) return false;
        }
        return true;
    }

    /** A title label above an EditText; each keystroke goes to the element bound last. */
    private class TextHolder extends BaseViewHolder implements TextWatcher {

        final TextView title;
        final EditText editText;
        FormElementText<?> element;

        TextHolder(Context context) {
            super(new LinearLayout(context));
            title = new TextView(context);
            editText = new EditText(context);
            editText.addTextChangedListener(this);
            LinearLayout row = (LinearLayout) itemView;
            row.setOrientation(LinearLayout.VERTICAL);
            row.addView(title);
            row.addView(editText);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (element == null) return;
            element.setValue(s.toString());
            element.viewHolder = this;
            valueListener.onValueChanged(element);
        }
    }

    private class Adapter extends RecyclerView.Adapter<BaseViewHolder> {

        @Override
        public int getItemCount() {
            return elements.size();
        }

        @Override
        public int getItemViewType(int position) {
            BaseFormElement element = elements.get(position);
            if (element instanceof FormElementButton) return BUTTON;
            if (element instanceof FormElementCheckbox) return CHECKBOX;
            return TEXT;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            BaseViewHolder holder;
            if (viewType == BUTTON) holder = new BaseViewHolder(new Button(context));
            else if (viewType == CHECKBOX) holder = new FormElementCheckboxHolder(context);
            else holder = new TextHolder(context);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return holder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            final BaseFormElement element = elements.get(position);
            if (holder instanceof TextHolder) {
                TextHolder textHolder = (TextHolder) holder;
                FormElementText<?> textElement = (FormElementText<?>) element;
                // Unbound while the views are filled, so restoring the value fires no listener.
                textHolder.element = null;
                textHolder.title.setText(element.getTitle());
                textHolder.editText.setHint(element.getHint());
                textHolder.editText.setInputType(textElement.getInputType());
                textHolder.editText.setText(element.getValue());
                textHolder.element = textElement;
            } else if (holder instanceof FormElementCheckboxHolder) {
                final FormElementCheckboxHolder checkboxHolder = (FormElementCheckboxHolder) holder;
                final FormElementCheckbox checkbox = (FormElementCheckbox) element;
                checkboxHolder.text.setText(checkbox.getText());
                checkboxHolder.checkBox.setChecked(checkbox.isChecked());
                // A click listener runs after the toggle and, unlike a check listener, not on setChecked.
                checkboxHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkbox.setChecked(checkboxHolder.checkBox.isChecked());
                        checkbox.viewHolder = checkboxHolder;
                        valueListener.onValueChanged(checkbox);
                    }
                });
            } else {
                Button button = (Button) holder.itemView;
                button.setText(element.getTitle());
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actionListener.onAction(element);
                    }
                });
            }
        }
    }
}
