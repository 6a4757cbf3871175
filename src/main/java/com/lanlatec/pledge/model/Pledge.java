package com.lanlatec.pledge.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanlatec.pledge.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Represents a Pledge a user has commited either for each day or week.
 */
@DatabaseTable(tableName = "pledges")
public class Pledge {

	@DatabaseField(canBeNull = false, columnName = "ID", unique = true, generatedId = true)
	int mId;
	
	@DatabaseField(canBeNull = false, columnName = "TEXT")
	String mText;
	
	/**
	 * Stored as a yyyyMMdd string like the KeptPledge dates, so only the day survives a round
	 * trip.
	 */
	@DatabaseField(canBeNull = false, columnName = "DATE", dataType = DataType.DATE_STRING, format = "yyyyMMdd")
	Date mDate;
	
	@DatabaseField(canBeNull = false, columnName = "TYPE")
	PledgeType mType;
	
	/**
	 * Free-form text. The sample data uses "12:00", and nothing here checks the format.
	 */
	@DatabaseField(columnName = "REMINDER_TIME")
	String mReminderTime;
	
	/**
	 * Stored by enum name. Renaming a constant breaks rows already saved, and so can reordering if
	 * the persister ever stores ordinals.
	 */
	@DatabaseField(columnName = "REMINDER_DAY")
	Days mReminderDay;
	
	/**
	 * Lazily filled by ORMLite with the KeptPledge rows whose PLEDGE column points at this pledge.
	 * It stays null on a pledge built with new until it is read from the database.
	 */
	@ForeignCollectionField
	ForeignCollection<KeptPledge> mKeptPledges;
	
	/**
	 * Removal is a soft flag. The row stays, so its KeptPledge history is kept.
	 */
	@DatabaseField(columnName = "REMOVED", defaultValue = "false")
	boolean mRemoved;

	/**
	 * @return the id
	 */
	public int getId() {
		return mId;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.mId = id;
	}

	/**
	 * @return the text
	 */
	public String getText() {
		return mText;
	}

	/**
	 * @param text the text to set
	 */
	public void setText(String text) {
		this.mText = text;
	}

	/**
	 * @return the date
	 */
	public Date getDate() {
		return mDate;
	}

	/**
	 * @param date the date to set
	 */
	public void setDate(Date date) {
		this.mDate = date;
	}

	/**
	 * @return the type
	 */
	public PledgeType getType() {
		return mType;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(PledgeType type) {
		this.mType = type;
	}
	
	/**
	 * @return the reminderDay
	 */
	public Days getReminderDay() {
		return mReminderDay;
	}

	/**
	 * @param reminderDay the reminderDay to set
	 */
	public void setReminderDay(Days reminderDay) {
		this.mReminderDay = reminderDay;
	}

	/**
	 * @return the reminderTime
	 */
	public String getReminderTime() {
		return mReminderTime;
	}

	/**
	 * @param reminderTime the reminderTime to set
	 */
	public void setReminderTime(String reminderTime) {
		this.mReminderTime = reminderTime;
	}
	
	/**
	 * This property is only used to decide if a pledge is removed or not.
	 * 
	 * @return true if removed, false if active pledge
	 */
	public boolean isRemoved() {
		return mRemoved;
	}

	/**
	 * @param removed true if removed, false if active pledge
	 */
	public void setRemoved(boolean removed) {
		this.mRemoved = removed;
	}
	
	/**
	 * @return the keptPledges
	 */
	public ForeignCollection<KeptPledge> getKeptPledges() {
		return mKeptPledges;
	}

	/**
	 * @param keptPledges the keptPledges to set
	 */
	public void setKeptPledges(ForeignCollection<KeptPledge> keptPledges) {
		this.mKeptPledges = keptPledges;
	}

	/**
	 * Stored by name in the TYPE column. Renaming a constant breaks existing rows.
	 */
	public enum PledgeType {
		DAILY, WEEKLY
	}
	
	public enum Days {
		/**
		 * The order must match the indices that getDay maps, 0 = MONDAY through 6 = SUNDAY.
		 */
		MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY;
		
		public int getStringId() {
			// The initial value is the result for any unmatched case. Every constant is covered,
			// so it only matters if a constant is added.
			int id = R.string.mon;
			
			switch (this) {
			case MONDAY:
				id = R.string.mon;
				break;
			case TUESDAY:
				id = R.string.tue;
				break;
			case WEDNESDAY:
				id = R.string.wed;
				break;
			case THURSDAY:
				id = R.string.thu;
				break;
			case FRIDAY:
				id = R.string.fri;
				break;
			case SATURDAY:
				id = R.string.sat;
				break;
			case SUNDAY:
				id = R.string.sun;
				break;
			default:
				break;
			}
			
			return id;
		}
		
		public static Days getDay(int idx) {
			// Indices outside 0..6 fall back to MONDAY rather than failing. For example, getDay(7)
			// returns MONDAY.
			Days day = MONDAY;
			
			switch (idx) {
			case 0:
				day = MONDAY;
				break;
			case 1:
				day = TUESDAY;
				break;
			case 2:
				day = WEDNESDAY;
				break;
			case 3:
				day = THURSDAY;
				break;
			case 4:
				day = FRIDAY;
				break;
			case 5:
				day = SATURDAY;
				break;
			case 6:
				day = SUNDAY;
				break;
			default:
				break;
			}
			
			return day;
		}
		
		/**
		 * Maps to java.util.Calendar day constants, where SUNDAY is 1 and MONDAY is 2. These do
		 * not follow this enum's ordinal order.
		 */
		public int getCaledarConstant() {
			int i = Calendar.MONDAY;
			
			switch (this) {
			case MONDAY:
				i = Calendar.MONDAY;
				break;
			case TUESDAY:
				i = Calendar.TUESDAY;
				break;
			case WEDNESDAY:
				i = Calendar.WEDNESDAY;
				break;
			case THURSDAY:
				i = Calendar.THURSDAY;
				break;
			case FRIDAY:
				i = Calendar.FRIDAY;
				break;
			case SATURDAY:
				i = Calendar.SATURDAY;
				break;
			case SUNDAY:
				i = Calendar.SUNDAY;
				break;
			}
			
			return i;
		}
	}
}
