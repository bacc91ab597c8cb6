/*
 * Holds the user's conversations together with a current time sent with them.
 */
package com.bratador.models;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The user's conversations with the server's time.
 */
public class ConversationsHolder implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<Conversation> conversations;
	private Date currentTime;

	public List<Conversation> getConversations() {
		return conversations;
	}

	/**
	 * The stored time as a new UTC DateTime on each call; when none was set, Joda gives the
	 * present moment.
	 */
	public DateTime getCurrentTime() {
		return new DateTime(currentTime, DateTimeZone.UTC);
	}
}
