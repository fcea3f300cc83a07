package com.lanbevio.servlet.throttle;

import com.lanbevio.servlet.HandlerException;
import com.lanbevio.servlet.Target;

/**
 * Thrown when a request is blocked or throttled; carries the error page to show.
 */
public class SpeedLimitException extends HandlerException {

	/**
	 * Carries the configured error target for the caller to show.
	 */
	public SpeedLimitException(String s, Target errorTarget) {
		super(s);
		setErrorPage(errorTarget);
	}

}
