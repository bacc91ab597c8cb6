/*
 * Navigation and a shared refresh flag that a child messaging fragment calls on its parent
 * fragment.
 */
package com.bratador.screens.messaging;

public interface ConversationsCallbacks {
	
	public void gotoOneToOne(String conversationName, int feedId, int contactId);
	
	public void gotoContacts();
	
	public void setConversationsDirty(boolean shouldRefresh);
	public boolean getConversationsDirty();
	
}
