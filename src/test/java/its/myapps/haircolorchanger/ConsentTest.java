package its.myapps.haircolorchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import its.myapps.haircolorchanger.inapp.ProActivationSubscriptionActivity;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    @Test
    public void firstStartAsksConsentThenOpensThePicker() {
        // Granted beforehand, so the permission request reports true.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent consent = shadowOf(launcher).getNextStartedActivityForResult().intent;
        Main2Activity main2 = Robolectric.buildActivity(Main2Activity.class, consent).setup().get();
        assertVisible(main2, R.id.gdpr_content, true);
        assertVisible(main2, R.id.progressBar3, false);

        // Back does not close the consent screen.
        main2.onBackPressed();
        assertFalse(main2.isFinishing());
        main2.findViewById(R.id.personalize).performClick();
        assertVisible(main2, R.id.gdpr_content, false);
        assertVisible(main2, R.id.gdpr_content_yes, true);
        main2.findViewById(R.id.close_window).performClick();
        assertTrue(main2.isFinishing());

        // A cancelled consent still leads on to the picker.
        shadowOf(launcher).receiveResult(consent, Activity.RESULT_CANCELED, null);
        // Idle so that the result callback runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_PICK, shadowOf(launcher).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void offlineShowsRetryThatLoadsOnceOnline() {
        ConnectivityManager cm = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the consent screen shows only the retry panel.
        shadowOf(cm).setActiveNetworkInfo(null);
        Main2Activity main2 = Robolectric.buildActivity(Main2Activity.class).setup().get();
        assertEquals("Error: Something went wrong.", ShadowToast.getTextOfLatestToast());
        assertVisible(main2, R.id.retry_content, true);
        assertVisible(main2, R.id.gdpr_content, false);

        // The reset proves that the next toast comes from the retry.
        ShadowToast.reset();
        main2.findViewById(R.id.retry).performClick();
        assertEquals("Error: Something went wrong.", ShadowToast.getTextOfLatestToast());
        assertVisible(main2, R.id.retry_content, true);

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        main2.findViewById(R.id.retry).performClick();
        assertVisible(main2, R.id.retry_content, false);
        assertVisible(main2, R.id.progressBar3, false);
        assertVisible(main2, R.id.gdpr_content, true);
    }

    @Test
    public void launcherSkipsConsentOnlyOnceAnAnswerIsStored() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Main2Activity main2 = Robolectric.buildActivity(Main2Activity.class).setup().get();
        // Closing without an answer stores nothing, so the launcher asks for consent again.
        main2.findViewById(R.id.close_window).performClick();
        assertEquals(Main2Activity.class.getName(), nextLaunch().getComponent().getClassName());

        main2 = Robolectric.buildActivity(Main2Activity.class).setup().get();
        // This answer is stored, so the next launcher goes straight to the picker.
        main2.findViewById(R.id.non_personalize).performClick();
        assertVisible(main2, R.id.gdpr_content, false);
        assertVisible(main2, R.id.gdpr_content_no, true);
        assertEquals(Intent.ACTION_PICK, nextLaunch().getAction());
    }

    @Test
    public void policyAndTermsOpenTheirPagesThroughPrivacyP() {
        Main2Activity main2 = Robolectric.buildActivity(Main2Activity.class).setup().get();
        main2.findViewById(R.id.privacy_policy).performClick();
        OpenWebPage page = openPage(shadowOf(main2).getNextStartedActivity());
        assertEquals("https://app.example/privacy-policy", shadowOf(webView(page)).getLastLoadedUrl());

        main2.findViewById(R.id.terms_of_service).performClick();
        page = openPage(shadowOf(main2).getNextStartedActivity());
        assertEquals("https://app.example/terms-of-service", shadowOf(webView(page)).getLastLoadedUrl());
        assertEquals("Terms of service", page.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void proScreenResult457851ClosesConsentOtherResultsDoNot() {
        Main2Activity main2 = Robolectric.buildActivity(Main2Activity.class).setup().get();
        main2.findViewById(R.id.pay_for_ad).performClick();
        Intent pay = shadowOf(main2).getNextStartedActivityForResult().intent;
        assertEquals(ProActivationSubscriptionActivity.class.getName(), pay.getComponent().getClassName());
        shadowOf(main2).receiveResult(pay, Activity.RESULT_CANCELED, null);
        assertFalse(main2.isFinishing());

        main2.findViewById(R.id.pay_for_ad).performClick();
        pay = shadowOf(main2).getNextStartedActivityForResult().intent;
        shadowOf(main2).receiveResult(pay, 457851, null);
        assertTrue(main2.isFinishing());
    }

    /**
     * Each new launcher reads whatever answer is stored at that moment.
     */
    private static Intent nextLaunch() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        return shadowOf(launcher).getNextStartedActivityForResult().intent;
    }

    // Android's way: the package manager picks the activity that filters the implicit intent.
    private static OpenWebPage openPage(Intent intent) {
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo;
        // The implicit intent must resolve to this app's OpenWebPage.
        assertEquals(OpenWebPage.class.getName(), info.name);
        intent.setComponent(new ComponentName(info.packageName, info.name));
        return Robolectric.buildActivity(OpenWebPage.class, intent).setup().get();
    }

    private static WebView webView(Activity page) {
        // The WebView is expected as the first child of the content view.
        return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void assertVisible(Activity activity, int id, boolean visible) {
        // Hidden here means GONE, not INVISIBLE.
        assertEquals(visible ? View.VISIBLE : View.GONE, activity.findViewById(id).getVisibility());
    }
}
