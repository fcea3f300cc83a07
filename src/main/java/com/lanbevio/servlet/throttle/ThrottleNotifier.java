package com.lanbevio.servlet.throttle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * <code>ThrottleNotifier</code> is a hook interface for passing on notification information
 * got about excessive hits from a particular IP Address.
 */
public interface ThrottleNotifier {
	
	/**
	 * reconfigure any settings specific to this implementation
	 */
	public void configure(ThrottleConfig config);
	
	/**
	 * Method to notify an external service of foul play
	 *
	 * @param request HTTP request
	 * @param entry original entry causing the excessive visits
	 * @throws ServletException
	 */
	public abstract void notify(HttpServletRequest request,
			ThrottleEntry entry) throws ServletException;
}
