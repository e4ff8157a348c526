package evvito.adoniashop.ch.evvito.fragments;

import evvito.adoniashop.ch.evvito.Global;
import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.activities.EditClientInfo;
import evvito.adoniashop.ch.evvito.activities.Main;
import evvito.adoniashop.ch.evvito.api.APIRequest;
import evvito.adoniashop.ch.evvito.api.models.MyAccount;
import evvito.adoniashop.ch.evvito.api.models.User;
import evvito.adoniashop.ch.evvito.utils.DialogueHelper;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.wang.avi.AVLoadingIndicatorView;

// This is the user view of the page
public class UserFragment extends AdoniaFragment {

    // This registers this page to the main factory
    public final static String FRAGMENT_KEY = "USER_FRAGMENT_KEY";

    // The view
    public View currentView;

    // The labels that display the users information
    private TextView nameTextView;
    private TextView firmaTextView;
    private TextView addressTextView;
    private TextView emailTextView;
    private TextView htmlTextView;

    // The buttons
    private TextView andernButton1;
    private TextView andernButton2;
    private TextView andernButton3;
    private Button logoutButton;

    // The loader indicator
    private AVLoadingIndicatorView loader;

    // The user
    public User user;

    // This is when the page is first created
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated once and reused, so later calls skip setup and return the same
        // instance.
        if (currentView == null) {

            // Inflate the view
            currentView = inflater.inflate(R.layout.user_layout, container, false);

            // Setup the design
            setupViews(currentView);
        }

        return currentView;
    }

    // This is when the page gets closed
    @Override
    public void onDestroyView() {

        // Check if there is a parent
        if (currentView.getParent() != null) {

            // Detach the view from the parent
            ((ViewGroup) currentView.getParent()).removeView(currentView);

        }

        // The reused view must leave its old container first, or adding it to the next one fails.
        super.onDestroyView();
    }

    // This is when the page gets opened
    @Override
    public void onResume() {

        // Cached data is shown at once, then refreshed from the server. The loader must already
        // exist, which onCreateView guarantees before onResume. getCurrentUser() must be non-null,
        // because its id is read below.
        super.onResume();

        // This loads in all the information about this user

        // Set user
        setUser();

        // Show the loader
        loader.setVisibility(View.VISIBLE);

        // Download the fresh client information
        APIRequest.Client(Global.sharedInstance().getCurrentUser().id, new APIRequest.LoginAPIRequestCallBack() {
            @Override
            public void onSuccess(User user) {

                // The user is stored before MyAccount is requested, so the setUser call after that
                // request shows the new data.
                Global.sharedInstance().setCurrentUser(user);

                // MyAccount is fetched in both branches. When the client request fails, the cached
                // user is shown alongside fresh account data. The loader hides only once this
                // request finishes, whether it succeeds or fails.
                APIRequest.MyAccount(new APIRequest.MyAccountAPIRequestCallBack() {
                    @Override
                    public void onSuccess(MyAccount myAccount) {

                        // Hide loader
                        loader.setVisibility(View.GONE);

                        // Set the account
                        Global.sharedInstance().setMyAccount(myAccount);

                        // Set user
                        setUser();

                    }

                    @Override
                    public void onError(String error) {

                        // Hide loader
                        loader.setVisibility(View.GONE);

                        // The fresh user is shown without the account data
                        setUser();

                    }
                });

            }

            @Override
            public void onError(String error) {

                // Same follow-up as the success branch, so account data still refreshes when the
                // client request fails.
                APIRequest.MyAccount(new APIRequest.MyAccountAPIRequestCallBack() {
                    @Override
                    public void onSuccess(MyAccount myAccount) {

                        // Hide loader
                        loader.setVisibility(View.GONE);

                        // Set the account
                        Global.sharedInstance().setMyAccount(myAccount);

                        // Set user
                        setUser();

                    }

                    @Override
                    public void onError(String error) {

                        // Hide loader
                        loader.setVisibility(View.GONE);

                    }
                });
            }
        });
    }

    // This is where you set up the design
    public void setupViews(View view) {

        // Link up the views
        nameTextView = (TextView) view.findViewById(R.id.user_page_name_textview);
        addressTextView = (TextView) view.findViewById(R.id.user_page_address_textview);
        emailTextView = (TextView) view.findViewById(R.id.user_page_email_textview);
        andernButton1 = (TextView) view.findViewById(R.id.andern_button1);
        andernButton2 = (TextView) view.findViewById(R.id.andern_button2);
        // The third button uses the id andern_button without a suffix, and it opens the password
        // page, not the info page.
        andernButton3 = (TextView) view.findViewById(R.id.andern_button);
        logoutButton = (Button) view.findViewById(R.id.user_logout_button);
        htmlTextView = (TextView) view.findViewById(R.id.user_page_html_textview);
        firmaTextView = (TextView) view.findViewById(R.id.user_page_firma_textview);
        loader = (AVLoadingIndicatorView) view.findViewById(R.id.user_loader);

        // Setup the button listeners
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Show loading indicator
                final KProgressHUD hud = KProgressHUD.create(((Main)getActivity()))
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setDimAmount(0.5f)
                        .show();

                // The page may leave its activity within the delay, so the activity is kept.
                final Main activity = (Main) getActivity();

                // Log out after a short delay
                new Handler().postDelayed(new Runnable() {
                    // Runs on the UI thread 1000 ms after the tap. The HUD stays up for that time
                    // and is dismissed only after logout, download removal and navigation have
                    // run.
                    @Override
                    public void run() {

                        // Set the current user as nothing
                        Global.sharedInstance().setCurrentUser(null);

                        // Delete all the downloaded offline products
                        Global.sharedInstance().deleteAllDownloadsOfAllOwnedProducts(activity);

                        // An activity that has gone within the delay shows no page or message.
                        if (activity.isFinishing() || activity.isDestroyed()) return;

                        // Route the user back to the login page
                        activity.presentLoginPage();

                        // Set the fragment as logged out
                        activity.mainFragment.update(true);

                        // Show user success
                        DialogueHelper.showSuccess(activity, "Sie haben sich abgemeldet. Alle Offline Dateien wurden gelöscht.", null);

                        // Hide loading indicator
                        hud.dismiss();

                    }
                }, 1000);



            }
        });
        andernButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentEditClientInfoPage();
            }
        });
        andernButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentEditClientInfoPage();
            }
        });
        andernButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentEditPasswordPage();
            }
        });

        // Set the user
        setUser();
    }

    private void presentEditClientInfoPage() {
        Intent intent = new Intent((Main)getActivity(), EditClientInfo.class);
        // The "TYPE" extra picks the edit mode.
        intent.putExtra("TYPE", EditClientInfo.Type.info);
        ((Main)getActivity()).startActivity(intent);
    }

    private void presentEditPasswordPage() {
        Intent intent = new Intent((Main)getActivity(), EditClientInfo.class);
        intent.putExtra("TYPE", EditClientInfo.Type.password);
        ((Main)getActivity()).startActivity(intent);
    }

    // This sets the user
    private void setUser() {

        // This sets up the HTML text
        if (Global.sharedInstance().getMyAccount() != null) {

            // When agb is null the HTML view keeps whatever text it already had.
            String htmlText = Global.sharedInstance().getMyAccount().agb;

            if (htmlText != null) {

                Spanned result;
                // The two-argument fromHtml with FROM_HTML_MODE_COMPACT exists only from API 24
                // (N). Older devices use the single-argument form.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    result = Html.fromHtml(htmlText, Html.FROM_HTML_MODE_COMPACT);
                } else {
                    result = Html.fromHtml(htmlText);
                }

                htmlTextView.setText(result);
                // Needed so that links inside the HTML text respond to taps.
                htmlTextView.setMovementMethod(LinkMovementMethod.getInstance());

            }

        }

        // This sets up the user text views
        user = Global.sharedInstance().getCurrentUser();
        // Without a user, the labels keep their previous text.
        if (user != null) {
            nameTextView.setText(user.firstName + " " + user.lastName);
            // street is dereferenced, so it must be non-null. Only street maps the literal text
            // "null" to "--". Example: street "null", postalCode "8000", city "Bern" gives
            // "--\n8000 Bern\n…". The other fields are printed as they are.
            String addressString = (user.street.equalsIgnoreCase("null") ? "--" : user.street) + "\n"
                    + user.postalCode + " " + user.city + "\n"
                    + user.country + "\n"
                    + user.phone;
            addressTextView.setText(addressString);
            emailTextView.setText(user.email);
            firmaTextView.setText(user.company);
        }
    }
}
