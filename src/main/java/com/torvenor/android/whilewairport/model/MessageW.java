package com.torvenor.android.whilewairport.model;

import java.io.Serializable;
import java.util.ArrayList;

import android.graphics.Bitmap;

/**
 * A message. A thread is its first message, with the replies in getReplys().
 */
public class MessageW implements Serializable {

	private static final long serialVersionUID = 1L;

	private String idMessage;
	private User sender;
	private User receiver;
	private String subject;
	private String content;
	private String date;
	private String lastMessage;
	private ArrayList<MessageW> replys;
	private String from_readed;
	private String to_readed;
	private transient Bitmap image;

	public String getIdMessage() {
		return idMessage;
	}

	public void setIdMessage(String idMessage) {
		this.idMessage = idMessage;
	}

	public User getSender() {
		return sender;
	}

	public void setSender(User sender) {
		this.sender = sender;
	}

	public User getReceiver() {
		return receiver;
	}

	public void setReceiver(User receiver) {
		this.receiver = receiver;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}

	public ArrayList<MessageW> getReplys() {
		return replys;
	}

	public void setReplys(ArrayList<MessageW> replys) {
		this.replys = replys;
	}

	public String getFrom_readed() {
		return from_readed;
	}

	public void setFrom_readed(String from_readed) {
		this.from_readed = from_readed;
	}

	public String getTo_readed() {
		return to_readed;
	}

	public void setTo_readed(String to_readed) {
		this.to_readed = to_readed;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}
}
