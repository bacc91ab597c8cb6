/*
 * Serializable reply to a message that holds its own list of replies, so replies can nest into a
 * tree.
 */
package com.bratador.models;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
* <summary>
* MessageReply class is a data model class implementation based on Serializable for a message reply.
* </summary>
*/
public class MessageReply implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Unlike Message.messageId, this id is held as a String.
	 */
	public String messageId;
	public String text;
	public String author;
	public Date createdDate;
	public int userId;
	public String profileImage;
	public List<MessageReply> replies;

	public DateTime getCreatedDateTime() {
		return new DateTime(createdDate, DateTimeZone.UTC);
	}

	/**
	 * Equality uses only text, userId and createdDate, null-safe on both sides; messageId and
	 * replies take no part.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MessageReply)) {
			return false;
		}
		MessageReply other = (MessageReply) obj;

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
}
