/*
 * Holds throttle settings as public fields that Throttle fills when loading the properties and
 * reads on every check; outOfDate tells Throttle when to reload them.
 */
package com.lanbevio.servlet.throttle;

import com.lanbevio.servlet.Target;

import java.util.List;

/**
 * Represents the current throttle settings obtained from the throttle properties.
 */
public class ThrottleConfig {

	public boolean throttleWatchOnly;
	public boolean blockedWatchOnly;

	public List allowed;
	public List blocked;
	public Target errorTarget;
	public long speedLimit;
	public int requestCount;
	public long lastConfig;
	public int refreshMins;
	public String notificationAddress;
	public String notificationSender;
	public String notificationSubject;
	public int notificationFrequency;
	public int ipEntryLifetime;

	/**
	 * With refreshMins 5 the window is 300000 ms, so settings loaded over five minutes ago are
	 * stale.
	 */
	public boolean outOfDate() {
		return lastConfig < (System.currentTimeMillis() - refreshMins * 60000);
	}
}
