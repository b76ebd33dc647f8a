/*
 * Wraps one Date, stored as passed and returned unchanged by getDate.
 */
package me.jaldavan.model.event;

import java.util.Date;

public class DateEvent {

	private Date date;

	public DateEvent(Date date) {
		this.date = date;
	}

	public Date getDate() {
		return date;
	}
}
