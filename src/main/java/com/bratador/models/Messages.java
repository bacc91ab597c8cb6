/*
 * Serializable batch of messages for one feed, with the server's current time exposed as a UTC
 * Joda DateTime by getCurrentTime.
 */
package com.bratador.models;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Messages implements Serializable {
	private static final long serialVersionUID = 1L;

	public List<Message> messages;
	public Date currentTime;
	public int feedId;

	public DateTime getCurrentTime() {
		return new DateTime(this.currentTime, DateTimeZone.UTC);
	}
}
