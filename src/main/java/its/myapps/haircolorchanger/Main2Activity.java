/*
 * Shows a consent screen for ad personalization once a network is found and lets the user pick
 * personalized or non-personalized ads, open the policy pages, or go to the subscription screen.
 * Consent choices go to AnalyticsApplication.saveConsent with the current time, and the screen
 * swaps to a matching confirmation panel. Back navigation is ignored, so the activity ends only
 * through the close button or when the subscription screen returns result code 457851.
 */
package its.myapps.haircolorchanger;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import its.myapps.haircolorchanger.inapp.ProActivationSubscriptionActivity;

public class Main2Activity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity reaches the started state; registering later, for example inside onClick, would
     * throw.
     */
    private final ActivityResultLauncher<Intent> payLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> handleResult(result));

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
        // Counts a network as available whenever getActiveNetworkInfo returns non-null, without
        // checking whether that network is connected.
        return cm.getActiveNetworkInfo() != null;
    }

    private void handleResult(ActivityResult result) {
        // 457851 is the result code set by ProActivationSubscriptionActivity
        if (result.getResultCode() == 457851) {

            // Skips finish when the activity is already finishing or destroyed, so it is not
            // finished twice.
            if (isFinishing() || isDestroyed()) {
                return;
            }

            finish();
        }
    }

    /**
     * The connectivity check is synchronous, so the progress bar shown by the retry path is hidden
     * again within the same call; exactly one of the retry panel or the consent panel becomes
     * visible.
     */
    private void refreshContentState() {

        if (!isNetworkAvailable()) {
            Toast.makeText(this,
                    "Error: Something went wrong.",
                    Toast.LENGTH_LONG).show();

            findViewById(R.id.progressBar3).setVisibility(View.GONE);
            findViewById(R.id.retry_content).setVisibility(View.VISIBLE);
            return;
        }

        findViewById(R.id.progressBar3).setVisibility(View.GONE);
        findViewById(R.id.gdpr_content).setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {

        // Each branch compares the clicked view's id against the ids wired in onCreate; any other
        // id does nothing.
        if (view.getId() == R.id.retry) {
            findViewById(R.id.retry_content).setVisibility(View.GONE);
            findViewById(R.id.progressBar3).setVisibility(View.VISIBLE);
            refreshContentState();

        } else if (view.getId() == R.id.personalize) {
            // Passes true as the consent flag; the non_personalize branch below passes false with
            // the same remaining arguments.
            findViewById(R.id.gdpr_content).setVisibility(View.GONE);
            findViewById(R.id.gdpr_content_yes).setVisibility(View.VISIBLE);
            ((AnalyticsApplication) getApplication())
                    .saveConsent(true, System.currentTimeMillis(), this, true);

        } else if (view.getId() == R.id.non_personalize) {
            findViewById(R.id.gdpr_content).setVisibility(View.GONE);
            findViewById(R.id.gdpr_content_no).setVisibility(View.VISIBLE);
            ((AnalyticsApplication) getApplication())
                    .saveConsent(false, System.currentTimeMillis(), this, true);

        } else if (view.getId() == R.id.pay_for_ad) {
            Intent paymentIntent =
                    new Intent(this, ProActivationSubscriptionActivity.class);
            // The outcome comes back through payLauncher to handleResult, which closes this screen
            // only for code 457851.
            payLauncher.launch(paymentIntent);

        } else if (view.getId() == R.id.privacy_policy) {
            // Started through the custom action "privacyP" rather than an explicit class, so some
            // activity must filter for that action or startActivity throws
            // ActivityNotFoundException; only the terms branch adds a title extra.
            startActivity(new Intent(
                    "privacyP",
                    Uri.parse("https://app.example/privacy-policy")));

        } else if (view.getId() == R.id.terms_of_service) {
            startActivity(new Intent(
                    "privacyP",
                    Uri.parse("https://app.example/terms-of-service"))
                    .putExtra("title",
                            getResources().getString(R.string.terms_of_service)));

        } else if (view.getId() == R.id.close_window) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // block system back navigation
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        // Runs before the click listeners are attached; it only toggles visibility, so it needs no
        // listener yet.
        refreshContentState();

        findViewById(R.id.retry).setOnClickListener(this);
        findViewById(R.id.privacy_policy).setOnClickListener(this);
        findViewById(R.id.terms_of_service).setOnClickListener(this);
        findViewById(R.id.personalize).setOnClickListener(this);
        findViewById(R.id.non_personalize).setOnClickListener(this);
        findViewById(R.id.pay_for_ad).setOnClickListener(this);
        findViewById(R.id.close_window).setOnClickListener(this);
    }
}
