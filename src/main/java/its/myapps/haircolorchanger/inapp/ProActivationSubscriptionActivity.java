/*
 * Sells one subscription product through the Play Billing client and records the outcome in
 * ProPreferences. onCreate connects the client and, once setup succeeds, queries owned
 * subscriptions and product details in parallel: owned purchases go to handlePurchases on the main
 * thread, while the details fill productDetails and the monthly price label. The subscribe button
 * calls purchase, which reconnects if needed and launches the billing flow for the first product
 * and offer; that result arrives in onPurchasesUpdated and also goes to handlePurchases. A
 * verified purchase is acknowledged, marks the user pro, sets result code 457851 and closes the
 * screen, while the loading overlay covers setup and purchase steps.
 */
package its.myapps.haircolorchanger.inapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.analytics.FirebaseAnalytics;

import its.myapps.haircolorchanger.OpenWebPage;
import its.myapps.haircolorchanger.R;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import util.ListUtils;
import util.ProPreferences;
import util.PurchaseSecurity;

public class ProActivationSubscriptionActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    private BillingClient billingClient;
    /**
     * Raw list of ProductDetails, null until onProductDetailsLoaded stores the query result;
     * launchPurchaseFlow reads only element 0, and onBackPressed empties it.
     */
    private List productDetails;
    private FirebaseAnalytics analytics;
    /**
     * Created once in the constructor so every acknowledgePurchase call reports to
     * onAcknowledgeResult.
     */
    private final AcknowledgePurchaseResponseListener acknowledgeListener;
    RelativeLayout loadingLayout;

    TextView subscribeButton;
    private TextView priceText;
    /**
     * Subscription product id used for the details query in onCreate.
     */
    private final String productId;

    public ProActivationSubscriptionActivity() {
        this.productId = "prod_hair_pro.1";
        this.acknowledgeListener = (billingResult) -> {
            this.onAcknowledgeResult(billingResult);
        };
    }

    private void openTermsOfService(View view) {
        Intent intent = new Intent(this, OpenWebPage.class);
        intent.setData(Uri.parse("https://app.example/terms-of-service"));
        intent.putExtra("title", "Terms of service");
        this.startActivity(intent);
    }

    private void openPrivacyPolicy(View view) {
        Intent intent = new Intent(this, OpenWebPage.class);
        intent.setData(Uri.parse("https://app.example/privacy-policy"));
        this.startActivity(intent);
    }

    /**
     * An empty owned-purchases list only removes the loading overlay and leaves the pro flag as it
     * was.
     */
    private void onPurchasesQueried(List purchases) {
        if (!purchases.isEmpty()) {
            this.handlePurchases(purchases);
        } else {
            this.hideLoading();
        }

    }

    /**
     * Passes the purchase JSON and its signature to PurchaseSecurity.verifyPurchase together with
     * the app's encoded public key; an IOException from that call counts as a failed check, so
     * handlePurchases rejects the purchase.
     */
    private boolean verifySignature(String signedData, String signature) {
        try {
            return PurchaseSecurity.verifyPurchase("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgGG4fI7nIjmoaXxQ9S3jJ2R7dwBdyjjNJS8CnQUGq/ckgyVsjwcu+Jdzm4ruYbz+8eLwEYpTN36asac9SbKdG1CeSc8G4ionFLad+xPAvpy+V5aTeHHZz2AVmOE4fNWsNbC9iUyhyo198hS73EDfjO+0LcaC/oE13DMTX/jfK8CnEDejGHSUUOSlHhP7fUcjugIH8graddnYJkQLONH+m0LSj+82+hVOm4CjdlyHf4yTwe05lpjrIkFV89v0opY7zEf+WaXF3+rQq+xucSLhImWpWvwhNnl7SUKG6UCwwqJXqRRazz9+MDaPqx8TSxmExiWXP8AcFw78pyDbicn/cwIDAQAB", signedData, signature);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reached from onAcknowledgeResult and from handlePurchases. Result code 457851 makes
     * Main2Activity close as well, and onBackPressed finishes this activity after clearing
     * productDetails.
     */
    private void onPurchaseSuccess() {
        Bundle param1 = new Bundle();
        param1.putString("BuyItem", "Buy_SUBS");
        this.analytics.logEvent("BuyB", param1);
        (new ProPreferences(this)).setPro(true);
        this.setResult(457851, new Intent());
        this.hideLoading();
        this.onBackPressed();
    }

    /**
     * Clears the pro flag, so a pending or unknown purchase, or an empty owned-subscriptions query
     * at setup, revokes pro until a purchased item is seen again.
     */
    private void onPurchaseFailed() {
        this.hideLoading();
        ProPreferences preferences = new ProPreferences(this);
        preferences.setPro(false);
    }

    /**
     * Loading stays visible after launchBillingFlow because that call only opens the purchase
     * sheet; onPurchasesUpdated hides it when the outcome arrives.
     */
    private void launchPurchaseFlow() {
        this.showLoading();
        BillingFlowParams billingFlowParams;
        List productDetailsParamsList;
        String token;
        Bundle param2;
        if (productDetails != null && productDetails.size() > 0) {
            // Uses the first product and its first subscription offer; a product with no offer
            // list leaves the token empty.
            List offerDetails1 = (List) ((ProductDetails) this.productDetails.get(0)).getSubscriptionOfferDetails();
            token = "";
            if (offerDetails1 != null) {
                ProductDetails.SubscriptionOfferDetails offerDetails = (ProductDetails.SubscriptionOfferDetails) offerDetails1.get(0);
                token = offerDetails.getOfferToken();
            }

            productDetailsParamsList = ListUtils.listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails((ProductDetails) this.productDetails.get(0)).setOfferToken(token).build());
            billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();

            billingClient.launchBillingFlow(this, billingFlowParams);

            param2 = new Bundle();
            param2.putString("BuyButton", "Clicked");
            analytics.logEvent("BuyB", param2);
        } else {
            param2 = new Bundle();
            param2.putString("BuyButton", "ErrorSKU: Purchase Item not Found");
            analytics.logEvent("BuyB", param2);
            // The same code as a successful purchase is set here, so Main2Activity also closes
            // when the user leaves this screen after the lookup found no product; this screen
            // itself stays open with a toast.
            setResult(457851);
            Toast.makeText(this.getApplicationContext(), "Purchase Item not Found", Toast.LENGTH_LONG).show();
            this.hideLoading();
        }
    }

    private void onAcknowledgeResult(BillingResult billingResult) {
        // Response code 0 is BillingResponseCode.OK; any other acknowledgement result is dropped
        // without a message.
        if (billingResult.getResponseCode() == 0) {
            Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.pro_text), Toast.LENGTH_LONG).show();
            this.onPurchaseSuccess();
        }

    }

    /**
     * Pushes views clear of the system bars using raw pixel offsets on top of the insets. For a 63
     * px status bar and a 48 px navigation bar, back gets top margin 83, logo 123, and
     * privacy_text bottom margin 128.
     */
    private WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.findViewById(R.id.back).getLayoutParams();
        ViewGroup.MarginLayoutParams paramsBottom = (ViewGroup.MarginLayoutParams) this.findViewById(R.id.logo).getLayoutParams();
        params.topMargin = systemBars.top + 20;
        paramsBottom.topMargin = systemBars.top + 60;
        this.findViewById(R.id.back).setLayoutParams(params);
        this.findViewById(R.id.logo).setLayoutParams(paramsBottom);
        ViewGroup.MarginLayoutParams pParams = (ViewGroup.MarginLayoutParams) this.findViewById(R.id.privacy_text).getLayoutParams();
        pParams.bottomMargin = systemBars.bottom + 80;
        this.findViewById(R.id.privacy_text).setLayoutParams(pParams);
        // Returning CONSUMED stops the insets from reaching child views, so only these three
        // margins react to the bars.
        return WindowInsetsCompat.CONSUMED;
    }

    private void onCloseClicked(View view) {
        Bundle param1 = new Bundle();
        param1.putString("BuyButton", "CloseButton");
        this.analytics.logEvent("BuyB", param1);
        this.onBackPressed();
    }

    /**
     * Receives the outcome of every billing flow started with this activity as listener, including
     * flows from the client rebuilt in purchase.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List list) {
        Bundle param3;
        if (billingResult.getResponseCode() == 0 && list != null) {
            this.handlePurchases(list);
        } else if (billingResult.getResponseCode() == 7) {
            this.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), (result, purchases) -> this.onProductQueryResult(result, purchases));
        } else if (billingResult.getResponseCode() == 1) {
            param3 = new Bundle();
            param3.putString("BuyItem", "Purchase Canceled");
            this.analytics.logEvent("BuyB", param3);
            this.hideLoading();
        } else {
            param3 = new Bundle();
            // The numeric code and the debug message are joined into the logged value so different
            // failures can be told apart in analytics.
            String details = billingResult.getResponseCode() + " " + billingResult.getDebugMessage();
            param3.putString("BuyItem", "Error " + details);
            this.analytics.logEvent("BuyB", param3);
            Toast.makeText(this.getApplicationContext(), "Some Error Occurred!", Toast.LENGTH_LONG).show();
            this.hideLoading();
        }

    }

    @Override
    public void onBackPressed() {
        // productDetails may still be null if the user leaves before the details query returns.
        if (productDetails != null) {
            productDetails.clear();
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws behind the system bars, which is why the insets listener below repositions back,
        // logo and privacy_text.
        WindowCompat.setDecorFitsSystemWindows(this.getWindow(), false);
        this.setContentView(R.layout.activity_pro_activation_subscription);
        ViewCompat.setOnApplyWindowInsetsListener(this.getWindow().getDecorView(), (view, windowInsets) -> {
            return this.applyWindowInsets(view, windowInsets);
        });
        // analytics and loadingLayout are assigned before any listener or billing callback is
        // registered, since logging and showLoading would throw a NullPointerException on unset
        // fields.
        this.analytics = FirebaseAnalytics.getInstance(this);
        this.loadingLayout = this.findViewById(R.id.loading);
        Bundle param2 = new Bundle();
        param2.putString("BuyButton", "StartProActivation");
        this.analytics.logEvent("BuyB", param2);
        this.findViewById(R.id.back).setOnClickListener((view) -> {
            this.onCloseClicked(view);
        });
        this.subscribeButton = this.findViewById(R.id.subsribeNow);
        this.priceText = this.findViewById(R.id.netAmount);
        this.subscribeButton.setOnClickListener(this::purchase);
        // The overlay stays up until onProductDetailsLoaded hides it, whether or not that query
        // succeeds.
        this.showLoading();
        // enablePendingPurchases lets pending purchases come through, which handlePurchases treats
        // as state 2; this activity is the PurchasesUpdatedListener.
        this.billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        BillingClientStateListener listener = new BillingClientStateListener() {
            private void showPrice(String price) {
                ProActivationSubscriptionActivity.this.priceText.setText(price);
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Bundle param2 = new Bundle();
                if (billingResult.getResponseCode() == 0) {
                    param2.putString("BuyButton", "Setup Billing: Done");
                    ProActivationSubscriptionActivity.this.analytics.logEvent("BuyB", param2);
                    // Owned subscriptions and product details are requested at the same time, and
                    // their callbacks may arrive in either order.
                    ProActivationSubscriptionActivity.this.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), (result, list) -> postProductList(result, list));
                    List productList = ListUtils.listOf(new QueryProductDetailsParams.Product[]{QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType("subs").build()});
                    QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
                    ProActivationSubscriptionActivity.this.billingClient.queryProductDetailsAsync(queryParams, (result, list) -> onProductDetailsLoaded(result, list));
                } else {
                    param2.putString("BuyButton", "Setup Billing: Error " + billingResult.getDebugMessage());
                    ProActivationSubscriptionActivity.this.analytics.logEvent("BuyB", param2);
                }
            }

            // A non-empty owned list is checked by handlePurchases; an empty one clears the pro
            // flag through onPurchaseFailed.
            private void handleProductList(List productList) {
                if (!productList.isEmpty()) {
                    ProActivationSubscriptionActivity.this.handlePurchases(productList);
                } else {
                    ProActivationSubscriptionActivity.this.onPurchaseFailed();
                }
            }

            // The billing result is ignored here; the list is moved to the main thread because
            // handlePurchases shows toasts and changes the overlay.
            private void postProductList(BillingResult billingResult, List productList) {
                (new Handler(Looper.getMainLooper())).post(() -> handleProductList(productList));
            }

            // Stores the list and hides loading before checking the response code. Products
            // without offers are skipped; for the rest only the first offer's first pricing phase
            // is read, and a price is shown only when that phase's ISO 8601 period is one month,
            // e.g. "P1M" with "$4.99" shows "$4.99/mo". Otherwise priceText keeps its existing
            // text.
            private void onProductDetailsLoaded(BillingResult billingResult, List list) {
                ProActivationSubscriptionActivity.this.productDetails = list;
                ProActivationSubscriptionActivity.this.hideLoading();
                if (billingResult.getResponseCode() == 0) {
                    Iterator iterator = list.iterator();

                    while (true) {
                        while (true) {
                            ProductDetails productDetails;
                            do {
                                if (!iterator.hasNext()) {
                                    return;
                                }

                                productDetails = (ProductDetails) iterator.next();
                            } while (productDetails.getSubscriptionOfferDetails() == null);

                            List pricingPhaseList = ((ProductDetails.SubscriptionOfferDetails) productDetails.getSubscriptionOfferDetails().get(0)).getPricingPhases().getPricingPhaseList();
                            // show the price of the monthly plan
                            if (((ProductDetails.PricingPhase) pricingPhaseList.get(0)).getBillingPeriod().equalsIgnoreCase("P1M")) {
                                String formattedPrice = ((ProductDetails.PricingPhase) pricingPhaseList.get(0)).getFormattedPrice() + "/mo";
                                // Posted to priceText so the text change runs on the UI thread.
                                ProActivationSubscriptionActivity.this.priceText.post(() -> {
                                    showPrice(formattedPrice);
                                });
                            }
                        }
                    }
                }
            }

            // No reconnect on disconnect; purchase rebuilds the client when it finds it not ready.
            @Override
            public void onBillingServiceDisconnected() {
            }
        };
        // The connection is asynchronous; the listener above runs when setup completes, after
        // onCreate has returned.
        this.billingClient.startConnection(listener);
        this.findViewById(R.id.terms_service).setOnClickListener((view) -> {
            this.openTermsOfService(view);
        });
        this.findViewById(R.id.privacy_policy).setOnClickListener((view) -> {
            this.openPrivacyPolicy(view);
        });
    }

    /**
     * billingClient may be the replacement built in purchase, so this ends whichever client is
     * current.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.billingClient != null) {
            this.billingClient.endConnection();
        }

    }

    /**
     * Bound to the subscribe button. When the client is not ready, the old one is ended and a new
     * one built with this activity as listener; once its setup succeeds the flow launches
     * directly, reusing whatever productDetails the first connection stored, so a null list ends
     * in the Purchase Item not Found branch.
     */
    public void purchase(View view) {
        if (billingClient.isReady()) {
            launchPurchaseFlow();
        } else {
            Bundle param2 = new Bundle();
            param2.putString("BuyButton", "BillingClient Not Ready");
            analytics.logEvent("BuyB", param2);
            billingClient.endConnection();
            billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == 0) {
                        ProActivationSubscriptionActivity.this.launchPurchaseFlow();
                        Bundle param2 = new Bundle();
                        param2.putString("BuyButton", "Setup Billing: Done");
                        ProActivationSubscriptionActivity.this.analytics.logEvent("BuyB", param2);
                    } else {
                        Bundle param2 = new Bundle();
                        String details = billingResult.getResponseCode() + " " + billingResult.getDebugMessage();
                        param2.putString("BuyButton", "Setup Billing: Error " + details);
                        ProActivationSubscriptionActivity.this.analytics.logEvent("BuyB", param2);
                        Toast.makeText(ProActivationSubscriptionActivity.this.getApplicationContext(), "Some Error Occurred!", Toast.LENGTH_LONG).show();
                    }

                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }

    }

    /**
     * Walks the list until the first purchase in state 1 (PURCHASED), handles that one and stops;
     * later items are not examined. Pending (2) and unspecified (0) purchases seen before it each
     * clear the pro flag with a toast, and any other state is skipped. A purchased item whose
     * signature fails ends processing without touching the pro flag.
     */
    void handlePurchases(List purchases) {
        Iterator iterator = purchases.iterator();

        while (true) {
            Purchase purchase;
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                purchase = (Purchase) iterator.next();
                if (purchase.getPurchaseState() == 2) {
                    Bundle param3 = new Bundle();
                    param3.putString("BuyItem", "Purchase is Pending");
                    this.analytics.logEvent("BuyB", param3);
                    Toast.makeText(this.getApplicationContext(), "Purchase is Pending. Please complete Transaction", Toast.LENGTH_LONG).show();
                    this.onPurchaseFailed();
                } else if (purchase.getPurchaseState() == 0) {
                    Bundle param3 = new Bundle();
                    param3.putString("BuyItem", "Purchase Status Unknown");
                    this.analytics.logEvent("BuyB", param3);
                    Toast.makeText(this.getApplicationContext(), "Purchase Status Unknown", Toast.LENGTH_LONG).show();
                    this.onPurchaseFailed();
                }
            } while (purchase.getPurchaseState() != 1);

            if (!this.verifySignature(purchase.getOriginalJson(), purchase.getSignature())) {
                Bundle param3 = new Bundle();
                param3.putString("BuyItem", "Error : Invalid Purchase");
                this.analytics.logEvent("BuyB", param3);
                Toast.makeText(this.getApplicationContext(), "Error : Invalid Purchase", Toast.LENGTH_LONG).show();
                break;
            }

            // Acknowledgement is asynchronous; a successful one reaches onPurchaseSuccess through
            // acknowledgeListener.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                this.billingClient.acknowledgePurchase(acknowledgePurchaseParams, this.acknowledgeListener);
            }

            // A user already marked pro gets no success pass here, so an already acknowledged
            // subscription found at startup leaves the screen open.
            if (!(new ProPreferences(this)).isPro()) {
                this.onPurchaseSuccess();
                Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.pro_text), Toast.LENGTH_LONG).show();
            }
            break;
        }

    }

    /**
     * Moves the already-owned query result to the main thread before onPurchasesQueried changes
     * the overlay.
     */
    private void onProductQueryResult(BillingResult billingResult, List list) {
        (new Handler(Looper.getMainLooper())).post(() -> {
            onPurchasesQueried(list);
        });
    }

    /**
     * loadingLayout is set only in onCreate after setContentView, so calling this or hideLoading
     * earlier would throw.
     */
    public void showLoading() {
        this.loadingLayout.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        this.loadingLayout.setVisibility(View.GONE);
    }
}
