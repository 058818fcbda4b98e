package de.pelrenor.hotspotflat.feature.usage;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.mikephil.charting.charts.BarChart;
import com.mazuma.wifi.R;

/**
 * Connects UsageFragment's fields and its period click handler to fragment_usage. unbind() undoes
 * this.
 */
public class UsageFragment_ViewBinding implements Unbinder {
    /**
     * The order here is the order of mPeriodViews: entry i belongs to PERIOD_IDS[i].
     */
    private static final int[] PERIOD_IDS = {R.id.period_label_month, R.id.period_label_biweek, R.id.period_label_week, R.id.period_label_days};

    private UsageFragment target;

    /**
     * The raw views are kept so that unbind can remove their click listeners after the fragment's
     * fields are cleared.
     */
    private View[] periodViews = new View[PERIOD_IDS.length];

    public UsageFragment_ViewBinding(final UsageFragment target, View source) {
        this.target = target;

        // Each lookup throws if the id is not in the layout; the string names the field in that
        // error.
        target.mUsageMeter = Utils.findRequiredView(source, R.id.usage_meter, "field 'mUsageMeter'");
        target.mUsageWrapper = Utils.findRequiredViewAsType(source, R.id.usage_meter_wrapper, "field 'mUsageWrapper'", RelativeLayout.class);
        target.mUsedData = Utils.findRequiredViewAsType(source, R.id.data_used, "field 'mUsedData'", TextView.class);
        target.mDataAmount = Utils.findRequiredViewAsType(source, R.id.data_amount, "field 'mDataAmount'", TextView.class);
        target.mTvDate = Utils.findRequiredViewAsType(source, R.id.tv_date, "field 'mTvDate'", TextView.class);
        target.mTvDaysLeft = Utils.findRequiredViewAsType(source, R.id.tv_days_left, "field 'mTvDaysLeft'", TextView.class);
        target.mBarChart = Utils.findRequiredViewAsType(source, R.id.chart, "field 'mBarChart'", BarChart.class);

        TextView[] periods = new TextView[PERIOD_IDS.length];
        for (int i = 0; i < PERIOD_IDS.length; i++) {
            // The error text names both the field and the click method, since one view serves
            // both.
            View view = Utils.findRequiredView(source, PERIOD_IDS[i], "field 'mPeriodViews' and method 'onPeriodClicked'");
            periods[i] = Utils.castView(view, PERIOD_IDS[i], "field 'mPeriodViews'", TextView.class);
            periodViews[i] = view;
            // Rapid repeat taps are collapsed by the debouncing listener.
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    // Throws if the clicked view is not a TextView.
                    target.onPeriodClicked(Utils.castParam(v, "doClick", 0, "onPeriodClicked", 0, TextView.class));
                }
            });
        }
        // Set only after every period view was found, so a missing view leaves the field
        // untouched.
        target.mPeriodViews = Utils.listOf(periods);
    }

    @Override
    public void unbind() {
        UsageFragment usageFragment = target;
        // A second unbind throws; BaseFragment's null check avoids calling it twice.
        if (usageFragment == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared first, so a repeated call fails at the check above.
        target = null;

        usageFragment.mPeriodViews = null;
        usageFragment.mUsageMeter = null;
        usageFragment.mUsageWrapper = null;
        usageFragment.mUsedData = null;
        usageFragment.mDataAmount = null;
        usageFragment.mTvDate = null;
        usageFragment.mTvDaysLeft = null;
        usageFragment.mBarChart = null;

        // Removes the listeners, which reference the fragment, so the views no longer hold it.
        for (int i = 0; i < periodViews.length; i++) {
            periodViews[i].setOnClickListener(null);
            periodViews[i] = null;
        }
    }
}
