/*
 * Maps one inbox message to a row of the messages table for OrmLite. The server's id is the
 * primary key, and both dates are stored as epoch milliseconds. The read and deleted flags start
 * false, are changed through the setters, and reach the table only when the object is written back
 * through the DAO.
 */
package com.melrerel.inbox;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * An inbox message as the push server sends it, stored in the messages table.
 * The id is the server's message id.
 */
@DatabaseTable(tableName = "messages")
public class Message {

	/**
	 * Not generated: the id given to the constructor becomes the primary key, so each server id
	 * has at most one row.
	 */
	@DatabaseField(columnName = "_id", id = true)
	private long id;

	@DatabaseField(columnName = "title")
	private String title;

	@DatabaseField(columnName = "description")
	private String description;

	@DatabaseField(columnName = "link")
	private String link;

	/**
	 * DATE_LONG stores the Date as its epoch milliseconds in an integer column.
	 */
	@DatabaseField(columnName = "postDate", dataType = DataType.DATE_LONG)
	private Date postDate;

	/**
	 * new Date(0) means the message never expires.
	 */
	@DatabaseField(columnName = "expiration", dataType = DataType.DATE_LONG)
	private Date expiration;

	@DatabaseField(columnName = "read")
	private boolean read;

	@DatabaseField(columnName = "deleted")
	private boolean deleted;

	/**
	 * OrmLite builds each loaded row through this no-argument constructor and then fills the
	 * fields itself.
	 */
	Message() {
	}

	public Message(long id, String title, String description, String link, Date postDate, Date expiration) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.link = link;
		this.postDate = postDate;
		this.expiration = expiration;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getLink() {
		return link;
	}

	public Date getPostDate() {
		return postDate;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
}
