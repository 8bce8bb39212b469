package its.myapps.haircolorchanger.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import its.myapps.haircolorchanger.OpenWebPage;
import its.myapps.haircolorchanger.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import pro.ProChecker;

@RunWith(RobolectricTestRunner.class)
public class ProActivationSubscriptionActivityTest {

    @After
    public void clearBilling() {
        // These are static lists, so offers and purchases are cleared after each test and cannot
        // reach the next one.
        BillingClient.OFFERED_PRODUCT_DETAILS.clear();
        BillingClient.OWNED_PURCHASES.clear();
    }

    private static ProActivationSubscriptionActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProActivationSubscriptionActivity.class);
        ProActivationSubscriptionActivity screen =
                Robolectric.buildActivity(ProActivationSubscriptionActivity.class, intent).setup().get();
        // Billing results are posted to the main looper during setup; idling makes the screen show
        // them before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static boolean isPro(ProActivationSubscriptionActivity screen) {
        return new ProChecker(screen).isPro();
    }

    private static void offer(String period) throws Exception {
        // One product with one offer and a single pricing phase; the billingPeriod decides what
        // the price line shows.
        BillingClient.OFFERED_PRODUCT_DETAILS.add(new ProductDetails("{\"productId\":\"prod_hair_pro.1\","
                + "\"subscriptionOfferDetails\":[{\"offerIdToken\":\"t\",\"pricingPhases\":"
                + "[{\"billingPeriod\":\"" + period + "\",\"formattedPrice\":\"$1.99\"}]}]}"));
    }

    @Test
    public void showsTheMonthlyPriceAndAnUnpaidSubscribeLeavesTheUserFree() throws Exception {
        // P1M is one month, shown as the price followed by "/mo".
        offer("P1M");
        ProActivationSubscriptionActivity screen = open();
        assertEquals(View.GONE, screen.findViewById(R.id.loading).getVisibility());
        assertEquals("$1.99/mo", ((TextView) screen.findViewById(R.id.netAmount)).getText().toString());

        screen.findViewById(R.id.subsribeNow).performClick();
        // The loading view shows until the purchase flow answers; no purchase completes, so it
        // hides again and the user stays free.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loading).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, screen.findViewById(R.id.loading).getVisibility());
        assertFalse(isPro(screen));
        screen.findViewById(R.id.back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutAProductSubscribingSaysNotFoundAndTheLinksOpenTheirPages() throws Exception {
        offer("P1Y");
        ProActivationSubscriptionActivity screen = open();
        // Only a monthly period fills the price; with P1Y the line stays empty.
        assertEquals("", ((TextView) screen.findViewById(R.id.netAmount)).getText().toString());
        // Opened again with no product offered, which is the case this test covers.
        BillingClient.OFFERED_PRODUCT_DETAILS.clear();
        screen = open();
        assertEquals(View.GONE, screen.findViewById(R.id.loading).getVisibility());

        screen.findViewById(R.id.subsribeNow).performClick();
        assertEquals("Purchase Item not Found", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.loading).getVisibility());
        assertEquals(457851, shadowOf(screen).getResultCode());
        assertFalse(isPro(screen));

        int[] links = {R.id.terms_service, R.id.privacy_policy};
        String[] pages = {"terms-of-service", "privacy-policy"};
        for (int i = 0; i < 2; i++) {
            screen.findViewById(links[i]).performClick();
            Intent web = shadowOf(screen).getNextStartedActivity();
            assertEquals(OpenWebPage.class.getName(), web.getComponent().getClassName());
            assertEquals("https://app.example/" + pages[i], web.getDataString());
        }
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aBoughtPurchaseSignedByAnotherKeyOrAPendingOneLeavesTheUserFree() throws Exception {
        // purchaseState 0 with acknowledged false, signed below with a key of its own.
        String bought = "{\"purchaseState\":0,\"purchaseToken\":\"tok\",\"acknowledged\":false}";
        // A fresh key pair gives a valid RSA signature, but from a key the app does not hold, so
        // the purchase must be rejected as invalid.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(generator.generateKeyPair().getPrivate());
        signer.update(bought.getBytes("UTF-8"));
        BillingClient.OWNED_PURCHASES.add(new Purchase(bought, Base64.getEncoder().encodeToString(signer.sign())));
        ProActivationSubscriptionActivity screen = open();
        assertEquals("Error : Invalid Purchase", ShadowToast.getTextOfLatestToast());
        assertFalse(isPro(screen));

        BillingClient.OWNED_PURCHASES.clear();
        // With state 4 the screen shows the pending message, hides the loading view and leaves the
        // user free.
        BillingClient.OWNED_PURCHASES.add(new Purchase("{\"purchaseState\":4,\"purchaseToken\":\"tok\"}", "sig"));
        screen = open();
        assertEquals("Purchase is Pending. Please complete Transaction", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.loading).getVisibility());
        assertFalse(isPro(screen));
    }
}
