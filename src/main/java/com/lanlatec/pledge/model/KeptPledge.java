package com.lanlatec.pledge.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Represents a pledge that was done
 */
@DatabaseTable(tableName = "keptpledges")
public class KeptPledge {

	@DatabaseField(canBeNull = false, columnName = "ID", unique = true, generatedId = true)
	int mId;
	
	/**
	 * Stored as text in yyyyMMdd form, so any time of day is dropped on save. A reloaded date is
	 * midnight, and equality queries on this column match by calendar day only.
	 */
	@DatabaseField(canBeNull = false, columnName = "DATE", dataType = DataType.DATE_STRING, format = "yyyyMMdd")
	Date mDate;
	
	@DatabaseField(canBeNull = false, columnName = "START_DATE", dataType = DataType.DATE_STRING, format = "yyyyMMdd")
	Date mStartDate;
	
	/**
	 * Foreign key to the pledge row. foreignAutoRefresh loads the whole Pledge when a KeptPledge
	 * is read, so getPledge().getText() has its text.
	 */
	@DatabaseField(columnName = "PLEDGE", foreign = true, foreignAutoRefresh = true)
	Pledge mPledge;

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
	 * @return the pledge
	 */
	public Pledge getPledge() {
		return mPledge;
	}

	/**
	 * @param pledge the pledge to set
	 */
	public void setPledge(Pledge pledge) {
		this.mPledge = pledge;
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
	 * @return the startDate
	 */
	public Date getStartDate() {
		return mStartDate;
	}

	/**
	 * @param startDate the date you start to pledge something
	 */
	public void setStartDate(Date startDate) {
		this.mStartDate = startDate;
	}
	
	@Override
	public String toString() {
		
		// Throws NullPointerException if the pledge, start date or date is unset. The persisted
		// date columns are non-null, but a fresh instance may not be.
		String line = "#######";
		String id = "\nID: " + getId();
		String pledge = "\nPledge: " + getPledge().getText();
		String startDate = "\nStartDate: " + getStartDate().toString();
		String date = "\nDate: " + getDate().toString();
				
		return line + id + pledge + startDate + date + "\n" + line;
	}
}
