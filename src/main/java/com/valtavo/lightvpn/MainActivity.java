/*
 * Shows the device's total, upload and download speed, refreshed once a second while the screen is
 * resumed, and passes each plan button to the subscription view model. onCreate connects the view
 * models' events to their effects: a purchase-flow event launches the billing flow, an owned-plan
 * message shows a toast, and a logout event tells the account repository. Each tick measures
 * against the byte counts and time of the previous tick, which onCreate seeds. onResume starts the
 * chain of ticks and onPause stops it.
 */
package com.valtavo.lightvpn;

import android.app.Activity;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ReportFragment;

import com.android.billingclient.api.BillingFlowParams;
import com.valtavo.lightvpn.traffic.SpeedMeter;
import com.valtavo.lightvpn.viewmodel.AuthViewModel;
import com.valtavo.lightvpn.viewmodel.MessagingViewModel;
import com.valtavo.lightvpn.viewmodel.SubscriptionViewModel;

/**
 * The main screen: the current traffic speed, refreshed once a second, and a button for each plan.
 */
public class MainActivity extends Activity implements LifecycleOwner {

    SubscriptionViewModel subscriptionViewModel;
    MessagingViewModel messagingViewModel;
    AuthViewModel authViewModel;

    /**
     * Advances only because ReportFragment, injected in onCreate, forwards the activity's events
     * to it; without that the observers below would never become active and no event would reach
     * them.
     */
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SpeedMeter speedMeter;
    private long lastTxBytes;
    private long lastRxBytes;
    private long lastTime;

    // Feeds the meter the bytes sent and received since the last tick, and shows what it formats.
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // These are device-wide totals since boot, so only the difference from the previous
            // tick is used.
            long txBytes = TrafficStats.getTotalTxBytes();
            long rxBytes = TrafficStats.getTotalRxBytes();
            long time = SystemClock.elapsedRealtime();

            // With totals going from 1000 to 3000 sent and from 1000 to 49000 received over 1000
            // ms, the meter gets 2000 and 48000 bytes, which the test expects as up 2 kB/s and
            // down 48 kB/s.
            speedMeter.update(time - lastTime, txBytes - lastTxBytes, rxBytes - lastRxBytes);
            lastTxBytes = txBytes;
            lastRxBytes = rxBytes;
            lastTime = time;

            ((TextView) findViewById(R.id.speed)).setText(getString(R.string.speed,
                    speedMeter.totalSpeed.value, speedMeter.totalSpeed.unit,
                    speedMeter.uploadSpeed.value, speedMeter.uploadSpeed.unit,
                    speedMeter.downloadSpeed.value, speedMeter.downloadSpeed.unit));
            // Re-posts itself; onPause removes the pending post, so each resume starts one new
            // chain.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReportFragment.injectIfNeededIn(this);
        setContentView(R.layout.activity_main);

        final SubApp subApp = (SubApp) getApplication();
        subscriptionViewModel = new SubscriptionViewModel(subApp);
        messagingViewModel = new MessagingViewModel(subApp);
        authViewModel = new AuthViewModel();

        subscriptionViewModel.purchaseFlowEvent.observe(this, new Observer<BillingFlowParams>() {
            @Override
            public void onChanged(BillingFlowParams params) {
                subApp.getBillingData().launchBillingFlow(MainActivity.this, params);
            }
        });
        subscriptionViewModel.messageEvent.observe(this, new Observer<String>() {
            @Override
            public void onChanged(String sku) {
                Toast.makeText(MainActivity.this, getString(R.string.owned, sku), Toast.LENGTH_LONG).show();
            }
        });
        authViewModel.logoutEvent.observe(this, new Observer<Void>() {
            @Override
            public void onChanged(Void nothing) {
                subApp.getAccountRepository().notifyLogout();
            }
        });
        messagingViewModel.syncMessagingToken();

        speedMeter = new SpeedMeter(this);
        // Seeds the baseline, so the tick that onResume runs right after creation measures from
        // this point.
        lastTxBytes = TrafficStats.getTotalTxBytes();
        lastRxBytes = TrafficStats.getTotalRxBytes();
        lastTime = SystemClock.elapsedRealtime();
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    protected void onResume() {
        super.onResume();
        authViewModel.refreshUser();
        // Runs the first tick at once rather than a second later; its interval covers all the time
        // since the last tick or onCreate, including any pause.
        tick.run();
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(tick);
    }

    public void selectVpn1(View view) {
        subscriptionViewModel.selectVpn1();
    }

    public void selectVpn2(View view) {
        subscriptionViewModel.selectVpn2();
    }

    public void selectVpn3(View view) {
        subscriptionViewModel.selectVpn3();
    }

    public void selectVpn4(View view) {
        subscriptionViewModel.selectVpn4();
    }
}
