package com.lanbevio.servlet.throttle;

import java.io.Serializable;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * An entry for a particular IP Address. Holds the lastNotification
 * time <code>Date</code> and a <code>List</code> of the last
 * <code>requestCount</code> requests.
 *
 */
public class ThrottleEntry implements Serializable {

	/**
	 * The Address which this Entry handles.
	 */
	private InetAddress ip;

	/**
	 * The last requests for this IP Address; at most
	 * <code>requestCount</code> of them.
	 *
	 * @associates <{ThrottleEntry.RequestEntry}>
	 */
	private List requests;

	/**
	 * The maximum number of entries to be held in <code>requests</code>.
	 */
	private int requestCount;

	/**
	 * The last time this IP address triggered a notification.
	 */
	private Date lastNotification = null;

	/**
	 * requestCount is fixed at creation. Existing entries keep their size after a config change.
	 */
	public ThrottleEntry(InetAddress ip, int requestCount) {
		this.ip = ip;
		this.requestCount = requestCount;
		requests = new ArrayList(requestCount);
	}

	/**
	 * The request list is copied, so later adds and removes on the live entry do not change this
	 * copy.
	 */
	protected ThrottleEntry(ThrottleEntry other) {
		this.ip = other.ip;
		this.requestCount = other.requestCount;
		this.lastNotification = other.lastNotification;
		requests = new ArrayList(other.requests);
	}

	/**
	 * Returns true if the rate of the last <code>requestCount</code>
	 * requests, in requests per minute, exceeds <code>speedLimit</code>.
	 */
	public boolean isSpeeding(long speedLimit) {
		//Only judge once a full set of requests has been recorded
		if (requests.size() == requestCount) {
			long first =
					((RequestEntry) requests.get(0)).getDate().getTime();
			long last =
					((RequestEntry) requests.get(requestCount - 1)).getDate().getTime();
			// Requests all within one millisecond count as speeding, which also avoids dividing by
			// zero.
			if (last - first <= 0) {
				return true;
			}
			// Requests per minute across the window. For example, 10 requests spanning 2000 ms
			// gives 10*60000/2000 = 300.
			long currentSpeed = ((requestCount * 60 * 1000) / (last - first));
			return currentSpeed > speedLimit;
		} else {
			return false;
		}
	}


	/**
	 * Records a request from this address, dropping the oldest once full.
	 */
	public void addRequest(HttpServletRequest request) {
		// Holds at most requestCount entries, oldest at index 0, so index 0 marks the start of the
		// window.
		if (requests.size() == requestCount) {
			requests.remove(0);
		}
		requests.add(new RequestEntry(request));
	}

	public List getRequests() {
		return requests;
	}

	public InetAddress getIPAddress() {
		return ip;
	}

	public Date getLastNotification() {
		return lastNotification;
	}

	public void setLastNotification(Date lastNotification) {
		this.lastNotification = lastNotification;
	}

	public boolean isNotificationDue(int notificationFrequency) {
		// Due if none was ever sent, or the last one is older than notificationFrequency minutes.
		return (lastNotification == null || lastNotification.getTime() < (System.currentTimeMillis() - notificationFrequency * 60000));
	}

	public boolean isUnused(int recentMins) {
		// An entry with no requests is never treated as unused.
		if (requests.size() == 0) {
			return false;
		}
		Date lastUsed =
				((RequestEntry) requests.get(requests.size() - 1)).getDate();
		return lastUsed.getTime() < (System.currentTimeMillis() - recentMins * 60000);
	}

	public String getLastUrl() {
		if (requests.size() != 0) {
			return ((RequestEntry) requests.get(requests.size() - 1)).getUrl();
		}
		return null;
	}

	public String toString() {
		return ip + ": " + requests;
	}

	public static class RequestEntry implements Serializable {

		private static DateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss,SSS");

		/**
		 * Date the URL was requested.
		 */
		private Date date = new Date();
		/**
		 * URL requested.
		 */
		private String url;

		public RequestEntry(HttpServletRequest request) {
			url = request.getRequestURL().toString() + (request.getQueryString() != null ? "?" + request.getQueryString() : "");
		}

		public Date getDate() {
			return date;
		}

		public String getUrl() {
			return url;
		}

		public String toString() {
			// The format is shared by all entries, and a DateFormat is not thread-safe.
			synchronized (fmt) {
				return fmt.format(date) + ": " + url;
			}
		}
	}

}
