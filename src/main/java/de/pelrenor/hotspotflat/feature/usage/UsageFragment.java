/*
 * Shows the data usage for the current billing period and a stacked bar chart of Wi-Fi and
 * cellular usage per month, week or day. The billing texts and meter are set on each resume from
 * the reset day and usage limit in settings. The period labels act as tabs: the digits in the
 * clicked label pick the period. buildPeriodLabels fills the labels and the shared timestamps
 * list, updateChart reverses both, and buildUsageEntries queries the repository once per
 * timestamp. buildPeriodLabels must therefore run before buildUsageEntries.
 */
package de.pelrenor.hotspotflat.feature.usage;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.OnClick;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.mazuma.wifi.R;

import app.wifi.util.ConnectionCodes;
import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.f.SharedSettings;
import de.pelrenor.hotspotflat.f.UsageRepository;
import de.pelrenor.hotspotflat.feature.base.BaseFragment;
import de.pelrenor.hotspotflat.model.DataUsage2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class UsageFragment extends BaseFragment {
    private SharedSettings sharedPref;
    private UsageRepository dataManager;

    /**
     * List order sets the default: the first view, the month label, is selected whenever the view
     * is created.
     */
    @BindViews({R.id.period_label_month, R.id.period_label_biweek, R.id.period_label_week, R.id.period_label_days})
    List<TextView> mPeriodViews;
    @BindView(R.id.usage_meter)
    View mUsageMeter;
    @BindView(R.id.usage_meter_wrapper)
    RelativeLayout mUsageWrapper;
    @BindView(R.id.data_used)
    TextView mUsedData;
    @BindView(R.id.data_amount)
    TextView mDataAmount;
    @BindView(R.id.tv_date)
    TextView mTvDate;
    @BindView(R.id.tv_days_left)
    TextView mTvDaysLeft;
    @BindView(R.id.chart)
    BarChart mBarChart;

    /**
     * Filled by buildPeriodLabels newest first and reversed in place by updateChart. Index i
     * matches label i and bar i.
     */
    private List<Long> timestamps;

    public UsageFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_usage, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sharedPref = IPassApplication.getSharedPref();
        dataManager = IPassApplication.getDataManager();

        // Configuring the chart before the first selectPeriod means the first data set is drawn
        // with the axis formatters and legend settings already in place.
        setupChart();

        // The first period is selected whenever the view is created, including after a restore.
        selectPeriod(mPeriodViews.get(0));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read on every resume, so changes made in the settings screen show when the user returns.
        final int resetDay = sharedPref.getResetDayOfMonth();
        final long usageLimit = sharedPref.getUsageLimit();

        mTvDate.setText(formatSinceDate(resetDay));
        mTvDaysLeft.setText(daysLeftText(resetDay));
        mDataAmount.setText(formatUsage(usageLimit));
        mUsedData.setText(formatMobileUsage(resetDay));
        // Posting defers the work until after layout, when the wrapper's width is measured; before
        // the first layout getWidth returns 0.
        mUsageWrapper.post(new Runnable() {
            @Override
            public void run() {
                updateMeterWidth((float) usageLimit, resetDay);
            }
        });
    }

    @OnClick({R.id.period_label_month, R.id.period_label_biweek, R.id.period_label_week, R.id.period_label_days})
    public void onPeriodClicked(TextView v) {
        selectPeriod(v);
    }

    private void selectPeriod(TextView v) {

        // Exactly one label ends up selected, namely the one passed in.
        for (TextView view : mPeriodViews) {
            view.setSelected(view.equals(v));
        }

        // All non-digits are stripped and the rest is parsed, so a label's only digits must be its
        // period number. A label whose digits are 7 gives period 7. Only 3, 4, 6 and 7 produce
        // data; any other number yields empty labels and entries.
        updateChart(Integer.valueOf(v.getText().toString().replaceAll("\\D+","")));
    }

    private int[] getChartColors() {
        int[] colors = new int[2];

        // Needs a context; when detached it returns two zeros, which are transparent colors.
        if (getActivity() == null) return colors;

        colors[0] = ContextCompat.getColor(getActivity(), R.color.colorPrimary);
        colors[1] = ContextCompat.getColor(getActivity(), R.color.colorPrimaryLight);

        return colors;
    }

    private String formatMobileUsage(int startDay) {
        return formatUsage(dataManager.getMonthlyMobileUsage(startDay, null));
    }

    private String daysLeftText(int startDay) {
        Date endDate = ConnectionCodes.getEndDate(startDay);
        Date today = new Date();

        // toDays truncates, so 36 hours left gives 1, and anything under one day gives 0 and the
        // last-day text.
        long diff = endDate.getTime() - today.getTime();
        int daysLeft = (int) TimeUnit.MILLISECONDS.toDays(diff);

        if (daysLeft == 0) {
            return getString(R.string.billing_last_day);
        } else {
            return String.format(getString(R.string.days_left_format), daysLeft);
        }
    }

    private String formatSinceDate(int startDay) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM yyyy", Locale.getDefault());

        final Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // On or after the reset day, the period began this month; before it, the period began last
        // month. For example, reset day 15 on the 10th shows the previous month. In January, month
        // minus 1 is -1, which the lenient Calendar rolls back into December of the previous year.
        if (cal.get(Calendar.DAY_OF_MONTH) >= startDay)
            return String.format(getString(R.string.since_date_format), String.valueOf(startDay) + " " + dateFormat.format(cal.getTime()));
        else {
            cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - 1);
            return String.format(getString(R.string.since_date_format), String.valueOf(startDay) + " " + dateFormat.format(cal.getTime()));
        }
    }

    private String formatUsage(long usage) {
        // ConnectionCodes decides from the byte count whether to show gigabytes or megabytes.
        if (ConnectionCodes.isGB(usage))
            return String.format(getString(R.string.gb_format), ConnectionCodes.convertBytesToGb(usage));
        else
            return String.format(getString(R.string.mb_format), ConnectionCodes.byteToMB(usage));
    }

    private void updateMeterWidth(float usage, int startDay) {
        // The month's mobile usage. Zero skips the update, which avoids dividing by zero and
        // leaves the meter width unchanged.
        float chartUsage = dataManager.getMonthlyMobileUsage(startDay, null);

        if (chartUsage != 0) {
            // The usage argument holds the limit passed from onResume, so delta is the limit
            // divided by the used amount. With a limit of 4 units, 1 used and a 1000 px wrapper,
            // delta is 4 and the meter gets 250 px. When used reaches or passes the limit, delta
            // is at most 1 and the meter fills the wrapper.
            float delta = usage / chartUsage;
            // Starts from the wrapper's width and height, and then only the width is replaced.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
                    (mUsageWrapper.getLayoutParams());

            if (delta > 1)
                params.width = (int) (mUsageWrapper.getWidth() / delta);
            else
                params.width = mUsageWrapper.getWidth();

            mUsageMeter.setLayoutParams(params);
        }
    }

    private void setupChart() {
        mBarChart.setDrawGridBackground(false);

        Legend l = mBarChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setYOffset(10f);
        l.setYEntrySpace(0f);
        l.setTextSize(15f);

        XAxis xAxis = mBarChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // A granularity of 1 steps the x labels by whole indices, one per bar.
        xAxis.setGranularity(1f);

        YAxis leftAxis = mBarChart.getAxisLeft();
        leftAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Values are in bytes and shown as megabytes. Math.round above 0 means at least
                // 0.5 MB, so 12.6 MB shows as 13 with the whole-number format, and 0.3 MB uses the
                // fractional format.
                if (Math.round(ConnectionCodes.byteToMB(value)) > 0)
                    return String.format(getString(R.string.chart_left_axis_round_format), Math.round(ConnectionCodes.byteToMB(value)));
                return String.format(getString(R.string.chart_left_axis_float_format), ConnectionCodes.byteToMB(value));
            }
        });
        leftAxis.setDrawGridLines(true);
        // Pins the axis to 0 so stacked bars start at the baseline.
        leftAxis.setAxisMinimum(0f);

        YAxis rightAxis = mBarChart.getAxisRight();
        rightAxis.setEnabled(false);

        mBarChart.setFitBars(true); // make the x-axis fit exactly all bars
        mBarChart.setTouchEnabled(false);
        mBarChart.getDescription().setEnabled(false);
    }

    private void updateChart(int period) {
        XAxis xAxis = mBarChart.getXAxis();
        final List<String> labels = buildPeriodLabels(period);
        // Labels are built newest first. Reversing both lists together puts the oldest entry at
        // index 0, the leftmost bar, and keeps each label aligned with its timestamp.
        Collections.reverse(labels);
        Collections.reverse(timestamps);

        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The float x value is truncated to an index. Positions at or past the label count
                // get no label.
                if (value < labels.size())
                    return labels.get((int) value);

                return null;
            }
        });

        List<BarEntry> chartData = buildUsageEntries(period);

        // After the first call, only the values are swapped, so colors and stack labels set at
        // creation are kept. notifyDataChanged recomputes the data bounds, and the chart notify
        // recomputes the axes.
        if (mBarChart.getData() != null &&
                mBarChart.getData().getDataSetCount() > 0) {

            ((BarDataSet) mBarChart.getData().getDataSetByIndex(0))
                    .setValues(chartData);
            mBarChart.getData().notifyDataChanged();
            mBarChart.notifyDataSetChanged();

        } else {
            // Each entry stacks two values in the order Wi-Fi then mobile, and the two colors and
            // stack labels follow that same order.
            BarDataSet set1 = new BarDataSet(chartData, getString(R.string.usage));
            set1.setColors(getChartColors());
            set1.setDrawValues(false);
            set1.setStackLabels(new String[]{getString(R.string.wi_fi), getString(R.string.cellular)});

            BarData data = new BarData(set1);
            data.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    return String.valueOf(Math.round(ConnectionCodes.byteToMB(value)));
                }
            });
            mBarChart.setData(data);
        }

        mBarChart.invalidate();
    }

    private List<String> buildPeriodLabels(int period) {
        // Recreated on every call, so buildUsageEntries always reads the timestamps for the period
        // just chosen.
        timestamps = new ArrayList<>();
        List<String> labels = new ArrayList<>();

        final Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);

        switch (period) {
            case 3:
            case 6:
                // Walks back one month per step starting from now, keeping the time and the
                // current day of month where that month has it.
                for (int i = 0; i < period; i++) {
                    labels.add(formatDate(cal.getTimeInMillis(), period));
                    timestamps.add(cal.getTimeInMillis());
                    cal.add(Calendar.MONTH, -1);
                    month = cal.get(Calendar.MONTH);
                }
                break;

            // Four weekly steps back from now, each keeping the current weekday and time.
            case 4:
                for (int i = 0; i < period; i++) {
                    // Walks back one week per step; the first step keeps the current week.
                    labels.add(formatDate(cal.getTimeInMillis(), period));
                    timestamps.add(cal.getTimeInMillis());
                    cal.add(Calendar.WEEK_OF_YEAR, -1);
                }
                break;

            case 7:
                for (int i = 0; i < period; i++) {
                    if (dayOfMonth == 1 && month == Calendar.JANUARY) {
                        labels.add(formatDate(cal.getTimeInMillis(), period));
                        timestamps.add(cal.getTimeInMillis());
                        cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 1);
                        cal.set(Calendar.MONTH, Calendar.DECEMBER);
                        // continue counting back from the end of December
                        dayOfMonth = 32;
                        cal.set(Calendar.DAY_OF_MONTH, month);
                    } else {
                        // Each step restarts from now and subtracts i days, so i is 0 for today
                        // and 6 for six days ago, independent of earlier steps.
                        cal.setTime(new Date());
                        cal.add(Calendar.DAY_OF_MONTH, -i);
                        labels.add(formatDate(cal.getTimeInMillis(), period));
                        timestamps.add(cal.getTimeInMillis());
                    }
                }
        }

        return labels;
    }

    private List<BarEntry> buildUsageEntries(int period) {
        // One stacked entry per timestamp, with the list index as the x value. The period picks
        // the monthly, weekly or daily repository query. A period with no case returns an empty
        // list.
        List<BarEntry> entries = new ArrayList<>();

        switch (period) {
            case 3:
            case 6:
                for (int i = 0; i < timestamps.size(); i++) {
                    DataUsage2 usage = dataManager.getMonthlyUsage(timestamps.get(i));
                    float wifiUsage = usage.getWifiUsage();
                    float mobileUsage = usage.getMobileUsage();
                    entries.add(new BarEntry(i, new float[]{wifiUsage, mobileUsage}));
                }
                break;

            case 4:
                for (int i = 0; i < timestamps.size(); i++) {
                    DataUsage2 usage = dataManager.getWeeklyUsage(timestamps.get(i));
                    float wifiUsage = usage.getWifiUsage();
                    float mobileUsage = usage.getMobileUsage();
                    entries.add(new BarEntry(i, new float[]{wifiUsage, mobileUsage}));
                }
                break;

            case 7:
                for (int i = 0; i < timestamps.size(); i++) {
                    DataUsage2 usage = dataManager.getDailyUsage(timestamps.get(i));
                    float wifiUsage = usage.getWifiUsage();
                    float mobileUsage = usage.getMobileUsage();
                    entries.add(new BarEntry(i, new float[]{wifiUsage, mobileUsage}));
                }
        }

        return entries;
    }

    private String formatDate(long timestamp, int period) {
        SimpleDateFormat format;
        Date date;

        // Months show month and two-digit year; weeks and days show month and day. Other periods
        // return null.
        switch (period) {
            case 3:
            case 6:
                format = new SimpleDateFormat("MM/yy", Locale.getDefault());
                date = new Date(timestamp);
                return format.format(date);

            case 4:
            case 7:
                format = new SimpleDateFormat("MM/dd", Locale.getDefault());
                date = new Date(timestamp);
                return format.format(date);

            default:
                return null;
        }
    }
}
