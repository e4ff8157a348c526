/*
 * Reuses EditClientInfo's form screen to register a new customer, with a password field and, when
 * the account data carries confirm text, a consent checkbox that must be ticked before submitting.
 * The parent's onCreate builds a first form from whatever MyAccount is already stored. Each
 * onResume fetches MyAccount again, stores it globally and rebuilds the form through update and
 * setValues, so labels() returns 12 or 13 entries depending on whether confirm text is present. On
 * submit, action validates, creates the client, logs in with the same credentials, loads
 * ownerships, then finishes and opens the ownerships page on the main activity.
 */
package evvito.adoniashop.ch.evvito.activities;

import evvito.adoniashop.ch.evvito.Global;
import evvito.adoniashop.ch.evvito.api.APIRequest;
import evvito.adoniashop.ch.evvito.api.models.MyAccount;
import evvito.adoniashop.ch.evvito.api.models.Ownership;
import evvito.adoniashop.ch.evvito.api.models.User;
import evvito.adoniashop.ch.evvito.utils.DialogueHelper;
import evvito.adoniashop.ch.evvito.utils.KeyboardHelper;
import evvito.adoniashop.ch.evvito.utils.StringHelper;

import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.riddhimanadib.formmaster.model.BaseFormElement;
import me.riddhimanadib.formmaster.model.FormElementButton;
import me.riddhimanadib.formmaster.model.FormElementCheckbox;
import me.riddhimanadib.formmaster.model.FormElementTextEmail;
import me.riddhimanadib.formmaster.model.FormElementTextPassword;
import me.riddhimanadib.formmaster.model.FormElementTextSingleLine;
import me.riddhimanadib.formmaster.viewholder.BaseViewHolder;
import me.riddhimanadib.formmaster.viewholder.FormElementCheckboxHolder;

public class NewClient extends EditClientInfo {

    /**
     * Gate read by action; true means the submit button goes ahead.
     */
    private boolean isChecked = false;

    @Override
    public void onResume() {
        super.onResume();
        // When the request fails, nothing is rebuilt and the form already shown stays as it is.
        APIRequest.MyAccount(new APIRequest.MyAccountAPIRequestCallBack() {
            @Override
            public void onSuccess(MyAccount myAccount) {
                Global.sharedInstance().setMyAccount(myAccount);
                // update creates a fresh FormBuilder before setValues adds elements, so the new
                // elements are not added to the previous builder.
                update();
                setValues();
            }

            @Override
            public void onError(String message) {
            }
        });
    }

    @Override
    public void setValues() {
        List<BaseFormElement> formElements = new ArrayList<>();
        // A rebuilt form has its checkbox unticked, and without confirm text there is none to tick.
        isChecked = labels().size() < 13;
        for (int i = 0; i < labels().size(); i++) {
            // The same optional indices as the parent: company (0) and phone (7). Unlike the
            // parent, email fields here start empty.
            boolean required = i != 7 && i != 0;
            if (i == 8 || i == 9) {
                formElements.add(FormElementTextEmail.createInstance()
                        .setTitle(labels().get(i))
                        .setHint(labels().get(i))
                        .setRequired(required)
                        .setTag(i));
            } else if(i == 10){
                // Index 10 is the required password, later sent separately from the user data.
                formElements.add(FormElementTextPassword.createInstance()
                        .setTitle(labels().get(i))
                        .setHint(labels().get(i))
                        .setRequired(required)
                        .setTag(i));
            } else if(i == 11 && labels().size() == 13){
                // Index 11 is the consent checkbox when there is confirm text to consent to.
                String html = Global.sharedInstance().getMyAccount().confirm;
                Spanned result;
                // The confirm text is HTML; API 24 and later take the compact-mode flag, and older
                // versions use the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    result = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
                } else {
                    result = Html.fromHtml(html);
                }
                formElements.add(FormElementCheckbox.createInstance(result));
            } else if(i == labels().size() - 1){
                formElements.add(FormElementButton.createInstance(labels().get(i)));
            } else {
                FormElementTextSingleLine textSingleLine = FormElementTextSingleLine.createInstance()
                        .setTitle(labels().get(i))
                        .setHint(labels().get(i))
                        .setRequired(required)
                        .setTag(i);
                // Only the country is prefilled, with Schweiz; every other text field starts
                // empty.
                if(i == 6) textSingleLine.setValue("Schweiz");
                formElements.add(textSingleLine);
            }
        }
        formBuilder.addFormElements(formElements);
    }

    @Override
    public void action(BaseFormElement formElement) {
        // Until the checkbox is ticked the button does nothing and no message is shown;
        // setValues and valueChanged keep this flag up to date.
        if (!isChecked) return;
        KeyboardHelper.hideKeyboard(this);
        if (!formBuilder.isValidForm()) {
            DialogueHelper.showError(this,"Bitte füllen Sie die leeren Felder aus!", false);
            return;
        }
        // The same checks as in the parent: element 8 must be a valid address and element 9 must
        // equal it ignoring case.
        if(!StringHelper.isValidEmail(formBuilder.getFormElement(8).getValue())) {
            DialogueHelper.showError(this,"Ungültige Emailadresse!", false);
            return;
        }
        final String email = formBuilder.getFormElement(8).getValue();
        if(!email.equalsIgnoreCase(formBuilder.getFormElement(9).getValue())) {
            DialogueHelper.showError(this,"Die Emailadressen stimmen nicht überein.",false);
            return;
        }
        // A new User is filled from the form, so the current user held by Global is left untouched
        // until login succeeds.
        final User user = new User();
        user.company = formBuilder.getFormElement(0).getValue();
        user.firstName = formBuilder.getFormElement(1).getValue();
        user.lastName = formBuilder.getFormElement(2).getValue();
        user.street = formBuilder.getFormElement(3).getValue();
        user.postalCode = formBuilder.getFormElement(4).getValue();
        user.city = formBuilder.getFormElement(5).getValue();
        user.country = formBuilder.getFormElement(6).getValue();
        user.phone = formBuilder.getFormElement(7).getValue();
        user.email = email;
        final KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Das neue Kundenkonto wird angelegt...")
                .setDimAmount(0.5f)
                .show();
        // The password is read from element 10, passed beside the user JSON, and reused for the
        // login that follows.
        final String pass = formBuilder.getFormElement(10).getValue();
        final AppCompatActivity activity = this;
        APIRequest.NewClient(user.getNewClientParameterJSONObject(), pass, new APIRequest.ClientAPIRequestCallBack() {
            @Override
            public void onSuccess() {
                // After the account is created, it logs in with the same email and password; the
                // User parameter of this callback shadows the outer user.
                APIRequest.Login(user.email, pass, new APIRequest.LoginAPIRequestCallBack() {
                    @Override
                    public void onSuccess(User user) {
                        Global.sharedInstance().setCurrentUser(user);
                        // Ownerships are requested with the id returned by the login.
                        APIRequest.Ownership(user.email, user.id, new APIRequest.OwnershipAPIRequestCallBack() {
                            @Override
                            public void onSuccess(List<Ownership> ownerships) {
                                hud.dismiss();
                                Global.sharedInstance().setCurrentUserOwnerships(ownerships);
                                finish();
                                // The ownerships page is opened on the main activity instance held
                                // by Global, 1000 ms after this screen finishes.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Global.sharedInstance().mainActivityInstance.presentOwnershipsPage();
                                    }
                                }, 1000);
                            }

                            @Override
                            public void onError(String message) {
                                hud.dismiss();
                                // After the account exists, errors are shown on the main activity
                                // instead of this screen, and this screen is not finished.
                                DialogueHelper.showError(Global.sharedInstance().mainActivityInstance, message, true);
                            }
                        });
                    }

                    @Override
                    public void onError(String message) {
                        hud.dismiss();
                        DialogueHelper.showError(Global.sharedInstance().mainActivityInstance, message, true);
                    }
                });
            }

            @Override
            public void onError(String message) {
                hud.dismiss();
                DialogueHelper.showError(activity,message, false);
            }
        });

    }

    @Override
    public void valueChanged(BaseFormElement formElement) {
        // The checkbox state is read through the element's view holder; changes to elements with
        // any other holder type leave isChecked alone.
        BaseViewHolder baseViewHolder = formElement.viewHolder;
        if (baseViewHolder instanceof FormElementCheckboxHolder) {
            FormElementCheckboxHolder formElementCheckboxHolder = (FormElementCheckboxHolder) baseViewHolder;
            isChecked = formElementCheckboxHolder.checkBox.isChecked();
        }
    }

    @Override
    public List<String> labels() {
        // Without MyAccount or its confirm text there are 12 labels. Otherwise there are 13, with
        // an empty placeholder at index 11 for the checkbox.
        if(Global.sharedInstance().getMyAccount()==null || Global.sharedInstance().getMyAccount().confirm == null){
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
                    "Passwort*",
                    "KONTO ANLEGEN");
        }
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
                "Passwort*",
                "",
                "KONTO ANLEGEN");
    }
}
