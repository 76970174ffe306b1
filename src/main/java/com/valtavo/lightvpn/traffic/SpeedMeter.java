/*
 * Turns the byte counts sent and received over an elapsed time into per-second rates, and formats
 * each rate as a display value and unit. update stores the three rates in the public fields, then
 * refreshDisplays rewrites the matching SpeedText objects using the shared context. The
 * constructor runs the same refresh, so all three texts start from a rate of zero.
 */
package com.valtavo.lightvpn.traffic;

import android.content.Context;

import com.valtavo.lightvpn.R;

import java.util.Locale;

public class SpeedMeter {
    public long totalRate = 0;
    public long uploadRate = 0;
    public long downloadRate = 0;
    private Context context;

    public SpeedText totalSpeed = new SpeedText();
    public SpeedText uploadSpeed = new SpeedText();
    public SpeedText downloadSpeed = new SpeedText();
    private boolean useBits = false;

    public class SpeedText {
        public String unit;
        public String value;

        /**
         * Below 1,000,000 the value is whole kilo units, so 2,500 gives "2". Below 10,000,000 it
         * is mega with one decimal, so 4,200,000 gives "4.2". Below 100,000,000 it is whole mega,
         * so 25,000,000 gives "25". Anything larger shows the plus99 resource.
         */
        private void formatRate(long rate) {

            // With no context, unit and value keep their previous contents, which are null at
            // first.
            if (null == context) {
                return;
            }

            if (useBits) {
                rate *= 8;
            }

            long divider;

            if (rate < 1000000) {
                unit = context.getString(useBits ? R.string.kbps : R.string.kBps);
                divider = 1000;
            } else if (rate >= 1000000) {
                unit = context.getString(useBits ? R.string.Mbps : R.string.MBps);
                divider = 1000000;

                if(rate < 10000000L) {
                    value = String.format(Locale.ENGLISH, "%.1f", rate / (double) divider);
                    return;
                }

                if(rate >= 100000000L) {
                    value = context.getString(R.string.plus99);
                    return;
                }
            } else {
                value = context.getString(R.string.dash);
                unit = context.getString(R.string.dash);

                return;
            }

            value = String.valueOf(rate / divider);
        }
    }

    public SpeedMeter(Context context) {
        this.context = context;

        this.refreshDisplays();
    }

    private void refreshDisplays() {

        totalSpeed.formatRate(totalRate);
        uploadSpeed.formatRate(uploadRate);
        downloadSpeed.formatRate(downloadRate);
    }

    // Rates are the byte counts scaled by 1000 over the elapsed value.
    public void update(long elapsedMillis, long txTotal, long rxTotal) {

        long totalRate;
        long downloadRate = 0;
        long uploadRate = 0;

        // A zero or negative interval leaves every rate at 0 instead of dividing by it. Example:
        // 3,000 bytes sent and 5,000 received over 2,000 ms give a total of 4,000, an upload of
        // 1,500 and a download of 2,500, each truncated by integer division.
        if (elapsedMillis > 0) {
            totalRate = (txTotal + rxTotal) * 1000 / elapsedMillis;
            uploadRate = txTotal * 1000 / elapsedMillis;
            downloadRate = rxTotal * 1000 / elapsedMillis;
        } else {
            totalRate = 0;
        }

        this.totalRate = totalRate;
        this.uploadRate = uploadRate;
        this.downloadRate = downloadRate;

        refreshDisplays();
    }
}
