package com.torvenor.android.whilewairport;

import com.torvenor.android.whilewairport.model.MessageW;

import java.util.ArrayList;

/**
 * Keeps the threads already fetched for the inbox and the sentbox.
 */
public class MessageContainer {

	private static MessageContainer INSTANCE = null;

	private final ArrayList<MessageW> mInbox = new ArrayList<MessageW>();
	private final ArrayList<MessageW> mSentbox = new ArrayList<MessageW>();

	private MessageContainer() {
	}

	public synchronized static MessageContainer getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new MessageContainer();
		}
		return INSTANCE;
	}

	public ArrayList<MessageW> getInbox() {
		return mInbox;
	}

	public ArrayList<MessageW> getSentbox() {
		return mSentbox;
	}

	public synchronized void addItemInbox(MessageW m) {
		addItem(mInbox, m);
	}

	public synchronized void addItemSentbox(MessageW m) {
		addItem(mSentbox, m);
	}

	/** A thread fetched again takes the place of the copy already kept. */
	private static void addItem(ArrayList<MessageW> box, MessageW m) {
		for (int i = 0; i < box.size(); i++) {
			if (box.get(i).getIdMessage().equals(m.getIdMessage())) {
				box.set(i, m);
				return;
			}
		}
		box.add(m);
	}

	public synchronized void clearInbox() {
		mInbox.clear();
	}

	public synchronized void clearSentbox() {
		mSentbox.clear();
	}
}
