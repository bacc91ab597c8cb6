/*
 * Serializable feed snapshot: a server time plus a list of message holders, each pairing one
 * message with the id and name of its group.
 */
package com.bratador.models;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
* <summary>
* Feed class is a data model class implementation based on Serializable for a feed.
* </summary>
*/
public class Feed implements Serializable {
	private static final long serialVersionUID = 1L;

	public Date currentTime;
	private List<FeedMessageHolder> messages;

	public List<FeedMessageHolder> getMessages() {
		return messages;
	}

	public void setMessages(List<FeedMessageHolder> messages) {
		this.messages = messages;
	}
	
	/**
	 * Wraps the stored Date as a Joda DateTime in UTC; a null currentTime gives the present
	 * instant, since Joda treats a null instant as now.
	 */
	public DateTime getCurrentTime() {
		return new DateTime(currentTime, DateTimeZone.UTC);
	}

	public static class FeedMessageHolder implements Serializable {
		private static final long serialVersionUID = 1L;
		public FeedMessage message;
		public int groupId;
		public String groupName;
	}

	public static class FeedMessage implements Serializable {
		private static final long serialVersionUID = 1L;
		public long messageId;
		public int parentId;
		public String text;
		public Date createdDate;
		public String author;
		public String profileImage;
		public int userId;
		
		/**
		 * Applies the same UTC conversion to the message's creation date.
		 */
		public DateTime getCreatedDate() {
			return new DateTime(createdDate, DateTimeZone.UTC);
		}
	}
}
