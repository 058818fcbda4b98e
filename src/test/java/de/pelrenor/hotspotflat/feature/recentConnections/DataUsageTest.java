package de.pelrenor.hotspotflat.feature.recentConnections;

import static com.sollevel.conn.ConnTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.mazuma.wifi.R;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.f.SharedSettings;
import de.pelrenor.hotspotflat.f.UsageRepository;
import de.pelrenor.hotspotflat.feature.main.MainActivity;
import de.pelrenor.hotspotflat.feature.usage_settings.UsageSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

/**
 * The data usage screens reached from the main screen's drawer: the meter and chart, the recent
 * connections and their clearing, and the usage settings.
 */
@RunWith(RobolectricTestRunner.class)
public class DataUsageTest {
    /**
     * This is a long so that 2048 * MB, which is 2^31, does not overflow int.
     */
    private static final long MB = 1024 * 1024;

    @Test
    public void dashboardShowsStoredUsageAndClearsRecentConnections() throws Exception {
        SharedSettings settings = IPassApplication.getSharedPref();
        settings.setLoggedIn(true);
        settings.setOnboardingCompleted(true);
        settings.setUsageLimit(100 * MB);
        UsageRepository repository = IPassApplication.getDataManager();
        repository.clear();
        long now = System.currentTimeMillis();
        // The month bar is the sum, 50 + 7 = 57 MB. The day bar stacks 7 MB first and 50 MB
        // second.
        repository.saveDataUsage(now - 60000, 50 * MB, 7 * MB).close();
        repository.saveRecentConnection(now - 120000, "Cafe Wi-Fi", false);
        repository.saveRecentConnection(now - 60000, "Airport Free", true);

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The usage screen is opened through its drawer item. The chart shows up asynchronously,
        // hence the await.
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_usage));
        assertTrue(await(() -> main.findViewById(R.id.chart) != null));

        assertEquals("50 MB", ((TextView) main.findViewById(R.id.data_used)).getText().toString());
        assertEquals("100 MB", ((TextView) main.findViewById(R.id.data_amount)).getText().toString());
        View wrapper = main.findViewById(R.id.usage_meter_wrapper);
        assertTrue(wrapper.getWidth() > 0);
        // 50 MB used of a 100 MB limit fills the meter to half the wrapper's width.
        assertEquals(wrapper.getWidth() / 2, main.findViewById(R.id.usage_meter).getLayoutParams().width);

        // The first period is six months, newest last; a tap on the 7-day label shows days.
        BarChart chart = (BarChart) main.findViewById(R.id.chart);
        List<BarEntry> months = chart.getData().getDataSetByIndex(0).getValues();
        assertEquals(6, months.size());
        // The delta of 1 allows for float rounding of the bar's Y value. Six months, newest last,
        // puts the current month at index 5.
        assertEquals(57 * MB, months.get(5).getY(), 1);
        // The switch to days is synchronous: it is asserted without awaiting.
        main.findViewById(R.id.period_label_days).performClick();
        List<BarEntry> days = chart.getData().getDataSetByIndex(0).getValues();
        assertEquals(7, days.size());
        assertEquals(7 * MB, days.get(6).getYVals()[0], 1);
        assertEquals(50 * MB, days.get(6).getYVals()[1], 1);
        assertTrue(main.findViewById(R.id.period_label_days).isSelected());

        ((ViewPager) main.findViewById(R.id.usage_view_pager)).setCurrentItem(1);
        final RecyclerView recent = (RecyclerView) main.findViewById(R.id.recent_rv);
        assertTrue(await(() -> recent.getAdapter() != null && recent.getAdapter().getItemCount() == 2));
        // Clearing takes effect at once, in both the adapter and the store.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.action_clear));
        assertEquals(0, recent.getAdapter().getItemCount());
        assertTrue(repository.getRecentConnections().toList().toBlocking().single().isEmpty());
    }

    @Test
    public void usageSettingsAreSaved() {
        UsageSettingsActivity activity = Robolectric.buildActivity(UsageSettingsActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.usage_limit)).setText("2048");
        ((EditText) activity.findViewById(R.id.reset_day)).setText("15");
        // One click turns the alert on, so the setting starts off.
        activity.findViewById(R.id.show_usage_alert).performClick();
        activity.findViewById(R.id.save_settings).performClick();

        SharedSettings settings = IPassApplication.getSharedPref();
        assertEquals(2048 * MB, (long) settings.getUsageLimit());
        assertEquals(15, (int) settings.getResetDayOfMonth());
        assertTrue(settings.isShowUsageAlert());
        // Saving also closes the screen.
        assertTrue(activity.isFinishing());
    }
}
