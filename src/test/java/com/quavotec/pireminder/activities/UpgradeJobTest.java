/*
 * Drives the upgrade screen in Robolectric against a local backend server. Each test logs a user
 * in on that server (or relaunches as the guest), opens the pricing deep link through the splash
 * screen, and waits until UpgradeActivity holds three plans with a store price on the second one.
 * A plan card is read by binding a fresh view holder from the activity's adapter. Purchases are
 * pushed straight into the activity's billing manager as store callbacks, and the backend decides
 * whether a purchase counts. The billing client is reset in both setUp and tearDown, so store
 * state does not carry from one test to the next.
 */
package com.quavotec.pireminder.activities;

import com.quavotec.pireminder.services.GuestFixture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.FrameLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.model.UpgradePlan;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import app.rules.adapter.PlanAdapter;
import host.PhoneHost;
import standin.BackendServer;

/** Job 19: plans from the backend with store prices, a purchase, and its verification on the backend. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeJobTest {
    /**
     * Both fields are set anew in setUp before each test, and server is stopped again in tearDown.
     */
    private PiReminderApp app;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        app = (PiReminderApp) RuntimeEnvironment.getApplication();
        PhoneHost.startProviders(app);
        // startServer also points the app's API and Google base system properties at this server's
        // port, so it must run before any screen sends a request.
        server = StandinAccount.startServer();
        BillingClient.resetForTesting(); // the store lists the app's catalog
    }

    @After
    public void tearDown() {
        // Each test's server is started with port 0 and stopped here, so no test talks to a server
        // left over from an earlier one.
        server.stop();
        BillingClient.resetForTesting();
    }

    /** Opens the pricing page from its link, as the app routes it, and waits for plans and prices. */
    private UpgradeActivity openPricing() throws Exception {
        // The splash screen receives the pricing URI as a VIEW intent and routes it onward. The
        // test therefore reads the activity the splash screen started and builds that activity
        // from the same intent.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("sampleapp://pricing"))).setup();
        // Idling runs anything the splash screen posted, so its start of the next activity is
        // recorded before it is read.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), next.getComponent().getClassName());
        final UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, next).setup().get();
        // Both conditions are needed: the backend's plan list can arrive before the store prices
        // are merged in. If they never hold, idleUntil gives up after ten seconds and the
        // assertions below fail.
        StandinAccount.idleUntil(() -> upgrade.plans.size() == 3 && upgrade.plans.get(1).getPrice() != null);
        return upgrade;
    }

    /** The card of one plan as the list binds it. */
    private static PlanAdapter.PlanViewHolder card(UpgradeActivity upgrade, int position) {
        // The holder gets a throwaway parent and view type 0, and it is bound to the adapter's
        // data at the moment of the call. Tests call card again after the data changes instead of
        // keeping an old holder.
        PlanAdapter.PlanViewHolder holder = upgrade.adapter.createViewHolder(new FrameLayout(upgrade), 0);
        upgrade.adapter.bindViewHolder(holder, position);
        return holder;
    }

    /**
     * The order id is built from the token, for example token t1 gives GPA.t1, and productIds
     * holds the one product.
     */
    private static Purchase purchase(String product, String token) throws Exception {
        return new Purchase(new JSONObject().put("orderId", "GPA." + token).put("purchaseToken", token)
                .put("productIds", new JSONArray().put(product)).toString(), "");
    }

    @Test
    public void thePricingLinkShowsTheBackendPlansWithStorePrices() throws Exception {
        StandinAccount.logIn(app, server, "ann@mail.example");
        UpgradeActivity upgrade = openPricing();

        // The backend's order is free, plus, buzz at indices 0 to 2. The purchase test relies on
        // this when it uses card 1 for plus and card 2 for buzz.
        assertEquals(Arrays.asList("free", "plus", "buzz"), Arrays.asList(upgrade.plans.get(0).getName(),
                upgrade.plans.get(1).getName(), upgrade.plans.get(2).getName()));
        UpgradePlan plus = upgrade.plans.get(1);
        assertEquals("$9.99", plus.getPrice());
        // The period form adds the yearly suffix to the store price, so $9.99 becomes $9.99/year.
        assertEquals("$9.99/year", plus.getPriceWithPeriod());
        assertEquals("plus", plus.getProductDetails().getProductId());
        assertEquals("Buy for $9.99", card(upgrade, 1).purchaseButton.getText().toString());
    }

    @Test
    public void aPurchaseCountsOnlyOnceTheBackendVerifiedIt() throws Exception {
        StandinAccount.logIn(app, server, "ann@mail.example");
        final UpgradeActivity upgrade = openPricing();

        // the store stand-in takes no payment: the flow ends without a purchase, the plan stays free
        card(upgrade, 1).purchaseButton.performClick();
        // Idling runs whatever the click posted. No purchase is reported, so hasActivePlan must
        // still be false.
        ShadowLooper.idleMainLooper();
        assertFalse(UpgradeActivity.hasActivePlan(upgrade, false));

        // a purchase the store did not confirm is refused by the backend
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // This is a successful store callback for token t1, but t1 was never confirmed on the
        // backend, so verification refuses it.
        upgrade.billingManager.onPurchasesUpdated(ok, Collections.singletonList(purchase("plus", "t1")));
        // The progress dialog closing marks the end of the verification round trip, so the plan is
        // checked only after the backend has answered.
        StandinAccount.idleUntil(() -> !upgrade.progressDialog.isShowing());
        assertFalse(UpgradeActivity.hasActivePlan(upgrade, false));
        assertEquals("free", PiReminderApp.getLoggedInUserPlan(app).getPlan());

        // once the store confirmed it, the backend activates the plan and the app takes it
        StandinAccount.post("http://127.0.0.1:" + server.port() + "/_store/confirm",
                new JSONObject().put("purchase_token", "t2").put("product_id", "plus"), null);
        // Token t2 was registered at the backend's /_store/confirm endpoint just above, so this
        // same callback now passes verification.
        upgrade.billingManager.onPurchasesUpdated(ok, Collections.singletonList(purchase("plus", "t2")));
        // The toast shows that the app took the plan. Waiting for it keeps the assertions from
        // running before the answer is handled on the main looper.
        StandinAccount.idleUntil(() -> "Plan Updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Plan Updated", ShadowToast.getTextOfLatestToast());
        assertEquals("plus", PiReminderApp.getLoggedInUserPlan(app).getPlan());
        assertTrue(UpgradeActivity.hasActivePlan(upgrade, false));

        // the plans fetched again read as Ann's own: Plus to manage, Buzz on offer
        StandinAccount.idleUntil(() -> "Manage Plan".equals(card(upgrade, 1).purchaseButton.getText().toString()));
        // The wait above builds a new card on each round, because the plans are fetched again
        // after the update. Plus now offers Manage Plan, while buzz keeps its store price of
        // $19.99.
        assertEquals("Manage Plan", card(upgrade, 1).purchaseButton.getText().toString());
        assertEquals("Buy for $19.99", card(upgrade, 2).purchaseButton.getText().toString());
    }

    @Test
    public void offlineUsersAreSentToLogInInsteadOfTheStore() throws Exception {
        // relaunchAsGuest stores the guest with the offline API key and runs onCreate again, so
        // the app starts as it would after Use offline.
        GuestFixture.relaunchAsGuest(app);
        UpgradeActivity upgrade = openPricing();

        card(upgrade, 1).purchaseButton.performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginRegisterActivity.class.getName(), next.getComponent().getClassName());
        // A guest's click must not reach the billing flow. The next started activity is the login
        // screen, with the force-login flag set.
        assertTrue(next.getBooleanExtra("EXTRA_FORCE_LOGIN", false));
    }
}
