/*
 * Opens the SQLite database through OrmLite, creates the pledges and keptpledges tables when the
 * file is first created, and hands out lazily built DAOs for both entities. Query helpers find a
 * pledge's newest KeptPledge, the one on a given day, or one within a seven-day week; each returns
 * null when nothing matches or when a SQLException was logged.
 */
package com.lanlatec.pledge.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.lanlatec.pledge.model.KeptPledge;
import com.lanlatec.pledge.model.Pledge;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "pledgedb";
	
	/**
	 * Raising this makes the framework call onUpgrade on the next open.
	 */
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * Built on first request by the getters below and reused afterwards.
	 */
	private Dao<Pledge, Integer> mPledgeDao;
	private Dao<KeptPledge, Integer> mKeptPledgeDao;
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs when the database file does not exist yet; a failure is logged and not rethrown, so
	 * opening goes on with whatever tables were made.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource conn) {
		Log.i(DatabaseHelper.class.getName(), "onCreate Database");
		try {			

			TableUtils.createTable(conn, Pledge.class);
			TableUtils.createTable(conn, KeptPledge.class);			
			Log.i(DatabaseHelper.class.getName(), "Database created");
			
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
			Utils.logException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource conn, int oldVersion, int newVersion) {
		Log.i(DatabaseHelper.class.getName(), "onUpgrade Database");
	}
	
	public Dao<KeptPledge, Integer> getKeptPledgeDao() throws SQLException {
		if (mKeptPledgeDao == null) {
			mKeptPledgeDao = getDao(KeptPledge.class);
		}

		return mKeptPledgeDao;
	}
	
	public Dao<Pledge, Integer> getPledgeDao() throws SQLException {
		if (mPledgeDao == null) {
			mPledgeDao = getDao(Pledge.class);
		}

		return mPledgeDao;
	}
	
	/**
	 * Returns the last KeptPledge object for the passed pledge.
	 *
	 * @param pledge The pledge to find the KeptPledge object for.
	 * @return
	 */
	public KeptPledge getLastKeptPledgeFor(Pledge pledge) {
		KeptPledge kp = null;
		
		try {
			QueryBuilder<KeptPledge, Integer> queryBuilder = getKeptPledgeDao().queryBuilder();
			// Reloads the pledge's columns from its row by id before it is used as the foreign-key
			// argument.
			getPledgeDao().refresh(pledge);
			queryBuilder.where().eq("PLEDGE", pledge);
			// DATE holds a fixed-width yyyyMMdd string, so descending order puts the latest day
			// first and row 0 is the newest kept pledge.
			queryBuilder.orderBy("DATE", false);
			List<KeptPledge> result = getKeptPledgeDao().query(queryBuilder.prepare());
			
			// Null stays when the pledge has no kept rows or the query threw.
			if(!result.isEmpty()) kp = result.get(0);
			
		} catch (SQLException e) {
			Utils.logException(e);
		}
		
		return kp;
	}
	
	/**
	 * Returns the KeptPledge object for the yesterday day of the passed pledge.
	 * NULL if no KeptPledge is existent.
	 * 
	 * @param pledge The pledge to find the KeptPledge object for.
	 * @return
	 */
	public KeptPledge getYestedaysKeptPledgeFor(Pledge pledge) {
		// Current moment minus one day; the time of day does not matter, since the argument is
		// written in the column's yyyyMMdd format.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, -1);
		
		return getKeptPledgeOnDate(pledge, cal.getTime());
	}
	
	public KeptPledge getPreviousWeekKeptPledgeFor(Pledge pledge) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.WEEK_OF_YEAR, -1); //set cal to the last week
		
		// That date, seven days back, is expanded into its week's days by getWeeklyKeptPledgeFor.
		return getWeeklyKeptPledgeFor(pledge, cal.getTime());
	}
	
	public KeptPledge getWeeklyKeptPledgeFor(Pledge pledge, Date lastOfWeek) {
		KeptPledge kp = null;
		
		// Indexes 0 to 6 are read below, so this array needs at least seven dates; a shorter one
		// throws outside the try block.
		Date[] days = Utils.getDaysOfWeek(lastOfWeek);
		//get the kept pledges from the weekly pledge
		
		try {
			QueryBuilder<KeptPledge, Integer> queryBuilder = getKeptPledgeDao().queryBuilder();
			// Builds PLEDGE = pledge AND (DATE = day0 OR … OR day6); each eq adds a clause to the
			// same Where, and and/or combine the clauses passed to them.
			Where<KeptPledge, Integer> where = queryBuilder.where();
			where.and(
					where.eq("PLEDGE", pledge),
					where.or(
								where.eq("DATE", days[0]),
								where.eq("DATE", days[1]),
								where.eq("DATE", days[2]),
								where.eq("DATE", days[3]),
								where.eq("DATE", days[4]),
								where.eq("DATE", days[5]),
								where.eq("DATE", days[6])
							)
					);
			queryBuilder.setWhere(where);
			List<KeptPledge> result = getKeptPledgeDao().query(queryBuilder.prepare());
			
			// No ORDER BY is set, so when several days match, which row comes first is up to the
			// database.
			if(!result.isEmpty()) kp = result.get(0);
			
		} catch (SQLException e) {
			Utils.logException(e);
		}
		
		return kp;
	}
	
	/**
	 * Returns the KeptPledge for the passed pledge on the date passed. If none exist, null is returned.
	 * 
	 * @param pledge
	 * @param date
	 * @return
	 */
	public KeptPledge getKeptPledgeOnDate(Pledge pledge, Date date) {
		KeptPledge kp = null;
		
		try {
			QueryBuilder<KeptPledge, Integer> queryBuilder = getKeptPledgeDao().queryBuilder();
			Where<KeptPledge, Integer> where = queryBuilder.where();
			where.eq("PLEDGE", pledge).and().eq("DATE", date);
			List<KeptPledge> result = getKeptPledgeDao().query(queryBuilder.prepare());
			
			if(!result.isEmpty()) kp = result.get(0);
			
		} catch (SQLException e) {
			Utils.logException(e);
		}
		
		return kp;
	}
	
	/**
	 * Seeds three sample pledges with kept rows, only when the pledges table is empty, so later
	 * calls add nothing.
	 */
	private void insertTestDataIfNecessary() {
		try {
			Dao<Pledge, Integer> pledgeDao = getPledgeDao();
			
			if(pledgeDao.countOf() == 0) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date());

				// Start is ten days ago; the loop then makes one kept row per day from today-10 to
				// today-1.
				cal.add(Calendar.DAY_OF_MONTH, -10);
				//create a pledge for the last 10 days:
				Pledge p = new Pledge();
				p.setText("bike at least 5km");
				p.setType(Pledge.PledgeType.DAILY);
				p.setReminderTime("12:00");
				p.setReminderDay(Pledge.Days.MONDAY);
				p.setDate(cal.getTime());
				pledgeDao.create(p);	
				
				Date d = cal.getTime();
				
				for(int i = 0; i < 10; i++) {
					KeptPledge kp = new KeptPledge();
					kp.setPledge(p);
					kp.setStartDate(d);
					kp.setDate(cal.getTime());
					getKeptPledgeDao().create(kp);
					cal.add(Calendar.DAY_OF_MONTH, 1);
				}
				
				p = new Pledge();
				p.setText("study");
				p.setType(Pledge.PledgeType.DAILY);
				p.setReminderTime("12:00");
				p.setReminderDay(Pledge.Days.MONDAY);
				p.setDate(d);
				pledgeDao.create(p);
				
				// The first loop moved cal ten days on, so it is set back before the study pledge
				// gets rows for today-10, -9 and -8.
				cal.setTime(d); //reset the date
				
				for(int i = 0; i < 3; i++) {
					KeptPledge kp = new KeptPledge();
					kp.setPledge(p);
					kp.setStartDate(d);
					kp.setDate(cal.getTime());
					getKeptPledgeDao().create(kp);
					cal.add(Calendar.DAY_OF_MONTH, 1);
				}
				
				cal.setTime(new Date());
				// Locale's first day of this week, then three weeks back, so the weekly pledge
				// gets one kept row in each of the three previous weeks.
				cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
				cal.add(Calendar.WEEK_OF_YEAR, -3);
				d = cal.getTime();
				
				p = new Pledge();
				p.setText("code");
				p.setType(Pledge.PledgeType.WEEKLY);
				p.setReminderTime("12:00");
				p.setReminderDay(Pledge.Days.MONDAY);
				p.setDate(d);
				pledgeDao.create(p);
				
				for(int i = 0; i < 3; i++) {
					KeptPledge kp = new KeptPledge();
					kp.setPledge(p);
					kp.setStartDate(d);
					kp.setDate(cal.getTime());
					getKeptPledgeDao().create(kp);
					cal.add(Calendar.WEEK_OF_YEAR, 1);
				}
				
				Log.i(DatabaseHelper.class.getName(), "TestData inserted");
			}
		} catch (SQLException e) {
			Utils.logException(e);
		}
	}

}
