/*
 * Reuses EditClientInfo's screen as a password-reset request form with one email field and a
 * submit button. labels() yields two entries, so setValues builds element 0 as a required email
 * field and element 1 as the button. action checks the address format and, if it is valid, sends
 * the reset request. It closes the screen on success and shows the returned message on failure.
 */
package evvito.adoniashop.ch.evvito.activities;

import evvito.adoniashop.ch.evvito.api.APIRequest;
import evvito.adoniashop.ch.evvito.utils.DialogueHelper;
import evvito.adoniashop.ch.evvito.utils.StringHelper;

import android.support.v7.app.AppCompatActivity;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.riddhimanadib.formmaster.model.BaseFormElement;
import me.riddhimanadib.formmaster.model.FormElementButton;
import me.riddhimanadib.formmaster.model.FormElementTextEmail;

public class ResetPassword extends EditClientInfo{

    @Override
    public void setValues() {
        List<BaseFormElement> formElements = new ArrayList<>();
        for (int i = 0 ; i < labels().size() ; i++){
            // Only index 0 is the email field; every later index becomes a button, so extra labels
            // would add extra buttons.
            if(i ==0) formElements.add(FormElementTextEmail.createInstance()
                    .setTitle(labels().get(i))
                    .setHint(labels().get(i))
                    .setRequired(true)
                    .setTag(i));
            else formElements.add(FormElementButton.createInstance(labels().get(i)));
        }
        formBuilder.addFormElements(formElements);
    }

    @Override
    public void action(BaseFormElement formElement) {
        // Only the email format is checked here; there is no isValidForm check and no keyboard
        // hiding as in the parent.
        BaseFormElement baseFormElement = formBuilder.getFormElement(0);
        if(!StringHelper.isValidEmail(baseFormElement.getValue())){
            DialogueHelper.showError(this,"Ungültige Emailadresse!",false);
        } else {
            final KProgressHUD hud = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setDimAmount(0.5f)
                    .show();
            final AppCompatActivity activity = this;
            // Element 0 is read again for the request; the HUD is dismissed in both callbacks.
            APIRequest.ResetPassword(formBuilder.getFormElement(0).getValue(), new APIRequest.ClientAPIRequestCallBack() {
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

    @Override
    public List<String> labels() {
        return Arrays.asList("Emailadresse","NEUES PASSWORT ANFORDERN");
    }

}
