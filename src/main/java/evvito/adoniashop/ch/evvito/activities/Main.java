/*
 * Runs the app's single screen: one content frame that shows fragments, a navigation drawer, a
 * toolbar, and a bottom music player with a matching notification. Products that are not owned
 * play their samples and owned products play full tracks. next, previous and
 * playFirstTrackOfProduct first change the product and track number held in Global.
 * playCurrentTrack then fetches the list and makes the item current through setCurrentSample or
 * setCurrentTrack, which set labels, cover, notification and button states. download then finds a
 * local file or starts a DownloadTask, and playMediaPlayer starts a MediaPlayerAsyncTask whose
 * callbacks drive the labels, the position knob and the notification; once playback starts, the
 * following item is prefetched. Headset presses, swipe gestures, store purchases and page
 * navigation are handled here too, and fragmentExecute tells the fragments after player changes.
 */
package evvito.adoniashop.ch.evvito.activities;

import evvito.adoniashop.ch.evvito.AdoniaMediaBroadcastReceiver;
import evvito.adoniashop.ch.evvito.AppService;
import evvito.adoniashop.ch.evvito.ClickListener;
import evvito.adoniashop.ch.evvito.Constant;
import evvito.adoniashop.ch.evvito.DownloadTask;
import evvito.adoniashop.ch.evvito.Global;
import evvito.adoniashop.ch.evvito.MediaPlayerAsyncTask;
import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.adapters.NavigationMenuAdapter;
import evvito.adoniashop.ch.evvito.api.APIRequest;
import evvito.adoniashop.ch.evvito.api.models.AudioSample;
import evvito.adoniashop.ch.evvito.api.models.AudioTrack;
import evvito.adoniashop.ch.evvito.api.models.Product;
import evvito.adoniashop.ch.evvito.api.models.User;
import evvito.adoniashop.ch.evvito.fragments.AdoniaFragment;
import evvito.adoniashop.ch.evvito.fragments.LoginFragment;
import evvito.adoniashop.ch.evvito.fragments.MainFragment;
import evvito.adoniashop.ch.evvito.fragments.ProductFragment;
import evvito.adoniashop.ch.evvito.fragments.ProductSearchFragment;
import evvito.adoniashop.ch.evvito.fragments.UserFragment;
import evvito.adoniashop.ch.evvito.fragments.WishlistFragment;
import evvito.adoniashop.ch.evvito.utils.AdoniaGestureListener;
import evvito.adoniashop.ch.evvito.utils.ConnectivityReceiver;
import evvito.adoniashop.ch.evvito.utils.DetectSwipeGestureListener;
import evvito.adoniashop.ch.evvito.utils.DialogueHelper;
import evvito.adoniashop.ch.evvito.utils.DrawableHelper;
import evvito.adoniashop.ch.evvito.utils.LayoutParamsHelper;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class Main extends AppCompatActivity implements BillingProcessor.IBillingHandler{

    /**
     * Receives every touch of the window from dispatchTouchEvent, so a swipe up from the bottom
     * edge can open the player wherever it starts.
     */
    private GestureDetectorCompat gestureDetectorCompatUp;

    /**
     * Fragment last pushed by presentFragment. It is cleared whenever a page is popped, and then
     * fragmentExecute notifies only mainFragment.
     */
    private AdoniaFragment currentFragment;
    /**
     * Last DownloadTask started, whether for the playing item or for a prefetch of the next one.
     * stopDownload cancels it and stopMediaPlayer drops the reference.
     */
    public DownloadTask currentDownloadTask;
    /**
     * Non-null while a player task exists. playPauseControl reads null as nothing loaded yet and
     * starts a download instead of toggling.
     */
    public MediaPlayerAsyncTask currentMediaPlayerTask;
    /**
     * currentSample and currentTrack exclude each other: setCurrentSample nulls the track and
     * setCurrentTrack nulls the sample. Which one is used is chosen by whether currentProduct is
     * owned.
     */
    public AudioSample currentSample;
    public AudioTrack currentTrack;
    /**
     * Product resolved from the local Sugar table for the current sample or track. It is null when
     * no stored product matches.
     */
    public Product currentProduct;
    /**
     * Item last handed to continueDownloading. download() compares the current item's code with it
     * to skip a repeated request. Error paths, stopMediaPlayer and the end of playback reset both
     * markers.
     */
    private AudioSample lastDownloadedSample;
    private AudioTrack lastDownloadedTrack;
    /**
     * Time of the latest headset key press. It is reset to null once the counted gesture has been
     * carried out.
     */
    private Date keyupDate;
    /**
     * Number of headset presses in the current gesture. After the 300 ms pause, 1 toggles play, 2
     * skips forward and 3 goes back; any other count only resets it.
     */
    private int keysCount = 0;
    /**
     * Pending gesture timer. Each new press cancels it and starts another, so the gesture fires
     * 300 ms after the last press.
     */
    private Timer currentTimer;
    /**
     * Kept equal to whether the loader is showing: set true wherever the loader is shown and false
     * wherever it is hidden.
     */
    public Boolean isLoading;
    /**
     * Chooses what the toolbar's home button does in onOptionsItemSelected. HOME opens the drawer
     * and BACK acts like the back key.
     */
    private String mode = Mode.HOME;

    /**
     * The manager and the receiver component are kept so that onDestroy can unregister the same
     * component that onCreate registered.
     */
    private AudioManager audioManager;
    private ComponentName receiverComponent;
    

    public MainFragment mainFragment;
    public View actionBar;
    public Toolbar toolbar;
    private ImageView logoImageView;

    private ImageButton searchButton;
    private ImageButton menuButton;
    private TextView trackTitleTextView;
    private TextView trackAuthorTextView;
    private TextView runningTimeTextView;
    private TextView remainingTimeTextView;
    /**
     * The line is the progress track and the circular view is the knob; the knob's start margin
     * marks the playback position.
     */
    public View lineIndicatorView;
    public View circularIndicatorView;
    public View contentFrame;

    /**
     * Visible exactly when the player is hidden; hidePlayer, showPlayer and its own click handler
     * switch the two views together.
     */
    public ImageButton playerShowButton;
    private ImageButton playControlButton;
    private ImageButton nextButton;
    private ImageButton prevButton;
    private TextView downloadTextView;
    public AVLoadingIndicatorView loader;
    private ImageView albumImageView;
    private ImageView nextProductCoverImageView;
    /**
     * Shown only when the current product has a next product in its series. Tapping it opens that
     * product's page.
     */
    public View nextProductCoverContainer;

    public View musicPlayer;


    /**
     * Intended play state. playPauseControl flips it before it acts, and the icons are chosen from
     * it.
     */
    public Boolean isPlaying = false;
    /**
     * True when the player was opened only to show where Global's product stands and no player
     * task exists. The next play press then calls playCurrentTrack instead of toggling a player.
     */
    private Boolean displayOnly = false;

    public String playebackMode = PlaybackMode.FULLTRACKS;


    //Notification
    private RemoteViews remoteViews;
    /**
     * builder and notificationManager are created in addNotification together with remoteViews.
     * Every later change to remoteViews becomes visible only when builder.build() is posted again
     * under Constant.NotificationId, which replaces the earlier notification.
     */
    private NotificationCompat.Builder builder;
    private NotificationManagerCompat notificationManager;

    //Menu
    public DrawerLayout mDrawerLayout;
    /**
     * Drawer list; its adapter turns item positions into page changes in setupNavRecyclerView.
     */
    public RecyclerView navRecyclerView;
    private RecyclerView.LayoutManager navRecyclerViewLayoutManager;
    private NavigationMenuAdapter menuAdapter;

    //Gestures
    private GestureDetectorCompat gestureDetectorCompatDown;

    //Store purchase callback
    private PurchaseCallBack purchaseCallBack;

    //Store purchase
    public BillingProcessor bp;

    public String currentSearchedText = "";


    /**
     * Sets up the whole screen in order: billing, drawer, the Global link to this activity, device
     * registration, view binding, the first hidden player state, listeners, the home fragment, the
     * notification channel, the media button receiver and the background service. The home
     * fragment is added with addToBackStack, so a back stack of one entry means the home screen,
     * which onBackPressed and the drawer rely on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        //Billing processor
        bp = new BillingProcessor(this, Global.sharedInstance().googleLicenseKey, this);
        // Binds the billing processor; purchaseProduct depends on it and onDestroy releases it.
        bp.initialize();

        setupDrawer();



        // Global keeps this activity, so code that only reaches Global can call the player methods
        // here.
        Global.sharedInstance().mainActivityInstance = this;


        // Once Firebase returns the instance ID, its token is sent with APIRequest.AddDevice. Both
        // callbacks are empty, so success and failure look the same here.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                APIRequest.AddDevice(instanceIdResult.getToken(), new APIRequest.ClientAPIRequestCallBack() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(String error) {

                    }
                });
            }
        });

        actionBar = (View) findViewById(R.id.main_action_bar);
        logoImageView = (ImageView) findViewById(R.id.main_logo);

        searchButton = (ImageButton) findViewById(R.id.main_search_button);
        menuButton = (ImageButton) findViewById(R.id.main_menu_button);

        musicPlayer = (View) findViewById(R.id.main_player);
        downloadTextView = (TextView) findViewById(R.id.main_download_textview);
        loader = (AVLoadingIndicatorView) findViewById(R.id.player_loader);
        playControlButton = (ImageButton) findViewById(R.id.player_play_button);
        searchButton = (ImageButton) findViewById(R.id.main_search_button);
        albumImageView = (ImageView) findViewById(R.id.player_album_imageview);
        trackTitleTextView = (TextView) findViewById(R.id.player_title_textview);
        trackAuthorTextView = (TextView) findViewById(R.id.player_author_textview);
        runningTimeTextView = (TextView) findViewById(R.id.player_runnting_time);
        remainingTimeTextView = (TextView) findViewById(R.id.player_remaining_time);
        lineIndicatorView = (View) findViewById(R.id.player_line_inidicator);
        circularIndicatorView = (View) findViewById(R.id.player_circular_indicator);
        contentFrame = (View) findViewById(R.id.main_content_frame);
        prevButton = (ImageButton) findViewById(R.id.player_prev_button);
        nextButton = (ImageButton) findViewById(R.id.player_next_button);
        nextProductCoverContainer = (View) findViewById(R.id.main_next_product_cover_container);
        nextProductCoverImageView = (ImageView) findViewById(R.id.main_next_product_cover_imageView);

        playerShowButton = findViewById(R.id.player_player_show_button);


        // Starting state: no loader, no download progress, player and show button hidden,
        // next-product cover hidden. They appear once an item is set or the player is opened.
        loader.hide();
        isLoading = false;
        downloadTextView.setVisibility(View.GONE);
        musicPlayer.setVisibility(View.GONE);

        nextProductCoverImageView.setVisibility(View.GONE);
        nextProductCoverContainer.setVisibility(View.GONE);

        logoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The logo sends the home fragment back to its startup view without touching the
                // back stack.
                mainFragment.switchToStartupView();
            }
        });


        playerShowButton.setVisibility(View.GONE);
        // Reopens the player exactly as it was left, with no reload, and tells the fragments that
        // the player area changed.
        playerShowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                musicPlayer.setVisibility(View.VISIBLE);
                playerShowButton.setVisibility(View.GONE);
                fragmentExecute();
            }
        });

        // Puts the toolbar in home mode and places the knob at the start of the line, 10 dip from
        // the edge.
        setupToolBars();
        setCircularIndicatorStartMargin(LayoutParamsHelper.getDIPValue(10));


        // Of the three swipes only the one from the bottom acts. With a current product in Global
        // it opens the player in display-only mode, otherwise it hides the player. This checks
        // Global's product, not currentProduct.
        DetectSwipeGestureListener swipeUpListener = new DetectSwipeGestureListener(new WeakReference<>(Main.this), new AdoniaGestureListener() {
            @Override
            public void onSwipeUp() {

            }

            @Override
            public void onSwipeDown() {

            }

            @Override
            public void onSwipeUpFromBottom() {
                if(Global.sharedInstance().getCurrentProduct() != null) {
                    Main.this.showPlayer(true);
                }else{
                    Main.this.hidePlayer();
                }

                fragmentExecute();
            }
        });

        // Attached through dispatchTouchEvent rather than to a view, so it sees touches that child
        // views consume.
        gestureDetectorCompatUp = new GestureDetectorCompat(Main.this,swipeUpListener);



        // Opens the page of the product now playing; presentProductPage does nothing for a null
        // product.
        albumImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Main.this.presentProductPage(Main.this.getCurrentProduct());
            }
        });


        // The container is visible only when a next product exists, so the lookup here matches the
        // cover that is shown.
        nextProductCoverContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Main.this.presentProductPage(Main.this.getCurrentProduct().getNextProductInSeries());
            }
        });


        // Only a swipe down acts: it hides the player, which shows the show button again.
        DetectSwipeGestureListener swipeDownListener = new DetectSwipeGestureListener(new WeakReference<>(Main.this), new AdoniaGestureListener() {
            @Override
            public void onSwipeUp() {

            }

            @Override
            public void onSwipeDown() {
                Main.this.hidePlayer();
                fragmentExecute();

            }

            @Override
            public void onSwipeUpFromBottom() {

            }
        });


        gestureDetectorCompatDown = new GestureDetectorCompat(Main.this,swipeDownListener);

        
        // Every event first goes to the swipe-down detector. The cases fall through on purpose:
        // ACTION_UP updates the knob and labels, then seeks with processEndTouchEvent. ACTION_DOWN
        // and ACTION_MOVE only update the display. The repeated processTouchEvent calls give the
        // same result each time. Returning true keeps the whole gesture on the player.
        musicPlayer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                gestureDetectorCompatDown.onTouchEvent(event);

                switch (event.getAction()){
                    case MotionEvent.ACTION_UP:
                        processTouchEvent(event);
                        processEndTouchEvent(event);
                        // falls through
                    case MotionEvent.ACTION_DOWN:
                        processTouchEvent(event);
                        // falls through
                    case MotionEvent.ACTION_MOVE:
                        processTouchEvent(event);break;
                }

                return true;
            }
        });

        playControlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                playPauseControl();
            }
        });

        // Play, previous and next stay disabled until an item is set and its list has come back.
        playControlButton.setEnabled(false);

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                previous();
            }
        });

        prevButton.setEnabled(false);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                next();
            }
        });

        nextButton.setEnabled(false);

        // The player is hidden first so the search page gets the full screen.
        searchButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                
                hidePlayer();
                presentProductSearch();
            }
        });


        // This first entry is the home entry. presentFragment pops back down to it before pushing,
        // so the stack never holds more than home plus one page.
        mainFragment = new MainFragment();
        
        getSupportFragmentManager()
        .beginTransaction().replace(R.id.main_content_frame,mainFragment)
        .addToBackStack(null)
        .commit();

        // On API 26 and later the channel has to exist before addNotification posts to it.
        createNotificationChannel();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        receiverComponent = new ComponentName(this, AdoniaMediaBroadcastReceiver.class);
        // Media button events are sent to the receiver component; onDestroy unregisters it.
        audioManager.registerMediaButtonEventReceiver(receiverComponent);

        // Starts the app's background service alongside the activity.
        startService(new Intent(this, AppService.class));
    }


    /**
     * The swipe-up detector sees every touch first. Its result is ignored, so normal dispatch to
     * the views still happens.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        gestureDetectorCompatUp.onTouchEvent(event);

        return super.dispatchTouchEvent(event);
    }

    /**
     * The billing processor handles the result of its own purchase flow. Only results it doesn't
     * claim reach the default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Releases billing before the activity ends and unregisters the media button receiver
     * registered in onCreate.
     */
    @Override
    protected void onDestroy() {

        if(bp != null){
            bp.release();
        }

        super.onDestroy();

        audioManager.unregisterMediaButtonEventReceiver(receiverComponent);
    }

    /**
     * Back stack counts: above one, the top page is popped and currentFragment is forgotten. A
     * count of exactly two means this pop returns to home, so the action bar and menu toolbar come
     * back. With only the home entry, the device home screen is launched instead of popping, and
     * the activity stays alive. The transition override runs only in that case and when the stack
     * is empty.
     */
    @Override
    public void onBackPressed() {

        Integer fragmentCount = getSupportFragmentManager().getBackStackEntryCount();
        if(fragmentCount > 1){
            getSupportFragmentManager().popBackStack();
            currentFragment = null;

            if(fragmentCount == 2){
                setActionBarVisible();
                setupToolBars();
            }
            return;
        }else if(fragmentCount == 1){

            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(startMain);
        }

        overridePendingTransition(R.anim.fragment_enter,R.anim.fragment_exit);
    }

    /**
     * Request code 1 is the storage request made in playCurrentTrack. When it is granted, the
     * pending download resumes for the item already set as current. When it is denied, nothing
     * happens and the player keeps its loading state.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    download();

                }
                return;
            }

        }
    }

    /**
     * The home button opens the drawer in HOME mode. In BACK mode it behaves like the back key,
     * which also resets the toolbar when it returns to home.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case android.R.id.home:
                if(mode.equalsIgnoreCase(Mode.HOME)){
                    mDrawerLayout.openDrawer(Gravity.START);
                }else{
                    onBackPressed();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns date2 minus date1 in the given unit. TimeUnit.convert truncates toward zero, so 1500
     * ms gives 1 for SECONDS, and the result is negative when date2 is earlier.
     */
    private static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        long diffInMillis = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillis,TimeUnit.MILLISECONDS);
    }

    /**
     * Headset hook releases go to registerMediaKey and are consumed. Other keys keep their default
     * handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:{
                
                registerMediaKey();
                return true;
            }
            default:
                break;
        }

        return super.onKeyUp(keyCode, event);
    }

    ///////////////////// Navigation Controller ///////////////////////////////

    private void setupDrawer(){

        // The drawer must be bound before the menu list, because each menu click ends by closing
        // it.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        setupNavRecyclerView();
    }


    /**
     * Builds the drawer list. Positions: 1 is the startup view, 2 to 4 pick a primary category, 5
     * opens the library or login, 6 the wishlist, 7 the account or login. Any other position, such
     * as 0, only closes the drawer.
     */
    public void setupNavRecyclerView(){
        navRecyclerView = (RecyclerView) findViewById(R.id.nav_recycler_view);

        navRecyclerViewLayoutManager = new LinearLayoutManager(this);
        navRecyclerView.setLayoutManager(navRecyclerViewLayoutManager);

        navRecyclerView.setItemAnimator(new DefaultItemAnimator());

        menuAdapter = new NavigationMenuAdapter(new ClickListener() {
            @Override
            public void onClick(View view, int position) {

                User user = Global.sharedInstance().getCurrentUser();

                switch (position){
                    case 1:{
                        // One back press is enough: presentFragment keeps at most one page above
                        // home, so this always returns to the home entry.
                        if(getSupportFragmentManager().getBackStackEntryCount() > 1){
                            onBackPressed();
                        }
                        Main.this.mainFragment.switchToStartupView();

                        break;
                    }

                    case 2:
                    case 3:
                    case 4:
                    {

                        if(getSupportFragmentManager().getBackStackEntryCount() > 1){
                            onBackPressed();
                        }
                        setupToolBars();
                        Main.this.mainFragment.switchToNormalView();
                        // Category index is position minus 2, so positions 2, 3 and 4 select
                        // indexes 0, 1 and 2.
                        Main.this.mainFragment.primaryCategoriesAdapter.updateWithPosition(null,position - 2);
                        break;
                    }

                    case 5:{
                        // Switches the home button to a back arrow before the page is shown, so
                        // the toolbar leads back out of it.
                        setupBackButton();

                        // Without a signed-in user the library entry opens the login page instead,
                        // with the search button hidden.
                        if(user == null){
                            searchButton.setVisibility(View.GONE);
                            presentLoginPage();
                        }else{
                            presentOwnershipsPage();
                        }

                        break;
                    }
                    case 6:{
                        setupBackButton();
                        presentWishlistPage();
                        break;
                    }
                    case 7:{
                        setupBackButton();
                        searchButton.setVisibility(View.GONE);
                        // The account entry shows the login page when no user is signed in,
                        // otherwise the user's own page.
                        if(user == null){
                            presentLoginPage();
                        }else{
                            presentUserPage(user);
                        }

                        break;
                    }
                }

                // Runs after every position, including unknown ones, so the drawer always closes.
                mDrawerLayout.closeDrawers();

            }
        });

        navRecyclerView.setAdapter(menuAdapter);
    }

    /**
     * The toolbar is bound and set as support action bar only once. Every call restores the home
     * look: logo visible, no title, menu icon as up indicator, HOME mode and search visible.
     * onBackPressed and the drawer call it when returning to home.
     */
    public void setupToolBars(){

        if(toolbar == null){
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
        }

        toolbar.setTitleTextColor(Color.WHITE);
        logoImageView.setVisibility(View.VISIBLE);
        toolbar.setTitle(null);

        ActionBar appBar = getSupportActionBar();
        appBar.setDisplayShowTitleEnabled(false);
        appBar.setDisplayShowHomeEnabled(false);
        appBar.setDisplayHomeAsUpEnabled(true);


        appBar.setHomeAsUpIndicator(R.drawable.menu_icon_white);
        mode = Mode.HOME;

        searchButton.setVisibility(View.VISIBLE);
    }

    /**
     * Only the indicator and the mode change. Logo, title and search are left to the page methods
     * that call this.
     */
    private void setupBackButton(){

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);

        mode = Mode.BACK;
    }
    
    

    ////////////////////// Music Player Controller ///////////////////////////////////


    public void setCurrentSample(AudioSample sample){
        // Makes a sample the current item. Its product is the stored product whose code equals the
        // sample's productId. The current track and its download marker are cleared, so download()
        // checks the sample marker next. The sample must not be null, because its title is read
        // below.
        currentSample = sample;

        Product product = null;
        if(currentSample != null) {
            product = Select.from(Product.class).where(Condition.prop("code").eq(currentSample.productId)).first();
        }

        currentProduct = product;
        currentTrack = null;
        lastDownloadedTrack = null;

        // Samples carry no artist, so the author label is cleared.
        trackTitleTextView.setText(sample.title);
        trackAuthorTextView.setText(null);
        // addNotification posts nothing when no stored product matched, and later progress updates
        // then skip the notification.
        addNotification(sample);

        // Returning false lets Glide still put the image into the view. When it is ready, the same
        // bitmap is pushed into the player notification if one exists. A sample whose product
        // isn't stored has no cover.
        Glide.with(Main.this).load(product == null ? null : product.cover).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                if(remoteViews != null){
                    remoteViews.setImageViewBitmap(R.id.player_album_imageview, DrawableHelper.drawableToBitmap(resource));
                    notificationManager.notify(Constant.NotificationId,builder.build());
                }

                return false;
            }
        }).into(albumImageView);




        // The track number is read before the async fetch. Both buttons stay disabled until the
        // sample list arrives: next needs a later index and previous needs an index above 0. With
        // 3 samples and number 2, next stays disabled and previous is enabled.
        final int currentNumber = Global.sharedInstance().getCurrentProductTrackNumber();
        nextButton.setEnabled(false);
        prevButton.setEnabled(false);

        Product currentProduct = getCurrentProduct();
        // With no product, button states and the next-product cover are left as they are.
        if (currentProduct == null) return;

        AudioSample.fetchSamples(currentProduct.code, new AudioSample.AudioSamplesRequestCallBack() {
            @Override
            public void onComplete(List<AudioSample> samples, String error) {

                Boolean nextButtonEnable = currentNumber < (samples.size() - 1);
                Boolean prevButtonEnable = currentNumber != 0;

                nextButton.setEnabled(nextButtonEnable);
                prevButton.setEnabled(prevButtonEnable);
            }
        });

        // The cover is cleared before loading, so the previous product's next cover is not shown
        // while the new one loads.
        Product nextProduct = getCurrentProduct().getNextProductInSeries();

        nextProductCoverContainer.setVisibility(nextProduct == null ? View.GONE : View.VISIBLE);
        nextProductCoverImageView.setVisibility(nextProduct == null ? View.GONE : View.VISIBLE);
        nextProductCoverImageView.setImageDrawable(null);

        if(nextProduct != null){

            Glide.with(Main.this).load(nextProduct.cover).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            }).into(nextProductCoverImageView);
        }
    }

    /**
     * Makes a full track the current item. Its product is the stored product whose number equals
     * the track's productId, and the sample state is cleared. Unlike setCurrentSample, the buttons
     * also look across the series: next is enabled at the last track when the next product has
     * tracks, and previous at index 0 when the previous product has tracks. For 5 tracks at number
     * 4 with a next product that has tracks, next stays enabled. The method ends by notifying the
     * fragments.
     */
    public void setCurrentTrack(AudioTrack track){
        currentTrack = track;

        Product product = null;
        if(currentTrack != null) {
            product = Select.from(Product.class).where(Condition.prop("number").eq(currentTrack.productId)).first();
        }

        currentProduct = product;
        currentSample = null;
        lastDownloadedSample = null;

        trackTitleTextView.setText(track.title);
        trackAuthorTextView.setText(track.artist);

        addNotification(track);

        // The cover goes to the player, and also to the notification when one was built, as in
        // setCurrentSample.
        Glide.with(Main.this).load(getCurrentProduct().cover).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                if(remoteViews != null){
                    remoteViews.setImageViewBitmap(R.id.player_album_imageview, DrawableHelper.drawableToBitmap(resource));
                    notificationManager.notify(Constant.NotificationId,builder.build());
                }

                return false;
            }
        }).into(albumImageView);




        final int currentNumber = Global.sharedInstance().getCurrentProductTrackNumber();
        nextButton.setEnabled(false);
        prevButton.setEnabled(false);

        // Fetches this product's tracks together with those of its neighbours in the series, so
        // the button states can cover a move into another product.
        AudioTrack.fetchWithNextAndPreviousProductInSeries(getCurrentProduct().number, new AudioTrack.AudioTrackWithNextAndPreviousProductsRequestCallBack() {
            @Override
            public void onComplete(List<AudioTrack> tracks, List<AudioTrack> nextProductTracks, List<AudioTrack> previousProductTracks, String error) {

                Boolean nextButtonEnable = currentNumber < (tracks.size() - 1) || (nextProductTracks != null && nextProductTracks.size() > 0);
                Boolean prevButtonEnable = currentNumber != 0|| (previousProductTracks != null && previousProductTracks.size() > 0);

                nextButton.setEnabled(nextButtonEnable);
                prevButton.setEnabled(prevButtonEnable);
            }
        });

        Product nextProduct = getCurrentProduct().getNextProductInSeries();

        nextProductCoverContainer.setVisibility(nextProduct == null ? View.GONE : View.VISIBLE);
        nextProductCoverImageView.setVisibility(nextProduct == null ? View.GONE : View.VISIBLE);
        nextProductCoverImageView.setImageDrawable(null);

        if(nextProduct != null){

            Glide.with(Main.this).load(nextProduct.cover).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            }).into(nextProductCoverImageView);
        }

        fragmentExecute();
    }

    /**
     * Returns the product resolved for the current sample or track. This can differ from Global's
     * current product; continueDownloading copies it into Global.
     */
    public Product getCurrentProduct(){
         
        return currentProduct;
    }
    
    
    /**
     * Builds and posts the player notification for the current item. Ownership decides the cast,
     * so callers pass an AudioSample for a product that is not owned and an AudioTrack otherwise.
     * A sample shows the time range in the author line. A track shows the artist there and the
     * time range in its own progress line. The play button starts with the pause icon and the
     * loader hidden.
     */
    private void addNotification(SugarRecord record){

        Product product = getCurrentProduct();

        if(product == null) return;

        String title = "";
        String author = "";

        remoteViews = new RemoteViews(getPackageName(), R.layout.notification_player_layout);

        if(!product.hasOwnership()){
            AudioSample sample = (AudioSample)record;
            title = sample.title;
            author = appTimeString(0) + " - " + appTimeString(((AudioSample) record).getDuration());
        }else {

            AudioTrack track = (AudioTrack)record;
            title = track.title;
            author = track.artist;
            remoteViews.setTextViewText(R.id.player_progress_textview, appTimeString(0) + " - " + appTimeString(((AudioTrack) record).getDuration()));

        }


        remoteViews.setTextViewText(R.id.player_title_textview, title);
        remoteViews.setTextViewText(R.id.player_author_textview, author);
        remoteViews.setViewVisibility(R.id.player_loader, View.INVISIBLE);
        remoteViews.setImageViewResource(R.id.player_play_button, R.drawable.player_pause_icon);
        remoteViews.setImageViewResource(R.id.player_next_button, R.drawable.player_next_icon);
        remoteViews.setImageViewResource(R.id.player_prev_button, R.drawable.player_prev_icon);
        remoteViews.setImageViewResource(R.id.player_close_button, R.drawable.search_close_icon);


        // Each button sends a broadcast with its own action string. The action keeps the five
        // PendingIntents apart even when the millisecond-based request codes are equal.
        Intent playPauseIntent = new Intent(this, AdoniaMediaBroadcastReceiver.class);
        playPauseIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
        playPauseIntent.setAction(Constant.PlayPauseKey);
        PendingIntent playPausePendingIntent = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), playPauseIntent, 0);


        Intent nextIntent = new Intent(this, AdoniaMediaBroadcastReceiver.class);
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        nextIntent.setAction(Constant.NextKey);
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), nextIntent, 0);


        Intent previousIntent = new Intent(this, AdoniaMediaBroadcastReceiver.class);
        previousIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        previousIntent.setAction(Constant.PreviousKey);
        PendingIntent previousPendingIntent = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), previousIntent, 0);

        Intent closeIntent = new Intent(this, AdoniaMediaBroadcastReceiver.class);
        closeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
        closeIntent.setAction(Constant.CloseKey);
        PendingIntent closePendingIntent = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), closeIntent, 0);

        Intent openIntent = new Intent(this, AdoniaMediaBroadcastReceiver.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openIntent.setAction(Constant.OpenKey);
        PendingIntent openPendingIntent = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), openIntent, 0);


        remoteViews.setOnClickPendingIntent(R.id.player_play_button, playPausePendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.player_next_button, nextPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.player_prev_button, previousPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.player_close_button, closePendingIntent);
        // A tap anywhere on the notification's player area sends the open action.
        remoteViews.setOnClickPendingIntent(R.id.main_player, openPendingIntent);

        builder = new NotificationCompat.Builder(this, Constant.NotificationChannel)
                .setSmallIcon(R.mipmap.ic_launcher).setCustomContentView(remoteViews).setCustomBigContentView(remoteViews).setAutoCancel(true);

        // Posting under the fixed Constant.NotificationId replaces the notification of the
        // previous item instead of adding another.
        notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(Constant.NotificationId,builder.build());
    }
    
    /**
     * Channels exist only from API 26. IMPORTANCE_LOW shows the notification without sound, and
     * name and description use the same string resource.
     */
    private void createNotificationChannel(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.notication_channel);
            String description = getString(R.string.notication_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(Constant.NotificationChannel, name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Counts headset presses and restarts a 300 ms timer on each one. Two presses 200 ms apart
     * cancel the first timer, so one timer fires 300 ms after the second press with a count of 2,
     * and next() runs.
     */
    public void registerMediaKey(){
        keyupDate = new Date();
        keysCount++;

        if(currentTimer != null){
            currentTimer.cancel();
        }

        currentTimer = new Timer();
        currentTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                executeMediaControl();
            }
        }, 300);
    }

    /**
     * Runs on the Timer's own thread, so the UI work is posted to the main looper. The count is
     * read and reset there, after a product was found.
     */
    private void executeMediaControl(){

        // Presses without a current product are dropped, so they don't add to the next gesture.
        if(getCurrentProduct() == null) {
            keysCount = 0;
            return;
        }

        new Handler(getMainLooper()).post( new Runnable() {
            @Override
            public void run() {
                // Four or more presses match no branch and are only reset.
                if (keysCount == 1) {
                    playPauseControl();
                } else if (keysCount == 2) {
                    next();
                } else if (keysCount == 3) {
                    previous();
                }

                keysCount = 0;
                keyupDate = null;
            }
        });
    }

    /**
     * Three cases. In display-only mode the first press shows the loader and plays Global's
     * product at its stored track number. With no player task it opens the loading player and
     * downloads the current item, which plays when ready. Otherwise it switches the button and
     * notification icons and pauses or resumes Global's media player. isPlaying is flipped first
     * in every case.
     */
    public void playPauseControl(){

        isPlaying = !isPlaying;

        if(displayOnly){
            loader.animate();
            loader.smoothToShow();
            isLoading = true;

            playCurrentTrack(Global.sharedInstance().getCurrentProduct());
        }else{

            if(currentMediaPlayerTask == null) {
                showPlayer();
                download();
                return;
            }

            // The activity button shows the action a press will take (play when paused), and the
            // notification button is set the same way.
            playControlButton.setImageResource(!isPlaying ? R.drawable.player_play_icon : R.drawable.player_pause_icon);
            remoteViews.setImageViewResource(R.id.player_play_button, isPlaying ? R.drawable.player_pause_icon : R.drawable.player_play_icon);

            notificationManager.notify(Constant.NotificationId,builder.build());

            MediaPlayer player = Global.sharedInstance().mediaPlayer;
            if(player == null) return;

            if(!isPlaying){
                player.pause();
            }else{
                player.start();
            }
        }

        fragmentExecute();
    }

    public void next(){
        next(false);
    }

    /**
     * With useButtonsStates true, nothing happens while the next button is disabled; the
     * no-argument form skips this check. A product waiting in Global's queue comes first and
     * starts at its first track. Otherwise the track number goes up before the fetch, so the bound
     * check in the callback sees the target index. If that index is past the end, samples undo the
     * step, and tracks move to track 0 of the next product in the series or undo the step when
     * there is none. For 5 tracks at number 4, number 5 is past the end, so the next product
     * starts at 0.
     */
    public void next(boolean useButtonsStates){

        if(useButtonsStates) {
            if (nextButton.isEnabled() == false) return;
        }

        Product productOnQueue = Global.sharedInstance().getProductOnQueue();
        if(productOnQueue != null){
            playFirstTrackOfProduct(productOnQueue);
        }else{
            int trackNumber = Global.sharedInstance().getCurrentProductTrackNumber();
            Global.sharedInstance().setCurrentProductTrackNumber(trackNumber + 1);

            // Any running download and player are stopped and the loader is shown before the new
            // item is fetched.
            stopDownload();
            showPlayer();
            stopMediaPlayer();


            final Product product = getCurrentProduct();
            if(product != null) {

                if(!product.hasOwnership()) {
                    AudioSample.fetchSamples(product.code, new AudioSample.AudioSamplesRequestCallBack() {
                        @Override
                        public void onComplete(List<AudioSample> samples, String error) {
                            int currentTrackNumber = Global.sharedInstance().getCurrentProductTrackNumber();
                            if (currentTrackNumber <= samples.size() - 1) {

                                playCurrentTrack(Global.sharedInstance().getCurrentProduct());
                            } else {

                                // No later sample: the play button is left usable, the loader is
                                // hidden and the number returns to the last valid index.
                                playControlButton.setEnabled(true);
                                playControlButton.setImageResource(R.drawable.player_play_icon);
                                loader.smoothToHide();

                                Global.sharedInstance().setCurrentProductTrackNumber(currentTrackNumber - 1);
                                isLoading = false;
                            }
                        }
                    });
                }else{
                    AudioTrack.fetchWithNextAndPreviousProductInSeries(product.number, new AudioTrack.AudioTrackWithNextAndPreviousProductsRequestCallBack() {
                        @Override
                        public void onComplete(List<AudioTrack> tracks, List<AudioTrack> nextProductTracks, List<AudioTrack> previousProductTracks, String error) {

                            int currentTrackNumber = Global.sharedInstance().getCurrentProductTrackNumber();
                            if(currentTrackNumber > tracks.size() - 1){
                                Product nextProduct = product.getNextProductInSeries();

                                if(nextProduct == null){

                                    playControlButton.setEnabled(true);
                                    playControlButton.setImageResource(R.drawable.player_play_icon);
                                    loader.smoothToHide();

                                    Global.sharedInstance().setCurrentProductTrackNumber(currentTrackNumber - 1);
                                    isLoading = false;

                                    return;
                                }else{

                                    // Moving into the next product changes only Global's product;
                                    // playCurrentTrack then sets the current item from it.
                                    Global.sharedInstance().setCurrentProduct(nextProduct);
                                    Global.sharedInstance().setCurrentProductTrackNumber(0);
                                }
                            }

                            playCurrentTrack(Global.sharedInstance().getCurrentProduct());
                        }
                    });
                }
            }
        }


        fragmentExecute();
    }

    public void previous(){
        previous(false);
    }

    /**
     * Mirror of next(). The number goes down first, and a negative number means moving before the
     * first item. Samples undo the step. Tracks move to the previous product in the series and
     * start at its last item, or undo the step when there is none. When the previous product has 8
     * tracks, playback resumes at number 7.
     */
    public void previous(boolean useButtonsStates){

        if(useButtonsStates) {
            if (prevButton.isEnabled() == false) return;
        }

        int trackNumber = Global.sharedInstance().getCurrentProductTrackNumber();
        Global.sharedInstance().setCurrentProductTrackNumber(trackNumber - 1);

        stopDownload();
        showPlayer();
        stopMediaPlayer();

        final Product product = getCurrentProduct();
        if(product != null) {

            if(!product.hasOwnership()){
                // The sample list here comes from Global's current product, while the ownership
                // check above uses currentProduct.
                AudioSample.fetchSamples(Global.sharedInstance().getCurrentProduct().code, new AudioSample.AudioSamplesRequestCallBack() {
                    @Override
                    public void onComplete(List<AudioSample> samples, String error) {

                        int currentTrackNumber = Global.sharedInstance().getCurrentProductTrackNumber();
                        if (currentTrackNumber >= 0) {

                            playCurrentTrack(Global.sharedInstance().getCurrentProduct());
                        } else {
                            playControlButton.setEnabled(true);
                            playControlButton.setImageResource(R.drawable.player_play_icon);
                            loader.smoothToHide();

                            Global.sharedInstance().setCurrentProductTrackNumber(currentTrackNumber + 1);
                            isLoading = false;
                        }
                    }
                });
            }else{
                AudioTrack.fetchWithNextAndPreviousProductInSeries(product.number, new AudioTrack.AudioTrackWithNextAndPreviousProductsRequestCallBack() {
                    @Override
                    public void onComplete(List<AudioTrack> tracks, List<AudioTrack> nextProductTracks, List<AudioTrack> previousProductTracks, String error) {

                        int currentTrackNumber = Global.sharedInstance().getCurrentProductTrackNumber();
                        if(currentTrackNumber < 0){
                            Product previousProduct = product.getPreviousProductInSeries();

                            // An owned previous product whose tracks didn't arrive counts as none.
                            if(previousProduct == null || (previousProduct.hasOwnership() && (previousProductTracks == null || previousProductTracks.isEmpty()))){

                                playControlButton.setEnabled(true);
                                playControlButton.setImageResource(R.drawable.player_play_icon);
                                loader.smoothToHide();

                                Global.sharedInstance().setCurrentProductTrackNumber(currentTrackNumber + 1);
                                isLoading = false;

                                return;
                            }else{

                                Global.sharedInstance().setCurrentProduct(previousProduct);
                                // A previous product that isn't owned plays its samples, so its
                                // last sample plays, as next() plays the first one.
                                if(!previousProduct.hasOwnership()){
                                    AudioSample.fetchSamples(previousProduct.code, new AudioSample.AudioSamplesRequestCallBack() {
                                        @Override
                                        public void onComplete(List<AudioSample> samples, String error) {
                                            // On a fetch error the previous product starts at
                                            // index 0 instead of its last sample.
                                            Global.sharedInstance().setCurrentProductTrackNumber(error == null ? samples.size() - 1 : 0);
                                            playCurrentTrack(Global.sharedInstance().getCurrentProduct());
                                        }
                                    });
                                    return;
                                }
                                // Reached only for an owned previous product whose track list the
                                // check above found non-empty, so the index is at least 0.
                                Global.sharedInstance().setCurrentProductTrackNumber(previousProductTracks.size() - 1);
                            }
                        }

                        playCurrentTrack(Global.sharedInstance().getCurrentProduct());
                    }
                });
            }
        }

        fragmentExecute();
    }

    /**
     * Hides the player, shows the button that brings it back and sets the content frame's margins
     * to zero by changing its layout params in place.
     */
    public void hidePlayer(){

        musicPlayer.setVisibility(View.GONE);
        playerShowButton.setVisibility(View.VISIBLE);

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) contentFrame.getLayoutParams();
        layoutParams.setMargins(0,0,0,0);
    }

    public void showPlayer(){
        showPlayer(false);
    }

    /**
     * Display-only is kept only when no player task exists, so a running player never enters that
     * mode. The branch below reads the parameter, not the field. A normal show starts the loader
     * with zeroed times. A display-only show rebuilds the last state from Global: it fetches the
     * list, shows the stored position, and for tracks also moves the knob and sets the track as
     * current. For the knob, at 30 s of a 120 s track the scale is 0.25, so the margin is a
     * quarter of the line width minus getDIPValue(22), added to getDIPValue(10).
     */
    public void showPlayer(Boolean displayOnly){
        this.displayOnly = displayOnly && currentMediaPlayerTask == null;
        if(!displayOnly) {

            loader.animate();
            loader.smoothToShow();
            isLoading = true;

            remainingTimeTextView.setText("- 0:00");
            runningTimeTextView.setText("0:00");
        }else{

            // Position and product are captured before the async fetch, so the display uses the
            // values from the moment the player was opened.
            final int currentTimeInSeconds = Global.sharedInstance().getCurrentTrackTimeInSeconds();
            final Product currentProduct = Global.sharedInstance().getCurrentProduct();
            if(currentProduct != null) {

                if(!currentProduct.hasOwnership()){
                    AudioSample.fetchSamples(currentProduct.code, new AudioSample.AudioSamplesRequestCallBack() {
                        @Override
                        public void onComplete(List<AudioSample> samples, String error) {
                            AudioSample sample = samples.get(Global.sharedInstance().getCurrentProductTrackNumber());
                            if(sample != null){
                                remainingTimeTextView.setText("- " + appTimeString(sample.getDuration() - currentTimeInSeconds));

                            }

                            runningTimeTextView.setText(appTimeString(currentTimeInSeconds));
                        }
                    });
                }else{
                    AudioTrack.fetchTracks(currentProduct.number, new AudioTrack.AudioTrackRequestCallBack() {
                        @Override
                        public void onComplete(List<AudioTrack> tracks, String error) {

                            AudioTrack track = tracks.get(Global.sharedInstance().getCurrentProductTrackNumber());
                            if(track != null){
                                remainingTimeTextView.setText("- " + appTimeString(track.getDuration() - currentTimeInSeconds));
                                runningTimeTextView.setText(appTimeString(currentTimeInSeconds));

                                float scale = ((float)currentTimeInSeconds / track.getDuration());
                                float trackWidth = LayoutParamsHelper.getDIPValue(lineIndicatorDefaultWidth() + 10);
                                int margin = (int) ((trackWidth - LayoutParamsHelper.getDIPValue(22)) * scale);
                                setCircularIndicatorStartMargin(LayoutParamsHelper.getDIPValue(10) + margin);

                                Main.this.setCurrentTrack(track);
                            }
                        }
                    });
                }
            }

            // In display-only mode play is usable at once, because playPauseControl then starts
            // playback itself.
            playControlButton.setEnabled(true);
        }

        musicPlayer.setVisibility(View.VISIBLE);
        playerShowButton.setVisibility(View.GONE);
    }

    /**
     * Deletes the current item's MP3 from the cache directory only; copies in the files directory
     * stay. Ownership picks the sample or the track, so the matching field has to be set.
     */
    public void deleteCurrentTrackFile(){

        Product product = getCurrentProduct();
        if(product == null) return;

        String fileName = "";
        if(!product.hasOwnership()){
            fileName = currentSample.getMP3FileName();
        }else{
            fileName = currentTrack.getMP3FileName();
        }

        File file = new File(getCacheDir(), fileName);
        file.delete();
    }


    /**
     * Starts playback of a local file URL: the loader goes, the pause icon shows, the state
     * becomes playing and display-only ends. The notification loader stays visible until the first
     * progress update. The new MediaPlayerAsyncTask becomes the current task; its callbacks update
     * the screen and, at the end, move on with next().
     */
    public void playMediaPlayer(String filePath){

        loader.smoothToHide();
        isLoading = false;

        downloadTextView.setText("");
        downloadTextView.setVisibility(View.GONE);

        playControlButton.setImageResource(R.drawable.player_pause_icon);
        isPlaying = true;
        playControlButton.setEnabled(true);

        displayOnly = false;
        remoteViews.setViewVisibility(R.id.player_loader, View.VISIBLE);
        notificationManager.notify(Constant.NotificationId,builder.build());

        //Start media player
        MediaPlayerAsyncTask task = new MediaPlayerAsyncTask();
        task.context = this;

        task.callBack = new MediaPlayerAsyncTask.MediaPlayerTaskCallback() {

            @Override
            public void onBufferUpdate(int percent) {
                // Buffering progress means the player has data, so the loader and percentage label
                // are hidden.
                loader.smoothToHide();
                isLoading = false;

                downloadTextView.setText("");
                downloadTextView.setVisibility(View.GONE);

            }

            // On an error both download markers are cleared, so the following download() is not
            // skipped. A "playback_error" also deletes the cached file, so the retry loads the
            // file again instead of replaying the same bytes.
            @Override
            public void onError(final String what, String extra){

                new Handler(getMainLooper()).post( new Runnable() {
                    public void run() {
                        lastDownloadedTrack = null;
                        lastDownloadedSample = null;

                        if(what.equalsIgnoreCase("playback_error")){
                            deleteCurrentTrackFile();
                        }

                        loader.smoothToShow();
                        isLoading = true;

                        download();
                    }
                });
            }

            @Override
            public void onUpdateProgress(final int current, final int duration){

                new Handler(getMainLooper()).post( new Runnable() {
                    public void run() {

                        remoteViews.setViewVisibility(R.id.player_loader, View.INVISIBLE);

                        // The stored position is what a later display-only showPlayer and the
                        // headset gestures build on.
                        Global.sharedInstance().setCurrentTrackTimeInSeconds(current);

                        runningTimeTextView.setText("" + appTimeString(current));
                        remainingTimeTextView.setText("- " + appTimeString(duration - current));
                        if(getCurrentProduct() == null) return;

                        // The notification shows progress where addNotification put it: the author
                        // line for samples, the progress line for tracks.
                        if(!getCurrentProduct().hasOwnership()){
                            remoteViews.setTextViewText(R.id.player_author_textview, appTimeString(current) + " - " + appTimeString(duration));
                        }else{
                            remoteViews.setTextViewText(R.id.player_progress_textview, appTimeString(current) + " - " + appTimeString(duration));
                        }

                        notificationManager.notify(Constant.NotificationId,builder.build());

                        // Knob position: at 60 s of 240 s the scale is 0.25 of the usable line
                        // width.
                        float scale = ((float)current / duration);
                        float trackWidth = LayoutParamsHelper.getDIPValue(lineIndicatorDefaultWidth() + 10);
                        int margin = (int) ((trackWidth - LayoutParamsHelper.getDIPValue(22)) * scale);
                        setCircularIndicatorStartMargin(LayoutParamsHelper.getDIPValue(10) + margin);
                    }
                });
            }

            @Override
            public void onComplete(){

                // The player reports milliseconds, so dividing by 1000 gives whole seconds for the
                // label.
                runningTimeTextView.setText(appTimeString(Global.sharedInstance().mediaPlayer.getDuration()/1000));
                remainingTimeTextView.setText("- 0:00");

                float trackWidth = LayoutParamsHelper.getDIPValue(lineIndicatorDefaultWidth() + 10);
                // At the end the scale is 1, so the knob sits at the end of the line.
                int margin = (int) ((trackWidth - LayoutParamsHelper.getDIPValue(22)));
                setCircularIndicatorStartMargin(LayoutParamsHelper.getDIPValue(10) + margin);

                playControlButton.setImageResource(R.drawable.player_play_icon);
                isPlaying = false;

                // The finished task is stopped and dropped before next(), so next() runs against
                // an empty player state.
                currentMediaPlayerTask.stopMediaPlayer();
                currentMediaPlayerTask = null;
                lastDownloadedTrack = null;
                lastDownloadedSample = null;

                next();

            }
        };
        task.execute(filePath);
        // Stored after execute, so callbacks from the new task see this reference.
        currentMediaPlayerTask = task;

        fragmentExecute();
    }

    /**
     * Always resets the stored position to 0. When a player task exists, it is stopped and both
     * markers and the download reference are dropped. The download task itself is not cancelled
     * here.
     */
    public void stopMediaPlayer(){
        Global.sharedInstance().setCurrentTrackTimeInSeconds(0);

        if(currentMediaPlayerTask != null){
            currentMediaPlayerTask.stopMediaPlayer();
            currentMediaPlayerTask = null;
            lastDownloadedTrack = null;
            lastDownloadedSample = null;
            currentDownloadTask = null;
        }

        fragmentExecute();
    }


    /**
     * Global's product and track 0 are set before the player is reset, so playCurrentTrack reads
     * the new values.
     */
    public void playFirstTrackOfProduct(Product product){

        Global.sharedInstance().setCurrentProductTrackNumber(0);
        Global.sharedInstance().setCurrentProduct(product);

        stopDownload();
        showPlayer();
        stopMediaPlayer();

        playCurrentTrack(product);
    }

    /**
     * Clears Global's queued product, then fetches the list for the product's kind and makes the
     * item at Global's track number current. A sample number at or past the list end hides the
     * player. Fetch errors hide the player and show the message. Without storage permission the
     * download waits; request code 1 resumes it in onRequestPermissionsResult.
     */
    public void playCurrentTrack(Product product) {

        if(product == null) return;

        Global.sharedInstance().setProductOnQueue(null);

        final Main activity = this;

        if(!product.hasOwnership()){
            AudioSample.fetchSamples(product.code, new AudioSample.AudioSamplesRequestCallBack() {
                @Override
                public void onComplete(List<AudioSample> samples, String error) {

                    if(error == null) {
                        if (samples.size() > Global.sharedInstance().getCurrentProductTrackNumber()) {
                            AudioSample sample = samples.get(Global.sharedInstance().getCurrentProductTrackNumber());
                            setCurrentSample(sample);

                            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                            } else {
                                activity.download();
                            }
                        } else {
                            Main.this.hidePlayer();
                        }
                    }else{
                        Main.this.hidePlayer();
                        DialogueHelper.showError(activity, error, true);
                    }
                }
            });
        }else{

            AudioTrack.fetchTracks(product.number, new AudioTrack.AudioTrackRequestCallBack() {
                @Override
                public void onComplete(List<AudioTrack> tracks, String error) {

                    if(error == null) {
                        AudioTrack track = tracks.get(Global.sharedInstance().getCurrentProductTrackNumber());
                        setCurrentTrack(track);

                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        } else {
                            activity.download();
                        }
                    }else{
                        Main.this.hidePlayer();
                        DialogueHelper.showError(activity, error, true);
                    }
                }
            });

        }
    }


    /**
     * Always leaves the player stopped with play disabled. The loader and progress label are
     * cleared only when a download task exists.
     */
    public void stopDownload(){

        isPlaying = false;
        playControlButton.setEnabled(false);
        playControlButton.setImageResource(R.drawable.player_play_icon);

        // Cancelling interrupts the task. Its partial file keeps a temporary name, so it is never
        // played later as a complete file.
        if(currentDownloadTask != null){
            currentDownloadTask.cancel(true);
            loader.smoothToHide();
            isLoading = false;

            downloadTextView.setText("");
            downloadTextView.setVisibility(View.GONE);
        }

        fragmentExecute();
    }

    public void download(){
        download(false);
    }

    /**
     * Downloads the current item, or with downloadNext true prefetches the item after it in the
     * same product; a prefetch never crosses into the next product. A normal call first shows
     * play, stops the playing state and disables the button until playMediaPlayer enables it
     * again.
     */
    public void download(boolean downloadNext){

        Product product = getCurrentProduct();
        if(product == null) return;


        // Skips the request when the same sample or track, compared by code, is already the last
        // one handed to a download. This stops repeated taps from starting parallel downloads of
        // one file. Error paths clear both markers so that a retry gets through this check.
        if(!downloadNext) {

            if (!product.hasOwnership()) {
                if(lastDownloadedSample != null && currentSample.code.equalsIgnoreCase(lastDownloadedSample.code)) return;
            }else{
                if(lastDownloadedTrack != null && currentTrack.code.equalsIgnoreCase(lastDownloadedTrack.code)) return;
            }


            playControlButton.setImageResource(R.drawable.player_play_icon);
            isPlaying = false;
            playControlButton.setEnabled(false);
        }

        // Path of the current item; only the non-prefetch call uses it.
        String filePath = "";
        if(!product.hasOwnership()){
            filePath = currentSample.file;
        }else{
            filePath = currentTrack.file;
        }

        if(downloadNext){
            // The number is captured before the fetch. With 3 samples at number 2, 2 is not less
            // than 2, so nothing is prefetched.
            final int currentTrackNumber = Global.sharedInstance().getCurrentProductTrackNumber();
            if(getCurrentProduct() == null) return;


            if(!product.hasOwnership()){
                AudioSample.fetchSamples(getCurrentProduct().code, new AudioSample.AudioSamplesRequestCallBack() {
                    @Override
                    public void onComplete(List<AudioSample> samples, String error) {

                        if(currentTrackNumber < (samples.size() - 1)) {
                            AudioSample sample = samples.get(currentTrackNumber + 1);
                            continueDownloading(sample.file, true, sample);
                        }
                    }
                });
            }else{

                AudioTrack.fetchWithNextAndPreviousProductInSeries(getCurrentProduct().number, new AudioTrack.AudioTrackWithNextAndPreviousProductsRequestCallBack() {
                    @Override
                    public void onComplete(List<AudioTrack> tracks, List<AudioTrack> nextProductTracks, List<AudioTrack> previousProductTracks, String error) {
                        if(currentTrackNumber < (tracks.size() - 1)) {
                            AudioTrack track = tracks.get(currentTrackNumber + 1);
                            continueDownloading(track.file, true, track);
                        }
                    }
                });
            }
        }else{
            continueDownloading(filePath,false, null);
        }
    }

    /**
     * Finds or fetches one file. The current item is recorded as the last download even on a
     * prefetch call. The product is copied into Global. The file name comes from the current item,
     * or on a prefetch from the given record. An existing file plays at once and then the next
     * item is prefetched. A missing file is downloaded, except for the current item while offline,
     * which resets the player and shows the offline error.
     */
    private void continueDownloading(String filePath, final boolean nextTaskDownload, SugarRecord record){
        
        Product product = getCurrentProduct();
        // Read before the path check, and decides below whether a files-directory copy may be
        // used.
        Boolean hasDownloadedEveryThing = Global.sharedInstance().hasDownloadedAllTracksOfProduct(product, Main.this);

        // An empty path returns before the markers are set, so a later call for this item is not
        // skipped.
        if(filePath == null || filePath.length() == 0) return;

        if(!product.hasOwnership()){
            lastDownloadedSample = currentSample;
        }else{
            lastDownloadedTrack = currentTrack;
        }

        Global.sharedInstance().setCurrentProduct(getCurrentProduct());

        String fileName = !product.hasOwnership() ? currentSample.getMP3FileName() : currentTrack.getMP3FileName();


        if(nextTaskDownload){
            fileName = !product.hasOwnership() ? ((AudioSample)record).getMP3FileName() : ((AudioTrack)record).getMP3FileName();
        }

        // A copy in the files directory is used only once every track of the product has been
        // downloaded. Otherwise the cache directory copy is used, which is the only one
        // deleteCurrentTrackFile removes.
        File file = new File(getFilesDir(), fileName);
        if(!hasDownloadedEveryThing || !file.exists()){

            file = new File(getCacheDir(), fileName);
        }


        // The notification loader is shown only for the current item, not for a background
        // prefetch.
        if(!nextTaskDownload){
            remoteViews.setViewVisibility(R.id.player_loader, View.VISIBLE);
            notificationManager.notify(Constant.NotificationId,builder.build());
        }

        if(file.exists()){

            // A prefetch that finds its file already local has nothing to do.
            if(!nextTaskDownload) {
                try {
                    playMediaPlayer(file.toURI().toURL().toString());

                    // Prefetches the following item right after playback starts.
                    this.download(true);

                } catch (MalformedURLException e) {

                    e.printStackTrace();
                }
            }
        }else {

            // Only the current item gives up when offline. A prefetch still creates its task,
            // whose errors are ignored.
            if(!ConnectivityReceiver.isConnected() && !nextTaskDownload) {

                lastDownloadedTrack = null;
                lastDownloadedSample = null;

                playControlButton.setEnabled(true);
                loader.smoothToHide();
                downloadTextView.setVisibility(View.INVISIBLE);
                isLoading = false;
                isPlaying = false;

                DialogueHelper.showError(this, APIRequest.NoInternetError, false);
                if(!nextTaskDownload) {
                    remoteViews.setViewVisibility(R.id.player_loader, View.INVISIBLE);
                    notificationManager.notify(Constant.NotificationId, builder.build());
                }

                fragmentExecute();

                return;
            }

            DownloadTask task = new DownloadTask(Main.this);
            task.downloadTaskCallBack = new DownloadTask.DownloadTaskCallBack() {
                @Override
                public void onProgress(Integer progress) {

                    // Percent progress appears only for the item the user waits for.
                    if (!nextTaskDownload) {
                        downloadTextView.setVisibility(View.VISIBLE);
                        downloadTextView.setText(progress + "%");
                    }
                }

                @Override
                public void onError(String error){

                    // A failed prefetch leaves the item that is playing alone.
                    if(nextTaskDownload) return;

                    // Clearing both markers lets the next download() for this item go through.
                    lastDownloadedTrack = null;
                    lastDownloadedSample = null;

                    playControlButton.setEnabled(true);
                    loader.smoothToHide();
                    downloadTextView.setVisibility(View.INVISIBLE);
                    isLoading = false;
                    isPlaying = false;

                    DialogueHelper.showError(Main.this, APIRequest.NoInternetError, false);
                    remoteViews.setViewVisibility(R.id.player_loader, View.INVISIBLE);
                    notificationManager.notify(Constant.NotificationId, builder.build());

                    fragmentExecute();

                }

                @Override
                public void onComplete(String filePath) {


                    // A finished prefetch only leaves the file in place; only the current item
                    // starts playing.
                    if (!nextTaskDownload) {
                        playMediaPlayer(filePath);

                        Main.this.download(true);
                    }
                }
            };
            // A prefetch downloads the given record. A normal call downloads the current sample or
            // track, matching the file name chosen above.
            if(nextTaskDownload){

                if(!product.hasOwnership()){
                    task.execute( (AudioSample)record);
                }else{
                    task.execute( (AudioTrack)record);
                }
            }else{

                if(!product.hasOwnership()){
                    task.execute( currentSample );
                }else{
                    task.execute( currentTrack);
                }
            }

            // The prefetch task replaces the reference too, so stopDownload cancels whichever task
            // started last.
            currentDownloadTask = task;
        }

        fragmentExecute();
    }


    /**
     * Tells the pushed page and the home fragment that the player changed. Most play, stop,
     * download and navigation steps end here.
     */
    public void fragmentExecute(){

        if(currentFragment != null){
            currentFragment.executeWhenPlayerChanged();
        }

        if(mainFragment != null){
            mainFragment.executeWhenPlayerChanged();
        }
    }
    ////////////////////// Present pages ///////////////////////////////////////

    public void back(){
        // Pops at once instead of queuing the pop as onBackPressed does. The toolbar is not reset
        // here.
        setActionBarVisible();
        getSupportFragmentManager().popBackStackImmediate();
        currentFragment = null;
    }

    /**
     * Slides the bar down from one bar height above over 300 ms, only when it was not visible.
     * fillAfter keeps the end position.
     */
    public void setActionBarVisible(){

        if(actionBar.getVisibility() != View.VISIBLE){
            TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -actionBar.getHeight(), Animation.ABSOLUTE, 0);
            translateAnimation.setDuration(300);
            translateAnimation.setFillAfter(true);
            actionBar.startAnimation(translateAnimation);
        }

        actionBar.setVisibility(View.VISIBLE);
    }

    /**
     * Slides the bar up by its own height over 300 ms when it was still showing, then removes it
     * from layout.
     */
    public void setActionBarGone(){

        if(actionBar.getVisibility() != View.GONE){
            TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -actionBar.getHeight());
            translateAnimation.setDuration(300);
            translateAnimation.setFillAfter(true);
            actionBar.startAnimation(translateAnimation);
        }

        actionBar.setVisibility(View.GONE);
    }

    /**
     * Shows the action bar, except on the search and product pages. If a page is already above
     * home, it is popped first, so the stack stays home plus one page. The key is both the
     * fragment tag and the back stack name, which lets presentProductPage find the product page by
     * tag. Any exception from the transaction is printed and the page is not shown.
     */
    public void presentFragment(AdoniaFragment fragment, String key){


        setActionBarVisible();
        if(key.equalsIgnoreCase(ProductSearchFragment.FRAGMENT_KEY) || key.equalsIgnoreCase(ProductFragment.FRAGMENT_KEY)){
            setActionBarGone();
        }


        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 1) {

                getSupportFragmentManager().popBackStack();
            }
            
            currentFragment = fragment;
            
            getSupportFragmentManager()
            .beginTransaction().setCustomAnimations(R.anim.fragment_enter,R.anim.fragment_exit,R.anim.fragment_pop_enter,R.anim.fragment_pop_exit).replace(R.id.main_content_frame,fragment,key)
            .addToBackStack(key)
            .commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void presentProductSearch(){
        presentFragment(new ProductSearchFragment(), ProductSearchFragment.FRAGMENT_KEY);
    }

    /**
     * An open product page is reused: the same product code does nothing, and another product
     * replaces it in place after the shown product is added to Global's list of hidden product
     * pages. Without a visible product page, that list is cleared and a new page is pushed.
     */
    public void presentProductPage(Product product){

        if(product == null) return;

        ProductFragment fragment = new ProductFragment();
        fragment.product = product;

        ProductFragment existingFragment = (ProductFragment) getSupportFragmentManager().findFragmentByTag(ProductFragment.FRAGMENT_KEY);
        if(existingFragment != null && existingFragment.isVisible()){

            if(existingFragment.product.code.equalsIgnoreCase( product.code)){
                return;
            }

            Global.sharedInstance().productPageProductsHidden.add(existingFragment.product);
            existingFragment.product = product;
            existingFragment.setViewValues(existingFragment.currentView);

        }else{
            Global.sharedInstance().productPageProductsHidden.clear();
            presentFragment(fragment, ProductFragment.FRAGMENT_KEY);
        }
    }

    /**
     * Wishlist page with a back arrow, a fixed title and no logo.
     */
    public void presentWishlistPage(){
        setupBackButton();
        toolbar.setTitle("Wunschliste");
        logoImageView.setVisibility(View.GONE);

        presentFragment(new WishlistFragment(), WishlistFragment.FRAGMENT_KEY);
    }

    /**
     * A second MainFragment in ownerships mode. The drawer, its only caller here, sets the back
     * arrow first.
     */
    public void presentOwnershipsPage(){
        toolbar.setTitle("Meine Mediathek");
        logoImageView.setVisibility(View.GONE);

        MainFragment fragment = new MainFragment();
        fragment.type = MainFragment.Type.ownerships;
        presentFragment(fragment, "OWNERSHIP_FRAGMENT_KEY");
    }


    public void presentLoginPage(){

        presentLoginPage(LoginFragment.Mode.NORMAL, null);
    }

    /**
     * Login page in the given mode. The callback is handed to the fragment unchanged and may be
     * null, as in the no-argument form.
     */
    public void presentLoginPage(int loginMode, LoginFragment.LoginFragmentCallBack loginCallBack){

        toolbar.setTitle("Mein Konto");
        logoImageView.setVisibility(View.GONE);
        setupBackButton();
        searchButton.setVisibility(View.GONE);

        LoginFragment fragment = new LoginFragment();
        fragment.mode = loginMode;
        fragment.callBack = loginCallBack;
        presentFragment(fragment, LoginFragment.FRAGMENT_KEY);
    }

    /**
     * Account page for a signed-in user. The drawer sets the back arrow and hides search before
     * calling it.
     */
    public void presentUserPage(User user){

        toolbar.setTitle("Mein Konto");
        logoImageView.setVisibility(View.GONE);

        UserFragment fragment = new UserFragment();
        fragment.user = user;
        presentFragment(fragment, UserFragment.FRAGMENT_KEY);
    }

    ///////////////// Gesture /////////////////////////////////


    private void processTouchEvent(MotionEvent event){

        // Only full tracks can be scrubbed, and only touches within 100 px of the player's top
        // count.
        if(currentTrack == null) return;
        if(event.getY()>100 )return;


        // The knob is clamped between 10 and the line width, but the time below uses the raw x.
        // Example: 300 s over a line that maps to 680 gives 150 s at x 340, shown as 2:30 and -
        // 2:30.
        float xFloat =event.getX();
        if(xFloat< 10){
            xFloat = 10;
        }else if(xFloat>LayoutParamsHelper.getDIPValue(this.lineIndicatorDefaultWidth())){
            xFloat = LayoutParamsHelper.getDIPValue(this.lineIndicatorDefaultWidth());
        }

        setCircularIndicatorStartMargin((int) xFloat);

        //Compute value
        MediaPlayer player = Global.sharedInstance().mediaPlayer;
        int currentDuration = 0;
        if(player != null){
            // Duration comes from the live player in seconds, or from the track when no player
            // exists yet.
            currentDuration = Global.sharedInstance().mediaPlayer.getDuration() / 1000;
        }else if(currentTrack != null){
            currentDuration = currentTrack.getDuration();
        }

        float positionInSeconds =((float)currentDuration/LayoutParamsHelper.getDIPValue(this.lineIndicatorDefaultWidth()))*event.getX();
        int seconds = (int) positionInSeconds;

        runningTimeTextView.setText(""+ appTimeString(seconds));
        remainingTimeTextView.setText("- " + appTimeString(currentDuration - seconds));

    }

    /**
     * Applies the position where the finger lifted. Without a player, it is only stored in Global
     * for a later display-only show. With a player, the seek is in whole seconds, because the cast
     * truncates before the multiplication by 1000, and a paused player is paused again so seeking
     * does not resume it.
     */
    private void processEndTouchEvent(MotionEvent event){
        if(event.getY()>100 )return;

        if(Global.sharedInstance().mediaPlayer == null){
            int currentDuration = currentTrack != null ? currentTrack.getDuration() : 0;
            float positionInSeconds =(float) currentDuration/LayoutParamsHelper.getDIPValue(lineIndicatorDefaultWidth())*event.getX();

            Global.sharedInstance().setCurrentTrackTimeInSeconds((int) positionInSeconds);
            return;
        }

        float positionInSeconds =(float) (Global.sharedInstance().mediaPlayer.getDuration() / 1000)/LayoutParamsHelper.getDIPValue(lineIndicatorDefaultWidth())*event.getX();

        Global.sharedInstance().mediaPlayer.seekTo((int) positionInSeconds *1000);

        if(!isPlaying){
            Global.sharedInstance().mediaPlayer.pause();
        }
    }

    /////////////// Purchases //////////////////////

    public void purchaseProduct(Product product, Main.PurchaseCallBack purchaseCallBack){
        // Kept for the billing callbacks below, which report the result of this purchase.
        this.purchaseCallBack = purchaseCallBack;

        // The SKU is the product number in lower case, so "ABC12" becomes "abc12". The result
        // arrives later through onProductPurchased or onBillingError.
        if (BillingProcessor.isIabServiceAvailable(this) && bp.isOneTimePurchaseSupported()){


            String skuId = product.number.toLowerCase();
            bp.purchase(this, skuId);
            return;
        }

        // When billing cannot be used, the callback fails at once with a fixed message.
        if(this.purchaseCallBack == null) return;
        this.purchaseCallBack.onComplete(false,"Beim Kauf ist ein Fehler aufgetreten",null);
    }

    /**
     * Needs no action; purchases are started on demand by purchaseProduct.
     */
    @Override
    public void onBillingInitialized() {

    }

    /**
     * Reports success with the order id from the transaction details.
     */
    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {

        if(this.purchaseCallBack == null) return;
        this.purchaseCallBack.onComplete(true, null, details.purchaseInfo.purchaseData.orderId);
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    /**
     * Reports failure with the thrown error's message, or the same fixed message when there is
     * none.
     */
    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {

        if(this.purchaseCallBack == null) return;
        if(error != null) {
            this.purchaseCallBack.onComplete(false, error.getMessage(), null);
        }else{
            this.purchaseCallBack.onComplete(false,"Beim Kauf ist ein Fehler aufgetreten", null);
        }
    }

    /**
     * result tells whether the purchase went through. description carries the error text on
     * failure and null on success. purchaseCode carries the order id on success and null
     * otherwise.
     */
    public interface PurchaseCallBack{
        public void onComplete(boolean result, String description, String purchaseCode);
    }

    ////////////// Helpers ///////////////////////

    public String appTimeString(int seconds){
        // Formats seconds as m:ss, or as h:mm:ss from one hour up. 59 gives 0:59, 605 gives 10:05,
        // and 3725 gives 62 minutes, which split into 1 hour and 2, so 1:02:05.
        int second = seconds % 60;
        int minute = seconds / 60;
        int hour = 0;
        if( minute >= 60){
            hour = minute / 60;
            minute = minute % 60;
        }

        if(hour > 0){
            return hour + ":" + (minute <= 9 ? "0" : "") +  minute + ":" + (second <= 9 ? "0" : "") +  second;
        }else{
            return minute + ":" + (second <= 9 ? "0" : "") +  second;
        }
    }


    /**
     * Screen width in dip minus 20, so 360 gives 340. Callers pass it through getDIPValue before
     * comparing it with touch coordinates.
     */
    public int lineIndicatorDefaultWidth(){
        return LayoutParamsHelper.getScreenWidthInDIP(this) - 20;
    }

    /**
     * The changed params are set again so the knob is laid out at its new start margin.
     */
    public void setCircularIndicatorStartMargin(int value){
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) circularIndicatorView.getLayoutParams();
        layoutParams.setMarginStart(value);
        circularIndicatorView.setLayoutParams(layoutParams);
    }




    ////////// Sub classes ///////////////////////////

    private interface Mode {
        /**
         * Values of the home button mode; onOptionsItemSelected compares them ignoring case.
         */
        final String BACK = "BACK";
        final String HOME = "HOME";
    }

    /**
     * Values for playebackMode, which starts as FULLTRACKS.
     */
    public interface  PlaybackMode {
        final String FULLTRACKS = "FULLTRACKS";
        final String SAMPLETRACKS = "SAMPLETRACKS";
    }

}
