/*
 * Holds one conversation with its feed id, its users and its last message, all read-only; the
 * nested classes are serializable too, because serializing a conversation serializes them along
 * with it.
 */
package com.bratador.models;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * A one-to-one conversation: the other user, its feed and its last message.
 */
public class Conversation implements Serializable {
	private static final long serialVersionUID = 1L;

	private int feedId;
	private List<User> users;
	private LastMessage lastMessage;

	public int getFeedId() {
		return feedId;
	}

	public List<User> getUsers() {
		return users;
	}

	public LastMessage getLastMessage() {
		return lastMessage;
	}

	public static class User implements Serializable {
		private static final long serialVersionUID = 1L;

		private int id;
		private String name;
		private String image;

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getImage() {
			return image;
		}
	}

	public static class LastMessage implements Serializable {
		private static final long serialVersionUID = 1L;

		private String text;
		private Date createdDate;

		public String getText() {
			return text;
		}

		/**
		 * Makes a new Joda DateTime on each call, reading the stored Date in UTC; when no date was
		 * set, Joda gives the current time instead.
		 */
		public DateTime getCreatedDate() {
			return new DateTime(createdDate, DateTimeZone.UTC);
		}
	}
}
