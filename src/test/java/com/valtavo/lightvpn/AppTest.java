/*
 * Drives the whole app under Robolectric against in-memory sign-in, billing and database classes.
 * The speed display and meter formatting, account switching and logout, messaging sync, the choice
 * of purchase flow, one-shot events and batched writes are each checked from the outside. The
 * database tree, the sign-in state and the application's repository outlive each test, so each
 * test signs in a fresh uid. Repository work runs on SubApp's single executor thread and posts
 * results to the main looper, so tests call settle, or idle the looper, before asserting.
 */
package com.valtavo.lightvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.valtavo.lightvpn.billing.BillingData;
import com.valtavo.lightvpn.repository.PurchaseRepository;
import com.valtavo.lightvpn.traffic.SpeedMeter;
import com.valtavo.lightvpn.viewmodel.AuthViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Static, so it counts across tests: the first gets user1, the next user2, keeping each test's
     * records apart in the shared tree.
     */
    private static int users;
    private String uid;

    @Before
    public void signIn() {
        uid = "user" + ++users;
        FirebaseAuth.getInstance().signIn(uid);
    }

    private SubApp app() {
        // Assumes the test application is SubApp; the cast fails otherwise.
        return (SubApp) RuntimeEnvironment.getApplication();
    }

    private PurchaseRepository repository() {
        return app().getAccountRepository();
    }

    private static Object backend(String path) {
        return FirebaseDatabase.getInstance().getReference(path).getValue();
    }

    private static Map<String, Object> record(String sku, boolean flag, String flagName) {
        Map<String, Object> record = new HashMap<>();
        record.put("sku", sku);
        record.put(flagName, flag);
        return record;
    }

    // Runs what the repository queued, then what was posted to the main thread.
    private static void settle() throws InterruptedException {
        // The executor has one thread, so this latch task runs only after every task queued before
        // it; tasks queued later, such as from the main looper idle below, are not waited for.
        final CountDownLatch done = new CountDownLatch(1);
        SubApp.appExecutors.executor.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        // The return value is ignored, so a stuck executor lets the test go on after 5 seconds and
        // fail on its asserts instead of hanging.
        done.await(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appStartsOnMainScreen() {
        // setup runs create, start and resume, so the first tick has already drawn the speed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.subscriptionViewModel);
        assertNotNull(activity.messagingViewModel);
        assertNotNull(activity.authViewModel);
        // Prints the text only; nothing is asserted about it.
        System.out.println("Main screen: " + ((TextView) activity.findViewById(R.id.speed)).getText());
    }

    @Test
    public void speedShowsTrafficOfTheLastSecond() {
        // The baseline is 1000 bytes each way at creation; one second later 2000 more were sent
        // and 48000 more received, 50000 bytes in all, which is expected as 50 kB/s, so a kB here
        // is 1000 bytes.
        ShadowTrafficStats.setTotalTxBytes(1000);
        ShadowTrafficStats.setTotalRxBytes(1000);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ShadowTrafficStats.setTotalTxBytes(3000);
        ShadowTrafficStats.setTotalRxBytes(49000);
        // Advancing the looper clock one second runs the tick that onResume posted and moves
        // elapsedRealtime by the same 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("50 kB/s (up 2 kB/s, down 48 kB/s)",
                ((TextView) activity.findViewById(R.id.speed)).getText().toString());
    }

    @Test
    public void accountChangeLogsOutTheOldAccount() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // Resuming the activity has already synced the messaging token under the first uid.
        assertNotNull(backend(uid + "/token"));

        // Switching accounts and then pausing and resuming makes refreshUser see a different user,
        // which fires the logout event; the asserts expect the old account's token gone and the
        // login state false.
        FirebaseAuth.getInstance().signIn("other" + uid);
        controller.pause().resume();
        settle();

        assertNull(backend(uid + "/token"));
        assertEquals(false, repository().getLoginState().getValue());
    }

    @Test
    public void messagingFetchesAccountSyncsTokenAndSavesPreference() throws Exception {
        // Seeded before the activity exists; the activity's messaging sync is expected to fetch
        // this record.
        FirebaseDatabase.getInstance().getReference(uid + "/purchases")
                .setValue(Arrays.asList(record("vpn2", false, "usedByOtherAccount")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.messagingViewModel.saveValue("theme", "dark");
        settle();

        assertEquals("vpn2", repository().getServerPurchases().getValue().get(0).sku);
        // The token written is the one the instance-ID service hands out for this install.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), backend(uid + "/token"));
        assertEquals("dark", backend(uid + "/preferences/theme"));
    }

    @Test
    public void planButtonLaunchesPurchaseFlow() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Nothing is owned, so plan 2 is expected to launch a fresh flow with no old sku.
        activity.findViewById(R.id.vpn2).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        BillingFlowParams launched = app().getBillingData().billingClient.launched;
        assertEquals("vpn2", launched.skuDetails.sku);
        assertNull(launched.oldSku);
    }

    @Test
    public void accountDataComesFromTheBackendRecord() {
        // Each status record's sku is set to its own key name, so the asserts can tell the four
        // records apart.
        for (String key : new String[] {"status", "pending", "renewal", "trial"}) {
            FirebaseDatabase.getInstance().getReference(uid + "/" + key).setValue(record(key, true, "active"));
        }
        FirebaseDatabase.getInstance().getReference(uid + "/purchases")
                .setValue(Arrays.asList(record("vpn4", true, "usedByOtherAccount")));

        repository().refreshStatus();
        repository().fetchAccount();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(true, repository().getLoginState().getValue());
        assertEquals("status", repository().getSubscriptionStatus().getValue().sku);
        assertEquals(true, repository().getSubscriptionStatus().getValue().active);
        assertEquals("pending", repository().getPendingPurchase().getValue().sku);
        assertEquals("renewal", repository().getRenewalStatus().getValue().sku);
        assertEquals("trial", repository().getTrialStatus().getValue().sku);
        assertEquals(true, repository().getServerPurchases().getValue().get(0).usedByOtherAccount);
    }

    @Test
    public void ownedPlanMessageReachesOneObserverOnce() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Marking vpn3 as owned before the tap makes the view model send its message instead of a
        // flow.
        app().getBillingData().ownedPurchases.setValue(Arrays.asList(new Purchase("vpn3")));

        activity.findViewById(R.id.vpn3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final List<String> late = new ArrayList<>();
        // An observer added after the message was delivered must get nothing; the event reaches
        // only the observer active when it fired, once.
        activity.subscriptionViewModel.messageEvent.observe(activity, new Observer<String>() {
            @Override
            public void onChanged(String sku) {
                late.add(sku);
            }
        });

        assertEquals("You already own vpn3", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(0, late.size());
    }

    @Test
    public void speedMeterFormatsEachRange() {
        SpeedMeter meter = new SpeedMeter(app());

        // 38100 bytes over 1500 ms is 25400 B/s, expected as 25 kB/s, while the zero download
        // shows as 0.
        meter.update(1500, 38100, 0);
        assertEquals("25 kB/s 0", meter.uploadSpeed.value + " " + meter.uploadSpeed.unit + " " + meter.downloadSpeed.value);
        // 2500000 B/s is expected with one decimal, 2.5 MB/s, and 45000000 B/s as a whole number.
        meter.update(1000, 0, 2500000);
        assertEquals("2.5 MB/s", meter.downloadSpeed.value + " " + meter.downloadSpeed.unit);
        meter.update(1000, 45000000, 0);
        assertEquals("45 MB/s", meter.totalSpeed.value + " " + meter.totalSpeed.unit);
        // 100000000 B/s is expected to cap at 99+.
        meter.update(1000, 100000000, 0);
        assertEquals("99+", meter.totalSpeed.value);
        // A zero interval is expected to give 0 kB/s.
        meter.update(0, 5000, 5000);
        assertEquals("0 kB/s", meter.totalSpeed.value + " " + meter.totalSpeed.unit);
    }

    // The flow that tapping plan 2 launches, as "sku<oldSku>", or "none", for the plans owned on
    // the device and the purchases on the server.
    private String planTwoFlow(MainActivity activity, List<Purchase> device, List<?> server) {
        BillingData billing = app().getBillingData();
        billing.ownedPurchases.setValue(device);
        // Cleared so that a null after the tap means this call launched no flow.
        billing.billingClient.launched = null;
        // A null list removes the purchases node, so the account then has no server purchases.
        FirebaseDatabase.getInstance().getReference(uid + "/purchases").setValue(server);
        // fetchAccount posts the server list; idling the looper delivers it before the tap.
        repository().fetchAccount();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.vpn2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BillingFlowParams launched = billing.billingClient.launched;
        return launched == null ? "none" : launched.skuDetails.sku + "<" + launched.oldSku + ">";
    }

    @Test
    public void planChoiceFollowsDeviceAndServerOwnership() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Purchase> vpn1 = Arrays.asList(new Purchase("vpn1"));
        List<Purchase> vpn2And3 = Arrays.asList(new Purchase("vpn2"), new Purchase("vpn3"));
        List<Purchase> none = new ArrayList<>();

        // Plan 2 owned on the device, with or without the server record, launches nothing.
        assertEquals("none", planTwoFlow(activity, vpn2And3, Arrays.asList(record("vpn2", false, "usedByOtherAccount"))));
        assertEquals("none", planTwoFlow(activity, vpn2And3, null));
        // Plan 2 on the server alone also launches nothing.
        assertEquals("none", planTwoFlow(activity, none, Arrays.asList(record("vpn2", false, "usedByOtherAccount"))));
        // Owning vpn1 on the device, with a server record not used by another account, makes the
        // flow an upgrade that replaces vpn1.
        assertEquals("vpn2<vpn1>", planTwoFlow(activity, vpn1, Arrays.asList(record("vpn1", false, "usedByOtherAccount"))));
        // Without a usable server record, whether missing or used by another account, the flow has
        // no old sku.
        assertEquals("vpn2<null>", planTwoFlow(activity, vpn1, null));
        assertEquals("vpn2<null>", planTwoFlow(activity, vpn1, Arrays.asList(record("vpn1", true, "usedByOtherAccount"))));
        // With no sku details at all, no flow can be built.
        app().getBillingData().skuDetailsMap.setValue(null);
        assertEquals("none", planTwoFlow(activity, none, null));
    }

    @Test
    public void logoutEventFiresOnlyWhenTheUserChanges() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signOut();
        AuthViewModel viewModel = new AuthViewModel();
        final List<Void> events = new ArrayList<>();
        viewModel.logoutEvent.observe(Robolectric.buildActivity(MainActivity.class).setup().get(), new Observer<Void>() {
            @Override
            public void onChanged(Void nothing) {
                events.add(nothing);
            }
        });

        // Starting signed out, signing in a, out, a, a again and then b fires the event only on
        // the step to b: neither a first sign-in, a sign-out nor a repeat of the same user counts.
        for (String user : new String[] {"a", null, "a", "a", "b"}) {
            // Flushes anything posted by the previous step before the next change.
            shadowOf(Looper.getMainLooper()).idle();
            if (user == null) {
                auth.signOut();
            } else {
                auth.signIn(user);
            }
            viewModel.refreshUser();
            assertEquals("b".equals(user) ? 1 : 0, events.size());
        }
    }

    @Test
    public void writesWaitForEndSyncAndNeedASignedInUser() throws Exception {
        repository().beginSync();
        repository().saveToken("token");
        repository().savePreference("theme", "dark");
        settle();
        // Nothing reaches the tree under the uid until endSync.
        assertNull(backend(uid));

        repository().endSync();
        settle();
        assertEquals("token", backend(uid + "/token"));
        assertEquals("dark", backend(uid + "/preferences/theme"));

        FirebaseAuth.getInstance().signOut();
        // Snapshots the whole tree as text; signed-out writes must leave it unchanged, and
        // refreshStatus must post false.
        String before = String.valueOf(backend(""));
        repository().saveToken("other");
        repository().savePreference("theme", "light");
        repository().refreshStatus();
        settle();
        assertEquals(before, String.valueOf(backend("")));
        assertEquals(false, repository().getLoginState().getValue());
    }
}
