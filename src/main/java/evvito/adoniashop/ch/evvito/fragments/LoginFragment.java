/*
 * Login screen fragment that checks the entered email and password, shows a spinner and logs in
 * through APIRequest, with the outcome chosen by mode. In NORMAL mode the returned user is stored
 * in Global, that user's ownerships are fetched and stored, and Main shows the ownerships page and
 * refreshes its main fragment. In CONFIRM mode the login re-confirms a purchase: it keeps, sets
 * or, after a dialog, replaces the current user in Global and then calls callBack.onCompletion.
 * The account fetched on every resume feeds update, which fills the HTML info text and, in CONFIRM
 * mode, the email field and button label. The inflated view is cached in currentView and reused
 * when the view is recreated.
 */
package evvito.adoniashop.ch.evvito.fragments;

import evvito.adoniashop.ch.evvito.Global;
import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.activities.Main;
import evvito.adoniashop.ch.evvito.activities.NewClient;
import evvito.adoniashop.ch.evvito.activities.ResetPassword;
import evvito.adoniashop.ch.evvito.api.APIRequest;
import evvito.adoniashop.ch.evvito.api.models.MyAccount;
import evvito.adoniashop.ch.evvito.api.models.Ownership;
import evvito.adoniashop.ch.evvito.api.models.User;
import evvito.adoniashop.ch.evvito.utils.DialogueHelper;
import evvito.adoniashop.ch.evvito.utils.KeyboardHelper;
import evvito.adoniashop.ch.evvito.utils.LayoutParamsHelper;
import evvito.adoniashop.ch.evvito.utils.StringHelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.List;

public class LoginFragment extends evvito.adoniashop.ch.evvito.fragments.AdoniaFragment {

    private EditText emailEditText;
    private EditText passwordEditText;
    private Button firstButton;
    private Button secondButton;
    private Button submitButton;
    private TextView htmlTextView;
    private ScrollView scrollView;

    /**
     * Inflated once and kept across onDestroyView/onCreateView cycles; onDestroyView detaches it
     * so the next onCreateView can hand it to a new container.
     */
    public View currentView;
    /**
     * Set by the caller to one of the Mode values; update and the login success handler both
     * branch on it.
     */
    public int mode = Mode.NORMAL;
    /**
     * Needed only in CONFIRM mode, where the login handler calls onCompletion on it without a null
     * check, so it must be set before such a login succeeds.
     */
    public LoginFragmentCallBack callBack;
    public static final String FRAGMENT_KEY = "LOGIN_FRAGMENT_KEY";

    /**
     * Integer constants for mode: NORMAL is an ordinary login, CONFIRM re-confirms a purchase
     * against the user already stored in Global.
     */
    public interface Mode {
        int NORMAL = 0;
        int CONFIRM = 1;
    }

    /**
     * Told once a CONFIRM-mode login has settled which user is current; it is not called when the
     * user cancels the switch dialog.
     */
    public interface LoginFragmentCallBack {
        void onCompletion();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates and wires the views; later calls return the same view, so
        // setupViews and its listeners run once per fragment instance.
        if (this.currentView == null) {
            this.currentView = inflater.inflate(R.layout.login_layout, container, false);
            this.setupViews(this.currentView);
        }
        return this.currentView;
    }

    @Override
    public void onDestroyView() {
        // A cached view still attached to its old container would make the next attach throw
        // IllegalStateException, so it is removed from its parent first.
        if (this.currentView.getParent() != null) {
            ((ViewGroup) currentView.getParent()).removeView(this.currentView);
        }
        // Hides any keyboard the text fields opened before the view goes away.
        KeyboardHelper.hideKeyboard(this.getActivity());
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches the account on every resume and redraws the header; on error nothing happens,
        // so the stored account and the shown text stay as they were.
        APIRequest.MyAccount(new APIRequest.MyAccountAPIRequestCallBack() {
            @Override
            public void onSuccess(MyAccount myAccount) {
                Global.sharedInstance().setMyAccount(myAccount);
                LoginFragment.this.update();
            }

            @Override
            public void onError(String errorMessage) {
            }
        });
    }

    public void setupViews(View loginLayout) {

        this.scrollView = loginLayout.findViewById(R.id.login_scrollview);

        this.emailEditText = loginLayout.findViewById(R.id.login_email_text_field);
        this.emailEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Scrolls after a 500 ms delay rather than at once; the target y is the HTML
                // text's height plus 25 dip, which is just 25 dip when update left that text at
                // height 0.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.smoothScrollTo(0, htmlTextView.getHeight() + LayoutParamsHelper.getDIPValue(25));
                    }
                }, 500);
            }
        });

        this.passwordEditText = loginLayout.findViewById(R.id.login_password_text_field);
        this.firstButton = loginLayout.findViewById(R.id.login_first_button);
        this.secondButton = loginLayout.findViewById(R.id.login_second_button);
        this.submitButton = loginLayout.findViewById(R.id.login_submit_button);
        this.htmlTextView = loginLayout.findViewById(R.id.login_html_textview);

        // Must run after the lookups above, since update writes to emailEditText, submitButton and
        // htmlTextView.
        this.update();

        // Reset password logic
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent((Main) getActivity(), ResetPassword.class);
                ((Main) getActivity()).startActivity(intent);
            }
        });

        // New user logic
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent((Main) getActivity(), NewClient.class);
                ((Main) getActivity()).startActivity(intent);
            }
        });

        // Forgot password button
        String buttonString = "Passwort vergessen? ";
        buttonString += "Sie k\u00f6nnen ein neues Passwort anfordern.";

        SpannableString spannableString = new SpannableString(buttonString);
        // Index 20 is the length of "Passwort vergessen? " (8 + 1 + 10 + 1 characters), so only
        // the second sentence turns blue.
        spannableString.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.colorTextBlue)), 20, (buttonString.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        firstButton.setText(spannableString, TextView.BufferType.SPANNABLE);

        // New User button
        buttonString = "Noch kein Konto? ";
        buttonString += "Sie k\u00f6nnen ein neues Konto anlegen.";

        SpannableString spannableString2 = new SpannableString(buttonString);
        // Same scheme: "Noch kein Konto? " is 4 + 1 + 4 + 1 + 6 + 1 = 17 characters, so the blue
        // span starts at the second sentence.
        spannableString2.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.colorTextBlue)), 17, (buttonString.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        secondButton.setText(spannableString2, TextView.BufferType.SPANNABLE);

        // Submit button logic
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String emailString = emailEditText.getText().toString();
                // An empty or malformed email stops here with an error dialog, before the password
                // is checked and without any request.
                if (TextUtils.isEmpty(emailString) || !StringHelper.isValidEmail(emailString)) {
                    DialogueHelper.showError((Main) getActivity(), "Ungültige Emailadresse!", true);
                    return;
                }

                final String passwordString = passwordEditText.getText().toString();
                // Only emptiness is checked; the password is sent exactly as typed.
                if (TextUtils.isEmpty(passwordString)) {
                    DialogueHelper.showError((Main) getActivity(), "Bitte das Passwort eingeben!", true);
                    return;
                }

                // Every outcome below dismisses this spinner: ownership success or error in NORMAL
                // mode, right after login in CONFIRM mode, and on login error.
                final KProgressHUD hud = KProgressHUD.create((Main) getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("Anmeldung erfolgt...")
                        .setDimAmount(0.5f)
                        .show();

                // Perform the API call
                APIRequest.Login(emailString, passwordString, new APIRequest.LoginAPIRequestCallBack() {
                    @Override
                    public void onSuccess(final User user) {
                        // mode is read when the response arrives, not when the button was tapped.
                        if (mode == Mode.NORMAL) {
                            // Set the user and get ownerships
                            Global.sharedInstance().setCurrentUser(user);

                            // The user is stored before ownerships are fetched, so it stays set
                            // even when this fetch fails and only the error dialog appears.
                            APIRequest.Ownership(user.email, user.id, new APIRequest.OwnershipAPIRequestCallBack() {
                                // The page switch and the main fragment refresh run only after the
                                // ownerships are stored in Global.
                                @Override
                                public void onSuccess(List<Ownership> ownerships) {
                                    // Got the Ownerships so ... login completed
                                    hud.dismiss();

                                    // Set the ownerships and refresh the pages
                                    Global.sharedInstance().setCurrentUserOwnerships(ownerships);
                                    ((Main) getActivity()).presentOwnershipsPage();
                                    ((Main) getActivity()).mainFragment.update(true);
                                }

                                @Override
                                public void onError(String errorMessage) {
                                    hud.dismiss();
                                    DialogueHelper.showError((Main) getActivity(), errorMessage, true);
                                }
                            });

                        } else {
                            // Confirm purchase

                            final User currentUser = Global.sharedInstance().getCurrentUser();
                            // In CONFIRM mode the spinner goes away as soon as login returns,
                            // before any dialog.
                            hud.dismiss();

                            if (currentUser == null) {
                                // No user was set yet, so set the logged in user and continue
                                Global.sharedInstance().setCurrentUser(user);
                                callBack.onCompletion();
                            } else {
                                // Two cases:
                                // A - the user has not changed so continue
                                // B - the user has changed so show confirmation

                                if (user.email.equalsIgnoreCase(currentUser.email)) {
                                    // The user has not changed so continue
                                    callBack.onCompletion();
                                } else {
                                    // User has changed so check for confirmation
                                    new AlertDialog.Builder(LoginFragment.this.getActivity(), R.style.AlertTheme)
                                            .setTitle("Informationen")
                                            .setMessage("Sie haben sich mit einem anderen Kundenkonto " + user.email
                                                    + " angemeldet als Sie bereits angemeldet sind " + Global.sharedInstance().getCurrentUser().email
                                                    + ". Wollen Sie mit dem neuen Kundenkonto fortfahren?")
                                            .setCancelable(true)
                                            .setPositiveButton("Fortfahren", new DialogInterface.OnClickListener() {
                                                // Only this button replaces the stored user with the
                                                // new login and completes the flow.
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    hud.dismiss();
                                                    // Change user
                                                    Global.sharedInstance().setCurrentUser(user);
                                                    callBack.onCompletion();
                                                }
                                            })
                                            .setNeutralButton("Abbrechen", new DialogInterface.OnClickListener() {
                                                // Cancelling, like backing out of the cancelable
                                                // dialog, leaves the stored user unchanged and never
                                                // calls onCompletion.
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    hud.dismiss();
                                                    dialog.cancel();
                                                }
                                            })
                                            .show();
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // On login failure the spinner goes, the returned message is shown, and
                        // Global is left untouched.
                        hud.dismiss();
                        DialogueHelper.showError((Main) getActivity(), errorMessage, true);
                    }
                });
            }
        });
    }

    /**
     * Rebuilds the header from Global state; called from setupViews and after each successful
     * account fetch in onResume.
     */
    private void update() {

        User currentUser = Global.sharedInstance().getCurrentUser();

        // CONFIRM mode with a known user pre-fills that user's email and relabels the submit
        // button; otherwise these two views are not touched.
        if (this.mode == Mode.CONFIRM && currentUser != null) {
            this.emailEditText.setText(currentUser.email);
            this.submitButton.setText("KAUF BESTÄTIGEN");
        }

        String html = null;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) htmlTextView.getLayoutParams();
        // Starts from a collapsed HTML block (height 0, no margins), which is what remains when
        // there is no text to show.
        params.height = 0;
        params.setMargins(0, 0, 0, 0);

        // The text and the layout params are applied only once an account has been loaded.
        if (Global.sharedInstance().getMyAccount() != null) {
            html = Global.sharedInstance().getMyAccount().meinkonto;
            // The purchase prompt overrides the account text, so in CONFIRM mode with a user the
            // block shows even when meinkonto is null.
            if (this.mode == Mode.CONFIRM && currentUser != null) {
                html = "<p>Bestätigen Sie den Kauf mit der erneuten Eingabe des Passworts.</p>";
            }

            if (html != null) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.setMargins(16, 25, 16, 0);
                // Below API 24 the single-argument fromHtml is used; from N on the text is parsed
                // again in compact mode.
                Spanned data = Html.fromHtml(html);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    data = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
                }
                this.htmlTextView.setText(data);
                // LinkMovementMethod makes links in the HTML tappable.
                this.htmlTextView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            this.htmlTextView.setLayoutParams(params);
        }
    }
}
