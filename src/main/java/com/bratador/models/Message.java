/*
 * Serializable chat message with its author, creation time and nested replies, plus a server time
 * that is set separately through its accessor.
 */
package com.bratador.models;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
* <summary>
* Message class is a data model class implementation based on Serializable for a message.
* </summary>
*/
public class Message implements Serializable {
	private static final long serialVersionUID = 1L;

	public long messageId;
	public String text;
	public String author;
	public Date createdDate;
	public int userId;
	public String profileImage;
	public List<MessageReply> replies;

	private DateTime serverTime;

	public DateTime getCreatedDateTime() {
		return new DateTime(createdDate, DateTimeZone.UTC);
	}

	/**
	 * Two messages are equal when text, userId and createdDate all match, with a null equal only
	 * to a null; messageId, replies and serverTime take no part.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Message)) {
			return false;
		}
		Message other = (Message) obj;

		if (this.text == null ? other.text != null : !this.text.equals(other.text)) {
			return false;
		}

		if (this.userId != other.userId) {
			return false;
		}

		if (this.createdDate == null ? other.createdDate != null : !this.createdDate.equals(other.createdDate)) {
			return false;
		}

		return true;
	}

	/**
	 * Compares against a Feed.FeedMessage on the same three fields. obj must be a FeedMessage, and
	 * this message's text and createdDate must be non-null, or the cast or dereference throws;
	 * dates match when their millisecond times are equal.
	 */
	public boolean equalsFeedMessage(Object obj) {
		Feed.FeedMessage other = (Feed.FeedMessage) obj;

		if (!this.text.equals(other.text)) {
			return false;
		}

		if (this.userId != other.userId) {
			return false;
		}

		if (this.createdDate.compareTo(other.createdDate) != 0) {
			return false;
		}

		return true;
	}
	public DateTime getServerTime() {
		return serverTime;
	}
	public void setServerTime(DateTime serverTime) {
		this.serverTime = serverTime;
	}
}
