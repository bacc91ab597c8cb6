/*
 * Event categories that NotificationIdManager groups registered notification ids under.
 */
package com.bratador.push;

public enum AppEvent {
	groupMessage,
	groupJoiner,
	privateMessage;
}
