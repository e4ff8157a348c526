/*
 * Builds a form screen in one of two modes, chosen by the TYPE intent extra: editing the current
 * user's contact details or changing the password. onCreate calls update to create the FormBuilder
 * and back button, then setValues to add elements built from labels() and values(), whose entries
 * line up by index. The form's action callback runs action, which validates the input and then
 * calls the API. Element positions (0 to 10 in info mode, 0 to 3 in password mode) are hard-wired
 * in both setValues and action, so changing the label lists means changing both. Subclasses
 * override setValues, labels, action and valueChanged to reuse the screen.
 */
package evvito.adoniashop.ch.evvito.activities;

import evvito.adoniashop.ch.evvito.Global;
import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.api.APIRequest;
import evvito.adoniashop.ch.evvito.api.models.User;
import evvito.adoniashop.ch.evvito.utils.DialogueHelper;
import evvito.adoniashop.ch.evvito.utils.KeyboardHelper;
import evvito.adoniashop.ch.evvito.utils.StringHelper;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.riddhimanadib.formmaster.FormBuilder;
import me.riddhimanadib.formmaster.listener.OnActionListener;
import me.riddhimanadib.formmaster.listener.OnFormElementValueChangedListener;
import me.riddhimanadib.formmaster.model.BaseFormElement;
import me.riddhimanadib.formmaster.model.FormElementButton;
import me.riddhimanadib.formmaster.model.FormElementTextEmail;
import me.riddhimanadib.formmaster.model.FormElementTextPassword;
import me.riddhimanadib.formmaster.model.FormElementTextSingleLine;

public class EditClientInfo extends AppCompatActivity {

    /**
     * Mode names compared case-insensitively against type; any value other than info falls into
     * password mode, because only info is tested.
     */
    public interface Type {
        public static final String info = "info";
        public static final String password = "password";
    }

    /**
     * Stays in info mode when the intent carries no extras.
     */
    public String type = Type.info;
    public FormBuilder formBuilder;
    private RecyclerView recyclerView;
    private ImageButton backButton;
    public ImageButton checkButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getExtras() != null)
            type = getIntent().getExtras().getString("TYPE");
        setContentView(R.layout.activity_edit_client_info);
        recyclerView = (RecyclerView) findViewById(R.id.edit_client_info_recyclerView);
        // update must run before setValues, because setValues adds its elements to the formBuilder
        // that update creates.
        update();
        setValues();
    }

    public void update() {
        // Each call creates a new FormBuilder on the same recycler view, which lets subclasses
        // call update again before setValues to rebuild the form.
        formBuilder = new FormBuilder(this, recyclerView, new OnFormElementValueChangedListener() {
            @Override
            public void onValueChanged(BaseFormElement formElement) {
                valueChanged(formElement);
            }
        }, new OnActionListener() {
            @Override
            public void onAction(BaseFormElement formElement) {
                action(formElement);
            }
        });
        backButton = findViewById(R.id.edit_client_info_back_button);
        final AppCompatActivity activity = this;
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before finish so it does not stay open over the previous
                // screen.
                KeyboardHelper.hideKeyboard(activity);
                finish();
            }
        });
    }

    public void setValues() {
        List<BaseFormElement> formElements = new ArrayList<>();
        // In info mode, labels has 11 entries and values has 10, so index 10 (the button) is the
        // only one that never reads values(). In password mode there are four labels: indices 0 to
        // 2 are empty required password fields and 3 is the submit button, so the empty values()
        // list is never read.
        for (int i = 0; i < labels().size(); i++) {
            if(type.equalsIgnoreCase(Type.info)) {
                // Company (0) and phone (7) are optional
                boolean required = i != 7 && i != 0;
                // Indices 8 and 9 are the email and its repetition, both prefilled with the stored
                // email so that saving unchanged details passes the match check in action.
                if (i == 8 || i == 9) {
                    formElements.add(FormElementTextEmail.createInstance()
                            .setTitle(labels().get(i))
                            .setHint(labels().get(i))
                            .setValue(values().get(i))
                            .setRequired(required)
                            .setTag(i));
                } else if(i == 10){
                    // The last label becomes the submit button; pressing it reaches action through
                    // the OnActionListener.
                    formElements.add(FormElementButton.createInstance(labels().get(i)));
                } else {
                    formElements.add(FormElementTextSingleLine.createInstance()
                            .setTitle(labels().get(i))
                            .setHint(labels().get(i))
                            .setValue(values().get(i))
                            .setRequired(required)
                            .setTag(i));
                }
            } else{
                if (i ==3){
                    formElements.add(FormElementButton.createInstance(labels().get(i)));
                } else {
                    formElements.add(FormElementTextPassword.createInstance()
                            .setTitle(labels().get(i))
                            .setHint(labels().get(i))
                            .setValue("")
                            .setRequired(true)
                            .setTag(i));
                }
            }

        }
        formBuilder.addFormElements(formElements);
    }

    public void valueChanged(BaseFormElement formElement) {

    }

    /**
     * Checks run in this order: required fields, then email format of element 8, then element 9
     * matching it ignoring case. The user fields are written only after all checks pass.
     */
    public void action(final BaseFormElement formElement) {
        KeyboardHelper.hideKeyboard(this);
        if (!formBuilder.isValidForm()) {
            DialogueHelper.showError(this,"Bitte füllen Sie die leeren Felder aus!", false);
            return;
        }
        if(type.equalsIgnoreCase(Type.info)) {
            BaseFormElement baseFormElement = formBuilder.getFormElement(8);
            if (!StringHelper.isValidEmail(baseFormElement.getValue())) {
                DialogueHelper.showError(this,"Ungültige Emailadresse!", false);
                return;
            }
            final String email = baseFormElement.getValue();
            baseFormElement = formBuilder.getFormElement(9);
            if (!email.equalsIgnoreCase(baseFormElement.getValue())) {
                DialogueHelper.showError(this,"Die Emailadressen stimmen nicht überein.",false);
                return;
            }
            // Fields are written onto the object returned by getCurrentUser before the request is
            // sent; on success that same object is passed back to setCurrentUser.
            final User user = Global.sharedInstance().getCurrentUser();
            // Elements 0 to 7 map in label order: company, first name, last name, street, postal
            // code, city, country, phone.
            user.company = formBuilder.getFormElement(0).getValue();
            user.firstName = formBuilder.getFormElement(1).getValue();
            user.lastName = formBuilder.getFormElement(2).getValue();
            user.street = formBuilder.getFormElement(3).getValue();
            user.postalCode = formBuilder.getFormElement(4).getValue();
            user.city = formBuilder.getFormElement(5).getValue();
            user.country = formBuilder.getFormElement(6).getValue();
            user.phone = formBuilder.getFormElement(7).getValue();
            user.email = email;
            // The HUD dims the screen while the request runs; both callbacks dismiss it before
            // finishing or showing the error.
            final KProgressHUD hud = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setDimAmount(0.5f)
                    .show();
            final AppCompatActivity activity = this;
            APIRequest.UpdateClientInfo(user.getEditClientParameters(), new APIRequest.ClientAPIRequestCallBack() {
                @Override
                public void onSuccess() {
                    hud.dismiss();
                    finish();
                    Global.sharedInstance().setCurrentUser(user);
                }

                @Override
                public void onError(String message) {
                    hud.dismiss();
                    DialogueHelper.showError(activity,message, false);
                }
            });
        } else {
            // In password mode, element 0 is the old password, 1 the new one and 2 its repetition;
            // the new pair must match exactly, case-sensitively, unlike the email pair.
            BaseFormElement newPasswordElement = formBuilder.getFormElement(1);
            BaseFormElement confirmElement = formBuilder.getFormElement(2);
            if(!newPasswordElement.getValue().equals(confirmElement.getValue())){
                DialogueHelper.showError(this,"Die Passwörter stimmen nicht überein!",false);
                return;
            }
            final KProgressHUD hud = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Aktualisierung läuft...")
                    .setDimAmount(0.5f)
                    .show();
            final AppCompatActivity activity = this;
            User currentUser = Global.sharedInstance().getCurrentUser();
            // The request identifies the user by the stored id and email and sends the old
            // password from element 0 and the new one from element 1.
            APIRequest.UpdatePassword(currentUser.id, currentUser.email, formBuilder.getFormElement(0).getValue(), formBuilder.getFormElement(1).getValue(), new APIRequest.ClientAPIRequestCallBack() {
                @Override
                public void onSuccess() {
                    hud.dismiss();
                    finish();
                }

                @Override
                public void onError(String message) {
                    hud.dismiss();
                    DialogueHelper.showError(activity,message,false);
                }
            });
        }
    }

    /**
     * The order of these labels defines the element indices used throughout the class. An asterisk
     * marks the required fields; only Firma (0) and Telefon (7) lack it, matching the optional
     * indices in setValues.
     */
    public List<String> labels() {
        if(type.equalsIgnoreCase(Type.info)) {
            return Arrays.asList("Firma",
                    "Vorname*",
                    "Nachname*",
                    "Strasse*",
                    "PLZ*",
                    "Ort*",
                    "Land*",
                    "Telefon",
                    "Emailadresse*",
                    "Emailadresse - bitte wiederholen*",
                    "KONTO ÄNDERN");
        } else {
            return Arrays.asList("Altes Passwort",
                    "Neues Passwort",
                    "Neues Passwort - Wiederholen",
                    "PASSWORT ÄNDERN");
        }
    }

    public List<String> values() {
        if(type.equalsIgnoreCase(Type.info)) {
            User user = Global.sharedInstance().getCurrentUser();
            // Company and street become empty when they hold the literal text "null" in any case,
            // so that text is not prefilled; the other fields are used as stored.
            return Arrays.asList(user.company.equalsIgnoreCase("null") ? "":user.company,
                    user.firstName,
                    user.lastName,
                    user.street.equalsIgnoreCase("null") ? "":user.street,
                    user.postalCode,
                    user.city,
                    user.country,
                    user.phone,
                    user.email,
                    user.email);
        } else {
            return new ArrayList<>();
        }
    }
}
