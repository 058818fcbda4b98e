/*
 * Stores and queries Realm objects for timestamped data usage, recent connections and a single
 * user profile. init opens the Realm kept in the realm field. Most methods use that field.
 * getPeriodUsage and getMonthlyMobileUsage accept another instance, and saveDataUsage opens its
 * own. Daily, weekly and monthly totals each build a Calendar range and pass it to
 * sumUsageBetween, which adds up the records getPeriodUsage finds by timestamp. Deletes and saves
 * run inside executeTransaction on the instance they use.
 */
package de.pelrenor.hotspotflat.f;

import android.content.Context;

import de.pelrenor.hotspotflat.model.Connection;
import de.pelrenor.hotspotflat.model.DataUsage2;
import de.pelrenor.hotspotflat.model.UserProfile;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.exceptions.RealmMigrationNeededException;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import rx.Observable;

/**
 * Realm-backed storage for data usage, recent connections and the current user.
 */
public class UsageRepository {
    /**
     * Null until init runs, so methods that read it throw before then.
     */
    private Realm realm;

    /**
     * Adds the mobile and wifi usage of every record whose timestamp falls in the range, so two
     * records with 100 and 50 mobile give 150. With no records the loop never runs, and the new
     * DataUsage2 keeps its constructor defaults.
     */
    private DataUsage2 sumUsageBetween(Calendar startRange, Calendar endRange) {
        List<DataUsage2> custUsageList = getPeriodUsage(startRange.getTime(), endRange.getTime());

        DataUsage2 customRangeUsage = new DataUsage2();
        long totalMobileUsageMonth = 0;
        long totalWifiUsageMonth = 0;
        for (DataUsage2 item : custUsageList) {
            totalMobileUsageMonth += item.getMobileUsage();
            totalWifiUsageMonth += item.getWifiUsage();
            customRangeUsage.setMobileUsage(totalMobileUsageMonth);
            customRangeUsage.setWifiUsage(totalWifiUsageMonth);
        }
        return customRangeUsage;
    }

    /**
     * Used by both init and saveDataUsage, so both get the same fallback when the provider's
     * instance cannot be opened.
     */
    private Realm openRealm() {
        Realm realm;
        try {
            realm = RealmProvider.getRealm();
        } catch (RealmMigrationNeededException e) {
            // Drop the outdated database file and fall back to the default instance
            RealmConfiguration.Builder realmConfiguration = new RealmConfiguration.Builder();
            realmConfiguration.name("MainStorage.realm");
            Realm.deleteRealm(realmConfiguration.build());

            realm = Realm.getDefaultInstance();
        }
        return realm;
    }

    /**
     * The query runs outside the transaction, and only deleting its live results needs the write
     * transaction. A record whose timestamp equals the cutoff exactly is kept.
     */
    private void deleteUsageBefore(Date currentDate) {
        final RealmResults<DataUsage2> oldUsages = realm.where(DataUsage2.class).lessThan("timestamp", currentDate.getTime()).findAll();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                oldUsages.deleteAllFromRealm();
            }
        });
    }

    /**
     * Deletes every object of every class in this Realm, including the profile and connections,
     * not just usage.
     */
    public void clear() {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.deleteAll();
            }
        });
    }

    public void clearAllRecentConnections() {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.delete(Connection.class);
            }
        });
    }

    /**
     * Moves the current date back five months, keeping the day and time, then deletes older usage.
     * October (month 9) gives May (4). March (2) moves to the previous year with month 12 - 3 = 9,
     * October. June (5) sets month 12 on last year, which the lenient Calendar rolls over to
     * January of this year.
     */
    public void deleteDataGreaterThanSixMonth() {
        int lastXMonth = 5;

        Calendar now = Calendar.getInstance();
        int currentMonth = now.get(Calendar.MONTH);

        int pos;
        if (currentMonth > 5) {
            pos = now.get(Calendar.MONTH) - lastXMonth;
        } else {
            now.set(Calendar.YEAR, now.get(Calendar.YEAR) - 1);
            pos = 12 - (lastXMonth - currentMonth);
        }
        now.set(Calendar.MONTH, pos);
        deleteUsageBefore(now.getTime());
    }

    public UserProfile getCurrentUser() {
        // saveCurrentUser keeps at most one profile, so the first match is the user; Realm returns
        // null when none is stored.
        return realm.where(UserProfile.class).findFirst();
    }

    /**
     * Covers the local calendar day that contains ms, from 00:00:00 to 23:59:59, then sums the
     * records in between.
     */
    public DataUsage2 getDailyUsage(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
        Calendar custom = Calendar.getInstance();
        custom.setTimeInMillis(ms);
        custom.set(custom.get(Calendar.YEAR), custom.get(Calendar.MONTH), custom.get(Calendar.DATE), 23, 59, 59);

        return sumUsageBetween(cal, custom);
    }

    /**
     * Sums mobile usage from the latest reset day up to now. With usageReset 15, on 20 March the
     * range starts 15 March at 00:00, and on 10 March it starts 15 February. Before the reset day
     * in January, it steps back to December of the previous year. A null realm means the field's
     * instance is used.
     */
    public long getMonthlyMobileUsage(int usageReset, Realm realm) {
        long mobileUsage = 0;
        Calendar cal = Calendar.getInstance();
        realm = realm != null ? realm : this.realm;

        int currentDay = cal.get(Calendar.DAY_OF_MONTH);
        int currentMonth = cal.get(Calendar.MONTH);
        cal.set(Calendar.DATE, usageReset);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        Date start;
        Date end;

        if (currentDay >= usageReset) {
            start = cal.getTime();
            end = new Date(System.currentTimeMillis());
        } else {
            end = new Date(System.currentTimeMillis());
            if (currentMonth > 0)
                cal.set(Calendar.MONTH, currentMonth - 1);
            else {
                cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 1);
                cal.set(Calendar.MONTH, 11);
            }
            start = cal.getTime();
        }

        for (DataUsage2 item : getPeriodUsage(start, end, realm)) {
            mobileUsage += item.getMobileUsage();
        }

        return mobileUsage;
    }

    /**
     * Starts at the same instant one month before ms, so 10 March 14:00 covers the span from 10
     * February 14:00. The January branch lands on December of the previous year, as add would.
     */
    public DataUsage2 getMonthlyUsage(long ms) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(ms);
        Calendar prevMonth = Calendar.getInstance();
        prevMonth.setTimeInMillis(ms);

        if (prevMonth.get(Calendar.MONTH) == 0) {
            prevMonth.set(Calendar.YEAR, prevMonth.get(Calendar.YEAR) - 1);
            prevMonth.set(Calendar.MONTH, 11);
        } else
            prevMonth.add(Calendar.MONTH, -1);

        return sumUsageBetween(prevMonth, now);
    }

    public List<DataUsage2> getPeriodUsage(Date start, Date end) {
        return getPeriodUsage(start, end, null);
    }

    /**
     * A null realm falls back to the field. Both ends are compared against timestamp as epoch
     * milliseconds, and the results stay tied to the instance that ran the query.
     */
    public List<DataUsage2> getPeriodUsage(Date start, Date end, Realm realm) {
        realm = realm != null ? realm : this.realm;
        RealmQuery<DataUsage2> query = realm.where(DataUsage2.class).between("timestamp", start.getTime(), end.getTime());
        return query.findAll();
    }

    public Observable<Connection> getRecentConnections() {
        // Emits every stored connection, highest id first, then completes.
        return Observable.from(realm.where(Connection.class).findAllSorted("id", Sort.DESCENDING));
    }

    /**
     * Covers the seven days ending at ms, so 10 March at noon reaches back to 3 March at noon.
     */
    public DataUsage2 getWeeklyUsage(long ms) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(ms);
        Calendar lastWeek = Calendar.getInstance();
        lastWeek.setTimeInMillis(ms);

        // The previous week is found by stepping back one week, which also crosses into the
        // previous year.
        lastWeek.add(Calendar.WEEK_OF_YEAR, -1);

        return sumUsageBetween(lastWeek, now);
    }

    public void init(Context context) {
        realm = openRealm();
    }

    /**
     * Deleting every profile before inserting keeps at most one in the store, which getCurrentUser
     * relies on.
     */
    public void saveCurrentUser(final UserProfile user) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.where(UserProfile.class).findAll().deleteAllFromRealm();
                realm.insertOrUpdate(user);
            }
        });
    }

    /**
     * Writes through a newly opened instance instead of the field and returns it, so the caller
     * owns that instance and can pass it to getMonthlyMobileUsage.
     */
    public Realm saveDataUsage(final long timestamp, final long mobileUsage, final long wifiUsage) {
        Realm realm = openRealm();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                DataUsage2 dataItem = new DataUsage2(timestamp, mobileUsage, wifiUsage);
                realm.insertOrUpdate(dataItem);
            }
        });
        return realm;
    }

    /**
     * Runs as its own write transaction on the field instance; getRecentConnections later returns
     * these ordered by id, highest first.
     */
    public void saveRecentConnection(final long id, final String connName, final boolean available) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Connection con = new Connection(id, connName, available);
                realm.insertOrUpdate(con);
            }
        });
    }
}
