/*
 * Checked exception type for widget errors, with or without a message.
 */
package com.velrelin.betterweatherwidget.error;

@SuppressWarnings("serial")
public class WidgetException extends Exception {
	
	public WidgetException() {
		super();
	}
	
	public WidgetException(String detailMessage) {
		super(detailMessage);
	}
	
}
