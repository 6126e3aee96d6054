/*
 * Landing screen that either sends the user straight to MainActivity or offers a subscription
 * purchase or key activation. onCreate shows a loading overlay, waits for the remote configuration
 * fetch, then builds the screen on the UI thread and runs checkValidity. checkValidity tries local
 * authentication, then a stored PASSED auth mode, then an asynchronous billing query whose outcome
 * arrives through onValidityFound, onValidityExpiryFound or onExceptionHappened. The chosen plan
 * lives in selectedSKU and is mirrored into two horizontal RecyclerViews, a navigator strip and a
 * card list, which share availablePlans. A LoginActivity result of PASSED or PASSED_BY_PUSH opens
 * MainActivity with a profile update requested.
 */
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.mitavio.helper.MitavioRecyclerUtils;
import com.mitavio.payment.google.GIABService;
import com.mitavio.payment.google.IABStatusListener;
import com.mitavio.payment.google.LocalCurrencyListener;
import com.mitavio.payment.google.PlanSelectedListener;
import com.mitavio.payment.google.SubscriptionNavAdapter;
import com.mitavio.payment.google.SubscriptionPlan;
import com.mitavio.payment.google.SubscriptionPlansAdapter;
import com.mitavio.payment.google.Validity;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;

import java.util.ArrayList;

public class LandingPage extends Activity implements PlanSelectedListener, View.OnClickListener, IABStatusListener, LocalCurrencyListener {

    /**
     * Request code for LoginActivity; onActivityResult acts only on results carrying it.
     */
    public static final int LOGIN = 100;
    /**
     * Boolean extras put on the MainActivity intent; PROFILE_UPDATE_REQUIRED is true only after a
     * successful key login.
     */
    public static final String PROFILE_UPDATE_REQUIRED = "profile_update_required";
    public static final String ASYNC_VALIDATION_REQUIRED = "async_validator_required";

    /**
     * Result codes LoginActivity returns: PASSED after HTTP verification, PASSED_BY_PUSH after a
     * success broadcast. PASSED is also the auth mode stored after a billing-confirmed
     * subscription, which checkValidity tests on the next launch.
     */
    public static final int PASSED = 200;
    public static final int PASSED_BY_PUSH = 202;

    Context mContext;
    /**
     * Plans shown by both adapters; first taken from GIABService, later replaced by the localized
     * list in onCurrencyUpdate.
     */
    ArrayList<SubscriptionPlan> availablePlans;
    SubscriptionPlansAdapter plansCardAdapter;
    RecyclerView rvPlansCard;
    SubscriptionNavAdapter planNavAdapter;
    RecyclerView rvPlansNav;
    GIABService googleBillingService;
    /**
     * SKU the subscribe button buys; starts as the remote-config recommended SKU and changes with
     * onPlanSelected.
     */
    String selectedSKU;
    Storage storage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hide title bar
        getActionBar().hide();

        setContentView(R.layout.landing_page);
        mContext = this;

        storage = new Storage(this);

        // configuration
        Configuration.setContext(this);
        // Configuration keeps this activity as its context and ad context; onResume sets both
        // again and onPause clears the ad context.
        Configuration.setAdContext(this);

        showLoading();
        // runOnUiThread keeps the view changes on the main thread whichever thread delivers the
        // completion; initializeActivity needs the fetched config for the support number and the
        // recommended plan.
        Configuration.fetchConfig(task -> runOnUiThread(() ->{
            hideLoading();
            initializeActivity();
        }));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Configuration.setContext(this);
        Configuration.setAdContext(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Configuration.setAdContext(null);
    }

    /**
     * Order matters: the billing service must exist before checkValidity uses it, and both
     * adapters must exist before setRecommendedPlan calls highlightSelectedPlan on them.
     */
    private void initializeActivity(){
        // setup google plans
        availablePlans = GIABService.getAvailableSubscriptionPlans();

        // initialize IAB service
        googleBillingService = new GIABService(this, this);

        setupSupport();

        setAppVersion();

        // check validity once the screen is completely loaded
        checkValidity();

        setPlansNavView();
        setPlansCardView();
        setRecommendedPlan();

        // enable key activation functionality
        enableKeyActivation();

    }

    /**
     * Three checks in order. Local authentication stores auth mode 201 and opens MainActivity
     * without a profile update; a stored PASSED mode opens it with async validation; otherwise the
     * billing query runs and the overlay stays up until a listener callback hides it.
     */
    private void checkValidity(){
        showLoading();
        // first check locally if the profile is already setup
        if(MainActivity.authenticated(this)){
            storage.setAuthMode(201);
            openMainActivity(false);
            return;
        }

        // next check if validation is passed but async check is required.
        if(storage.getAuthMode() == PASSED){
            openMainActivityWithAsyncValidator();
            return;
        }

        // last check if there is a active plan in Google
        updateLoadingMessage("Checking Active Subscription");
        googleBillingService.checkValidity();
    }

    private void showLoading(){
        findViewById(R.id.lyt_loading).setVisibility(View.VISIBLE);
    }

    private void hideLoading(){
        findViewById(R.id.lyt_loading).setVisibility(View.GONE);
    }

    /**
     * Text changes only while the overlay is visible; messages sent after hideLoading are dropped.
     */
    private void updateLoadingMessage(String message){
        if(findViewById(R.id.lyt_loading).getVisibility() == View.VISIBLE){
            ((TextView)findViewById(R.id.tv_status)).setText(message);
        }
    }

    private void enableKeyActivation(){
        CardView btnActivateWithKey = findViewById(R.id.btn_activate_with_key);
        btnActivateWithKey.setOnClickListener(this);
        CardView cvActivateWithKey = findViewById(R.id.cv_activate_key);
        cvActivateWithKey.setOnClickListener(this);
    }

    /**
     * The subscribe button gets its listener only here, after billing reports no subscription or
     * an error. The localized price request answers through onCurrencyUpdate.
     */
    private void enableSubscription(){
        CardView btnSubscribe = findViewById(R.id.btn_subscribe);
        btnSubscribe.setOnClickListener(this);
        googleBillingService.getLocalizedPriceAsync(this);
    }

    private void setAppVersion(){
        TextView appVersionCode = findViewById(R.id.tv_app_version);
        appVersionCode.setText(String.valueOf(4067));
    }

    /**
     * The support number is read from remote config once, at setup; the help layout is shown
     * regardless of whether a number exists.
     */
    private void setupSupport(){
        final ImageButton btnSupport = findViewById(R.id.btn_support);
        final View lytHelp = findViewById(R.id.lyt_help);

        // show the help and send user to whatsapp for support
        final String whatsappSupportContact;
        whatsappSupportContact = Configuration.getRemoteConfig().getString(Configuration.WHATSAPP_SUPPORT_NUMBER);
        lytHelp.setVisibility(View.VISIBLE);

        btnSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A present number opens a wa.me link via ACTION_VIEW; a null number shows a toast
                // instead.
                if(whatsappSupportContact != null){
                    final String SUPPORT_URL = "https://wa.me/" + whatsappSupportContact;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(SUPPORT_URL));
                    startActivity(intent);
                } else{
                    Toast.makeText(mContext, "Support unavailable at this moment!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Also resets selectedSKU, so a later call discards any plan the user had picked.
     */
    private void setRecommendedPlan(){
        selectedSKU = Configuration.getRemoteConfig().getString(Configuration.RECOMMENDED_PLAN_SKU);
        highlightSelectedPlan(selectedSKU);
    }

    /**
     * The same SKU goes to both adapters, then both lists scroll to its index so the strip and the
     * cards stay aligned.
     */
    private void highlightSelectedPlan(String selectedSKU){
        planNavAdapter.setSelectedSKU(selectedSKU);
        plansCardAdapter.notifyDataSetChanged();
        plansCardAdapter.setSelectedSKU(selectedSKU);
        plansCardAdapter.notifyDataSetChanged();

        int index = getSelectedIndex(selectedSKU);
        rvPlansNav.scrollToPosition(index);
        rvPlansCard.scrollToPosition(index);
    }

    /**
     * Linear search by SKU. For plans [a, b, c] and SKU "b" it returns 1; an SKU not in the list
     * returns 0, so the first plan is shown.
     */
    private int getSelectedIndex(String selectedSKU) {
        for(int i= 0; i < availablePlans.size(); i++){
            if(availablePlans.get(i).getSku().equals(selectedSKU)){
                return i;
            }
        }
        return 0;
    }

    /**
     * onCurrencyUpdate rebuilds only the card list, so this adapter keeps the list it was created
     * with.
     */
    private void setPlansNavView()
    {
        // get Recycle view resource
        rvPlansNav = findViewById(R.id.rv_plan_navigator);

        // set layout
        MitavioRecyclerUtils objMitavioRecyclerUtils=new MitavioRecyclerUtils();
        objMitavioRecyclerUtils.setRecyclerViewLayoutManager(mContext, MitavioRecyclerUtils.LayoutManagerType.LINEAR_HORIZONTAL_LAYOUT_MANAGER,rvPlansNav);

        planNavAdapter = new SubscriptionNavAdapter(availablePlans, mContext, this);
        rvPlansNav.setAdapter(planNavAdapter);
    }

    /**
     * Nested scrolling is turned off for the card list; it gets a horizontal linear layout like
     * the navigator.
     */
    private void setPlansCardView()
    {
        // get Recycle view resource
        rvPlansCard = findViewById(R.id.rv_plans);

        // set layout
        rvPlansCard.setNestedScrollingEnabled(false);
        MitavioRecyclerUtils objMitavioRecyclerUtils=new MitavioRecyclerUtils();
        objMitavioRecyclerUtils.setRecyclerViewLayoutManager(mContext, MitavioRecyclerUtils.LayoutManagerType.LINEAR_HORIZONTAL_LAYOUT_MANAGER,rvPlansCard);

        plansCardAdapter = new SubscriptionPlansAdapter(availablePlans, mContext, this);
        rvPlansCard.setAdapter(plansCardAdapter);
    }

    /**
     * Called by either adapter. Both lists are updated to the new SKU; purchaseImmediately starts
     * the billing flow without waiting for the subscribe button.
     */
    @Override
    public void onPlanSelected(int position, String selectedSKU, boolean purchaseImmediately) {
        this.selectedSKU = selectedSKU;
        highlightSelectedPlan(selectedSKU);
        if (purchaseImmediately){
            googleBillingService.launchPurchaseFlow(this.selectedSKU);
        }
    }

    /**
     * btn_subscribe reaches here only after enableSubscription; both activation views open the key
     * login screen.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_subscribe:
                googleBillingService.launchPurchaseFlow(selectedSKU);
                break;
            case R.id.btn_activate_with_key:
            case R.id.cv_activate_key:
                openLoginActivity();
                break;
        }
    }

    private void openLoginActivity() {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivityForResult(loginIntent, LOGIN);
    }

    /**
     * required is true only for the key-login path; local and billing validation pass false.
     */
    private void openMainActivity(boolean required) {
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.putExtra(PROFILE_UPDATE_REQUIRED, required);
        startActivity(mainIntent);
    }

    private void openMainActivityWithAsyncValidator() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.putExtra(ASYNC_VALIDATION_REQUIRED, true);
        startActivity(mainIntent);
    }

    /**
     * Any other result, such as a cancelled login, leaves the user on this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LOGIN && (resultCode == PASSED ||resultCode == PASSED_BY_PUSH)){
            openMainActivity(true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // <editor-fold desc="IABStatusListener">

    @Override
    public void onValidityFound(Validity validity) {
        // Only a non-null validity with auth mode PASSED proceeds. It stores PASSED and the pro
        // flag, so the next launch takes the async-validator path without a billing query; other
        // results leave the overlay showing.
        if (validity != null && validity.getAuthMode() == PASSED) {
            storage.setAuthMode(PASSED);
            storage.setIsProUser(true);
            openMainActivity(false);
        }
    }

    /**
     * No active subscription: remove the overlay and enable purchasing.
     */
    @Override
    public void onValidityExpiryFound() {
        updateLoadingMessage("No Subscription enabled");
        hideLoading();
        enableSubscription();
    }

    @Override
    public void onExceptionHappened(String message, boolean recoverable) {
        updateLoadingMessage("Unable to check subscription");
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        hideLoading();
        enableSubscription();
    }

    // </editor-fold>

    // <editor-fold desc="LocalCurrencyListener">

    @Override
    public void onCurrencyUpdate(ArrayList<SubscriptionPlan> localizedPlans) {
        // The localized list replaces the shared field, the card adapter is rebuilt with it and
        // the recommended plan is highlighted again.
        this.availablePlans = localizedPlans;
        setPlansCardView();
        setRecommendedPlan();
    }

    // </editor-fold>
}
