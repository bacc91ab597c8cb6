package com.bratador.models;


/**
 * A message of a one-to-one conversation.
 */
public class OneToOneMessage extends Message {
	private static final long serialVersionUID = 1L;
}
