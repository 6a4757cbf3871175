/*
 * Database helper for pledges and kept pledges. It creates both tables when the database file is
 * first made and looks up each DAO lazily, caching it in a field. Most public methods catch
 * SQLException, log it and return a fallback value (0, -1, null or an empty list) instead of
 * throwing. Kept-pledge queries filter on the PLEDGE, DATE and START_DATE columns. A streak is
 * counted as the number of kept rows that share one START_DATE.
 */
package com.lanlatec.pledge.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.lanlatec.pledge.model.KeptPledge;
import com.lanlatec.pledge.model.Pledge;
import com.lanlatec.pledge.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    // name of the database file
    private static final String DATABASE_NAME = "pledgedb";

    /**
     * Raising this number makes the open helper call onUpgrade, which only logs and leaves the
     * existing tables as they are.
     */
    private static final int DATABASE_VERSION = 1;

    private Dao<Pledge, Integer> mPledgeDAO;
    private Dao<KeptPledge, Integer> mKeptPledgeDAO;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        Log.i(DatabaseHelper.class.getName(), "onCreate Database");

        try {
            // Runs only when the database file does not exist yet. If either table fails, the
            // error is logged and the database stays without that table.
            TableUtils.createTable(connectionSource, Pledge.class);
            TableUtils.createTable(connectionSource, KeptPledge.class);

            Log.i(DatabaseHelper.class.getName(), "Database created");
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
            Utils.logException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Log.i(DatabaseHelper.class.getName(), "onUpgrade Database");
        // for now leave this stub here for any db upgrades
    }

    public long countPledges() {
        // -1 marks a failed count, so it is kept apart from a real count of 0.
        long result = -1;
        try {
            result = getPledgeDao().countOf();
        } catch (final SQLException e) {
            Utils.logException(e);
        }
        return result;
    }

    // ----- Pledge section -----

    public void createOrUpdatePledge(final Pledge pledge) {
        try {
            // Inserts when the pledge's id is not found and updates the stored row otherwise.
            getPledgeDao().createOrUpdate(pledge);
        } catch (final SQLException e) {
            Utils.logException(e);
        }
    }

    public int deletePledges(List<Pledge> pledges) {
        int result = 0;
        try {
            // Returns the number of rows deleted, or 0 when the delete throws.
            result = getPledgeDao().delete(pledges);
        } catch (final SQLException e) {
            Utils.logException(e);
        }
        return result;
    }

    public int deletePledge(final Pledge pledge) {
        int result = 0;
        try {
            result = getPledgeDao().delete(pledge);
        } catch (final SQLException e) {
            Utils.logException(e);
        }
        return result;
    }

    public List<Pledge> getAllPledges() {
        final List<Pledge> all = new ArrayList<Pledge>();
        try {
            all.addAll(getPledgeDao().queryForAll());
        } catch (final SQLException e) {
            Utils.logException(e);
        }
        return all;
    }

    public Pledge getPledgeById(final int id) {
        Pledge p = null;
        try {
            // Returns null both when no row has this id and when the query fails.
            p = getPledgeDao().queryForId(id);
        } catch (final SQLException e) {
            Utils.logException(e);
        }
        return p;
    }

    // ----- kept pledge section -----

    public int createKeptPledge(final KeptPledge kpledge) {
        int result = 0;
        try {
            // The result is the number of rows created, or 0 on failure.
            result = getKeptPledgeDao().create(kpledge);
        } catch (final SQLException e) {
            Utils.logException(e);
        }
        return result;
    }

    public int updateKeptPledge(final KeptPledge pledge) {
        int result = 0;
        try {
            result = getKeptPledgeDao().update(pledge);
        } catch (final SQLException e) {
            Utils.logException(e);
        }
        return result;
    }

    public int deleteKeptPledges(List<KeptPledge> keptPledges) {
        int result = 0;
        try {
            result = getKeptPledgeDao().delete(keptPledges);
        } catch (final SQLException e) {
            Utils.logException(e);
        }
        return result;
    }

    public int deleteKeptPledge(final KeptPledge pledge) {
        int result = 0;
        try {
            result = getKeptPledgeDao().delete(pledge);
        } catch (final SQLException e) {
            Utils.logException(e);
        }
        return result;
    }

    public List<KeptPledge> getAllKeptPledgesForPledge(final Pledge pledge) {
        final List<KeptPledge> keptPledges = new ArrayList<KeptPledge>();
        // A null pledge gives an empty list without querying. This query matches on the pledge's
        // id, where the other lookups pass the pledge object.
        if (pledge != null) {
            try {
                final PreparedQuery<KeptPledge> keptPledgesQuery = getKeptPledgeDao().queryBuilder().
                        where().eq("PLEDGE", pledge.getId()).prepare();
                keptPledges.addAll(getKeptPledgeDao().query(keptPledgesQuery));
            } catch (SQLException e) {
                Utils.logException(e);
            }
        }
        return keptPledges;
    }

    public List<KeptPledge> getAllKeptPledges() {
        final List<KeptPledge> all = new ArrayList<KeptPledge>();
        try {
            all.addAll(getKeptPledgeDao().queryForAll());
        } catch (final SQLException e) {
            Utils.logException(e);
        }
        return all;
    }

    public KeptPledge getLastKeptPledgeFor(final Pledge pledge) {
        KeptPledge result;
        try {
            final QueryBuilder<KeptPledge, Integer> builder = getKeptPledgeDao().queryBuilder();
            // Reloads the pledge's fields from its row before it is used as the filter value.
            getPledgeDao().refresh(pledge);
            builder.where().eq("PLEDGE", pledge);
            // Sorting by DATE in descending order puts the newest kept entry first, so element 0
            // is the last time the pledge was kept.
            builder.orderBy("DATE", false);
            final List<KeptPledge> keptPledges = getKeptPledgeDao().query(builder.prepare());
            result = keptPledges.isEmpty() ? null : keptPledges.get(0);
        } catch (SQLException e) {
            Utils.logException(e);
            result = null;
        }
        return result;
    }

    public KeptPledge getYestedaysKeptPledgeFor(final Pledge pledge) {
        final Calendar cal = Calendar.getInstance();
        // Steps one day back from the current date and time, then looks up an exact DATE match.
        cal.add(Calendar.DAY_OF_YEAR, -1);
        return getKeptPledgeOnDate(pledge, cal.getTime());
    }

    public KeptPledge getPreviousWeekKeptPledgeFor(final Pledge pledge) {
        final Calendar cal = Calendar.getInstance();
        cal.add(Calendar.WEEK_OF_YEAR, -1);
        return getWeeklyKeptPledgeFor(pledge, cal.getTime());
    }

    public KeptPledge getWeeklyKeptPledgeFor(final Pledge pledge, final Date now) {
        // Utils.getDaysOfWeek supplies seven dates, and the query matches a kept row whose DATE
        // equals any of them.
        final Date[] weekdays = Utils.getDaysOfWeek(now);
        KeptPledge result;
        try {
            final QueryBuilder<KeptPledge, Integer> queryBuilder = getKeptPledgeDao().queryBuilder();
            final Where<KeptPledge, Integer> where = queryBuilder.where();

            where.and(
                    where.eq("PLEDGE", pledge),
                    where.or(
                            where.eq("DATE", weekdays[0]),
                            where.eq("DATE", weekdays[1]),
                            where.eq("DATE", weekdays[2]),
                            where.eq("DATE", weekdays[3]),
                            where.eq("DATE", weekdays[4]),
                            where.eq("DATE", weekdays[5]),
                            where.eq("DATE", weekdays[6])

                    )
            );
            queryBuilder.setWhere(where);

            final List<KeptPledge> keptPledges = getKeptPledgeDao().query(queryBuilder.prepare());
            // Only the first matching row is returned, so several kept days in the same week still
            // give one result.
            result = keptPledges.isEmpty() ? null : keptPledges.get(0);
        } catch (SQLException e) {
            Utils.logException(e);
            result = null;
        }
        return result;
    }

    public KeptPledge getKeptPledgeOnDate(final Pledge pledge, final Date date) {
        KeptPledge result;
        try {
            final QueryBuilder<KeptPledge, Integer> builder = getKeptPledgeDao().queryBuilder();
            builder.where().eq("PLEDGE", pledge)
                    .and().eq("DATE", date);
            final List<KeptPledge> keptPledges = getKeptPledgeDao().query(builder.prepare());
            result = keptPledges.isEmpty() ? null : keptPledges.get(0);
        } catch (SQLException e) {
            Utils.logException(e);
            result = null;
        }
        return result;
    }

    public int getDaysSinceLastKeptPledgeForPledge(final Pledge pledge) {
        // A null pledge gives -1 without any query.
        return pledge == null ? -1 : getDaysSinceLastKeptPledge(getLastKeptPledgeFor(pledge));
    }

    public int getDaysSinceLastKeptPledge(final KeptPledge lastKeptPledge) {
        int daysSinceLastKeptPledge = -1;
        if (lastKeptPledge != null) {
            // Counts the days from the last kept date to now using Utils.getPastDays. It stays -1
            // when nothing was kept.
            daysSinceLastKeptPledge = (int) Utils.getPastDays(new Date(), lastKeptPledge.getDate());
        }
        return daysSinceLastKeptPledge;
    }

    public int getCurrentStreakForPledge(final Pledge pledge) {
        int streak;
        try {
            final Calendar cal = Calendar.getInstance();
            // Daily pledges look at today and yesterday. Weekly pledges look at this week and last
            // week.
            if (pledge.getType() == Pledge.PledgeType.DAILY) {
                PreparedQuery<KeptPledge> qb = getKeptPledgeDao().queryBuilder().where().eq("PLEDGE", pledge).
                        and().eq("DATE", cal.getTime()).prepare();
                final List<KeptPledge> keptPledges = getKeptPledgeDao().query(qb);

                // also collect the pledge kept yesterday
                cal.add(Calendar.DATE, -1);
                qb = getKeptPledgeDao().queryBuilder().where().eq("PLEDGE", pledge).
                        and().eq("DATE", cal.getTime()).prepare();
                keptPledges.addAll(getKeptPledgeDao().query(qb));
                if (keptPledges.isEmpty()) {
                    streak = 0;
                } else {
                    // Today's rows are added to the list first, so a row from today is preferred
                    // over one from yesterday. The streak is the number of rows sharing its
                    // START_DATE. Example: if today's row has start date D and four older rows
                    // also have D, the streak is 5.
                    final KeptPledge p = keptPledges.get(0);
                    qb = getKeptPledgeDao().queryBuilder().where().eq("PLEDGE", pledge).
                            and().eq("START_DATE", p.getStartDate()).prepare();
                    streak = getKeptPledgeDao().query(qb).size();
                }
            } else {
                // The weekly branch uses the same query shape over the seven dates of the current
                // week.
                Date[] weekdays = Utils.getDaysOfWeek(new Date());
                final Where<KeptPledge, Integer> where;
                final QueryBuilder<KeptPledge, Integer> queryBuilder = getKeptPledgeDao().queryBuilder();
                where = getKeptPledgeDao().queryBuilder().where();
                where.and(
                        where.eq("PLEDGE", pledge),
                        where.or(
                                where.eq("DATE", weekdays[0]),
                                where.eq("DATE", weekdays[1]),
                                where.eq("DATE", weekdays[2]),
                                where.eq("DATE", weekdays[3]),
                                where.eq("DATE", weekdays[4]),
                                where.eq("DATE", weekdays[5]),
                                where.eq("DATE", weekdays[6])
                        )
                );
                queryBuilder.setWhere(where);
                final List<KeptPledge> keptPledges = getKeptPledgeDao().query(queryBuilder.prepare());

                final Calendar cal1 = Calendar.getInstance();
                cal1.add(Calendar.WEEK_OF_YEAR, -1);
                // Moves the seven dates back one week, so a pledge kept last week but not yet this
                // week still keeps its streak.
                weekdays = Utils.getDaysOfWeek(cal1.getTime());

                where.reset();
                where.and(
                        where.eq("PLEDGE", pledge),
                        where.or(
                                where.eq("DATE", weekdays[0]),
                                where.eq("DATE", weekdays[1]),
                                where.eq("DATE", weekdays[2]),
                                where.eq("DATE", weekdays[3]),
                                where.eq("DATE", weekdays[4]),
                                where.eq("DATE", weekdays[5]),
                                where.eq("DATE", weekdays[6])
                        )
                );
                queryBuilder.setWhere(where);
                keptPledges.addAll(getKeptPledgeDao().query(queryBuilder.prepare()));
                if (keptPledges.isEmpty()) {
                    streak = 0;
                } else {
                    final KeptPledge p = keptPledges.get(0);
                    final PreparedQuery<KeptPledge> qb = getKeptPledgeDao().queryBuilder().where().eq("PLEDGE", pledge).
                            and().eq("START_DATE", p.getStartDate()).prepare();
                    streak = getKeptPledgeDao().query(qb).size();
                }
            }

        } catch (final SQLException sqle) {
            sqle.printStackTrace();
            // -1 marks a failed query, so it is kept apart from a real streak of 0.
            streak = -1;
        }
        return streak;
    }

    public int getRecordForPledge(final Pledge pledge) {
        int record = 0;
        if (pledge != null) {
            try {
                // The inner query counts rows for each START_DATE of this pledge, and the outer
                // query takes the largest count. Example: runs of 3 and 5 rows give 5. The pledge
                // id is bound to the ? placeholder as a string.
                final GenericRawResults<String[]> strings = getKeptPledgeDao().queryRaw("SELECT"
                        + " START_DATE, MAX(x.cnt) FROM (SELECT START_DATE,"
                        + " COUNT(start_date) AS cnt" +
                        " FROM keptpledges WHERE PLEDGE=?" +
                        " GROUP BY START_DATE) x", "" + pledge.getId());
                final List<String[]> results = strings.getResults();
                if (!results.isEmpty()) {
                    final String[] res = results.get(0);
                    // Column 1 holds the MAX value. It is null when the pledge has no kept rows,
                    // and then the record is 0.
                    final String r = res[1];
                    record = (r == null || r.isEmpty()) ? 0 : Integer.parseInt(r);
                }
            } catch (final SQLException e) {
                e.printStackTrace();
            }
        }
        return record;
    }

    // ----- getters ------
    private Dao<KeptPledge, Integer> getKeptPledgeDao() {
        // The DAO is looked up only on first use and then reused. If the lookup fails, the field
        // stays null and the next call tries again.
        if (mKeptPledgeDAO == null) {
            try {
                mKeptPledgeDAO = getDao(KeptPledge.class);
            } catch (final SQLException e) {
                Utils.logException(e);
            }
        }
        return mKeptPledgeDAO;
    }

    private Dao<Pledge, Integer> getPledgeDao() {
        if (mPledgeDAO == null) {
            try {
                mPledgeDAO = getDao(Pledge.class);
            } catch (final SQLException e) {
                Utils.logException(e);
            }
        }
        return mPledgeDAO;
    }
}
