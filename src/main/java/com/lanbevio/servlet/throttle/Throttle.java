package com.lanbevio.servlet.throttle;

import com.lanbevio.servlet.ErrorTarget;
import com.lanbevio.util.LanbevioException;
import com.lanbevio.util.StringUtils;
import com.lanbevio.util.SystemBackedProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Central engine for performing throttling services. Uses
 * com.lanbevio.util.SystemBackedProperties to read the
 * throttle configuration. Keeps in memory a map of
 * currently recorded IP addresses keyed on their InetAddress values.
 * Caches the ThrottleConfig for a period specified by
 * <code>refreshMins</code> after which it reconfigures.
 * On reconfiguring, entries in the IP address map that haven't
 * been used for <code>ipEntryLifetime</code> minutes are removed.
 */
public class Throttle {

	/**
	 * Key under which the filter stores this instance in the servlet context.
	 */
	public static final String ATTRIBUTE_NAME =
		"com.lanbevio.servlet.throttle.Throttle";

	/**
	 * Headers in which to expect IP Addresses; read only from an allowed
	 * address, such as a proxy of the site's own, since any client can send them.
	 */
	private static final String[] HEADERS_WITH_ADDRESSES = {
			"X-Forwarded-For",
			"Proxy-Client-IP" };


	/**
	 * Logging object currently java logging.
	 */
	private Logger logger =
			Logger.getLogger(this.getClass().getPackage().getName());

	private String className = this.getClass().getPackage().getName();

	/**
	 * The throttle config.
	 */
	private ThrottleConfig config;

	/**
	 * The map of IP addresses mapped to ThrottleEntry.
	 *
	 * @associates <{ThrottleEntry}>
	 */
	private Map ipMap;

	private ThrottleNotifier _notificationInformer;

	/**
	 * Creates a new thottling engine.
	 *
	 * @exception LanbevioException if the throttle config has problems
	 */
	public Throttle(ThrottleNotifier informer) throws LanbevioException {
		//Create a handler that writes log records
		//to files named Throttle.log.N
		try {
			// %g is replaced by the log file's generation number. If the file cannot be opened,
			// the failure is logged and construction continues without it.
			Handler fh = new FileHandler("Throttle.log.%g");
			logger.addHandler(fh);
		} catch (SecurityException ex) {
			logger.log(Level.SEVERE,
					"Could not create logger" +
					"with specified file name {0}",
					new Object[] { ex });
		} catch (IOException ex) {
			logger.log(Level.SEVERE,
					"Could not create logger" +
					"with specified file name {0}",
					new Object[] { ex });
		}

		_notificationInformer = informer;
		// The notifier must be set first, because loading the config passes it to the notifier. A
		// bad numeric property fails construction here, whereas a failed later reload only logs a
		// warning.
		config = getConfig();
		// Synchronized wrapper. Get-then-put and iteration still lock on the map explicitly.
		ipMap = Collections.synchronizedMap(new HashMap());
	}

	/**
	 * Checks a request with http address against throttle settings.
	 * Will throw a SpeedLimitException if request is not OK
	 */
	public void checkRequest(HttpServletRequest request)
			throws SpeedLimitException {
		// Reloads an expired config first, so this request is judged by current settings.
		checkConfig();
		List addressesToCheck = getAddresses(request);
		Iterator iter = addressesToCheck.iterator();
		// The first address found blocked or throttled ends the loop with an exception, and later
		// addresses go unchecked.
		while (iter.hasNext()) {
			InetAddress ip = (InetAddress) iter.next();
			checkRequest(request, ip);
		}
	}

	/**
	 * If the remote address cannot be parsed, the list is empty and the request is not checked at
	 * all.
	 */
	private List getAddresses(HttpServletRequest request) {
		logger.entering(className, "getAddresses");
		List addresses = new ArrayList();
		InetAddress ip = getAddress(request.getRemoteAddr());
		if (ip != null) {
			addresses.add(ip);
		} else {
			logger.log(Level.WARNING, "Unable to get client IP address");
		}
		// Forwarding headers are read only when the direct peer is in the allowed list. From
		// anyone else they could name any address.
		if (ip == null || !isAlwaysAllowed(ip)) {
			return addresses;
		}
		for (int i = 0; i < HEADERS_WITH_ADDRESSES.length; i++) {
			String headerValue = null;
			if ((headerValue = request.getHeader(HEADERS_WITH_ADDRESSES[i]))
					!= null) {
				InetAddress otherIp = getAddress(headerValue);
				if (otherIp != null) {
					addresses.add(otherIp);
				}
			}
		}
		return addresses;
	}

	/**
	 * Any exception while parsing or building the address becomes null, and callers then skip that
	 * address.
	 */
	private static final InetAddress getAddress(String ip) {
		try {
			return (InetAddress.getByAddress(StringUtils.bytesFromByteList(ip)));
		} catch (Exception e) {
			return (null);
		}
	}

	/**
	 * Blocking is tested before the entry is looked up, so an enforced block neither creates an
	 * entry nor counts the request.
	 */
	private void checkRequest(HttpServletRequest request,
			InetAddress ip)
			throws SpeedLimitException {

		logger.entering(className, "checkRequest");
		if (isAlwaysBlocked(ip)) {
			if (!config.blockedWatchOnly) {
				logger.log(Level.INFO, "BLOCKED {0} , {1} ", new Object[] { ip, request});
				throw new SpeedLimitException(ip + " blocked", config.errorTarget);
			} else {
				logger.log(Level.INFO, "BLOCKED(WM) {0} , {1} ", new Object[] { ip, request});
			}
		}

		ThrottleEntry entry;
		// Locking the map stops two threads from each creating an entry for the same new address,
		// which would lose one thread's requests.
		synchronized (ipMap) {
			entry = (ThrottleEntry) ipMap.get(ip);
			if (entry == null) {
				entry = new ThrottleEntry(ip, config.requestCount);
				ipMap.put(ip, entry);
			}
		}

		boolean throttled = false;
		boolean sendNotification = false;
		ThrottleEntry notificationCopy = null;
		// Recording and the speeding and notification decisions happen together per address. Other
		// addresses proceed concurrently.
		synchronized (entry) {
			entry.addRequest(request);

			if (entry.isSpeeding(config.speedLimit)) {
				// Allowed addresses are recorded and logged but never throttled. An address in
				// both lists has already been handled by the block check above.
				if (isAlwaysAllowed(ip)) {
					logger.log(Level.INFO, "ALLOWED {0}, {1} ", new Object[] { ip, request});
				} else {
					throttled = true;
					if (entry.isNotificationDue(config.notificationFrequency)) {
						// Stamping the time inside the lock means only one thread sends the
						// notification for each interval.
						entry.setLastNotification(new Date());
						sendNotification = true;
						//Make a copy of the entry for mail message while still within synch block
						notificationCopy = new ThrottleEntry(entry);
					} else {
						logger.log(Level.FINE, "Email notification not sent because a message was sent at {0} ", entry.getLastNotification());
					}
				}
			}
		}

		// The notifier runs outside the lock so a slow notifier does not stall this address. It
		// gets the snapshot because the live entry keeps changing.
		if (sendNotification) {
			sendNotification(request, notificationCopy);
		}

		if (throttled) {
			// Watch-only mode logs the hit and lets the request through.
			if (!config.throttleWatchOnly) {
				logger.log(Level.INFO, "THROTTLED {0}, {1} ", new Object[] { ip, request});
				throw new SpeedLimitException(ip + " throttled", config.errorTarget);
			} else {
				logger.log(Level.INFO, "THROTTLED(WM) {0}, {1} ", new Object[] { ip, request});
			}
		}
	}

	private void checkConfig() {
		logger.entering(className, "checkConfig");
		// This cheap test runs on every request. reconfigure re-checks it under its own lock.
		if (config.outOfDate()) {
			try {
				reconfigure();
			} catch (LanbevioException e) {
				// The old config stays in use. Since it is still out of date, the next request
				// tries the reload again.
				logger.log(Level.WARNING, "Unable to reconfigure Throttle", e);
			}
		}
	}

	/**
	 * Notifier exceptions are logged and swallowed, so a failed notification never changes the
	 * outcome of the request.
	 */
	private void sendNotification(HttpServletRequest request, ThrottleEntry entry) {
		logger.entering(className, "sendEmail");
		try {
			_notificationInformer.notify(request, entry);

		} catch (Exception e) {
			logger.log(Level.WARNING, "Unable to send throttle notification", e);
		}
	}

	private boolean isAlwaysAllowed(InetAddress ip) {
		Iterator iter = config.allowed.iterator();
		while (iter.hasNext()) {
			if (inRange(ip, (String) iter.next())) {
				return true;
			}
		}
		return false;
	}

	private boolean isAlwaysBlocked(InetAddress ip) {
		Iterator iter = config.blocked.iterator();
		while (iter.hasNext()) {
			if (inRange(ip, (String) iter.next())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if the address is in the specified range.
	 */
	private boolean inRange(InetAddress ip, String range) {
		logger.entering(className, "inRange");
		try {
			MessageFormat fmt =
					new MessageFormat("{0}.{1}.{2}.{3}");
			Object[] objs = fmt.parse(range);
			//java uses signed bytes
			byte[] bytes = ip.getAddress();

			for (int i = 0; i < 4; i++) {
				int[] lohi = getLoHi((String) objs[i]);
				// Masking gives 0-255, so byte -56 becomes 200.
				int ipPart = bytes[i] & 0xFF;
				if (lohi[0] > ipPart || lohi[1] < ipPart) {
					return false;
				}
			}
			return true;
		} catch (ParseException parseE) {
			logger.log(Level.WARNING, "Address range in throttle.properties cannot be parsed", parseE);
			return false;
		} catch (NumberFormatException numbE) {
			logger.log(Level.WARNING, "Address range in throttle.properties cannot be parsed", numbE);
			return false;
		}
	}

	/**
	 * Parses a string to produce a {low, hi} range from the string.
	 */
	private int[] getLoHi(String rangePart) throws NumberFormatException {
		int[] lohi = new int[2];
		if (rangePart.equals("*")) {
			lohi[0] = 0;
			lohi[1] = 255;
		} else {
			if (rangePart.indexOf("-") != -1) {
				lohi[0] = Integer.parseInt(rangePart.substring(0, rangePart.indexOf("-")));
				lohi[1] = Integer.parseInt(rangePart.substring(rangePart.indexOf("-") + 1, rangePart.length()));
			} else {
				lohi[0] = lohi[1] = Integer.parseInt(rangePart);
			}
		}
		return lohi;
	}

	/**
	 * If it's time to reconfigure then get on and do it.
	 * Remove any ipMap entries that haven't been used recently.
	 */
	private synchronized void reconfigure() throws LanbevioException {
		logger.entering(className, "reconfigure");
		if (config.outOfDate()) {
			config = getConfig();
			// Iterating a synchronized map requires holding its lock. Removal goes through the
			// iterator to avoid ConcurrentModificationException.
			synchronized (ipMap) {
				Iterator iter = ipMap.values().iterator();
				while (iter.hasNext()) {
					ThrottleEntry entry = (ThrottleEntry) iter.next();
					// Judged against the newly loaded lifetime.
					if (entry.isUnused(config.ipEntryLifetime)) {
						iter.remove();
						logger.finer("Removed ThrottleEntry: " + entry);
					}
				}
			}
		}
	}

	/**
	 * Loads the throttle config and passes it on to the notifier.
	 */
	private ThrottleConfig getConfig() throws LanbevioException {
		// A missing numeric property makes parseInt(null) throw, which surfaces as
		// LanbevioException. A missing watch-only flag reads as false.
		Properties props = new SystemBackedProperties("throttle");
		try {
			ThrottleConfig config = new ThrottleConfig();
			config.throttleWatchOnly = new Boolean(props.getProperty("throttle.watchOnly")).booleanValue();
			config.blockedWatchOnly = new Boolean(props.getProperty("blocked.watchOnly")).booleanValue();
			config.allowed = getList(props.getProperty("allowed"));
			config.blocked = getList(props.getProperty("blocked"));
			config.errorTarget =
					new ErrorTarget(Integer.parseInt(props.getProperty("errorCode")),
									props.getProperty("errorMessage"));
			config.notificationAddress = props.getProperty("notificationAddress");
			config.notificationSender = props.getProperty("notificationSender");
			config.notificationSubject = props.getProperty("notificationSubject");
			config.notificationFrequency = Integer.parseInt(props.getProperty("notificationFrequency"));
			config.speedLimit = Long.parseLong(props.getProperty("speedLimit")) ;
			config.requestCount = Integer.parseInt(props.getProperty("requestCount"));
			// The refresh window starts at load time.
			config.lastConfig = System.currentTimeMillis();
			config.refreshMins = Integer.parseInt(props.getProperty("refreshMins"));
			config.ipEntryLifetime = Integer.parseInt(props.getProperty("ipEntryLifetime"));

			// Called only after every field is set, so the notifier always sees a complete config.
			_notificationInformer.configure(config);

			return config;
		} catch (NumberFormatException numbE) {
			throw new LanbevioException("Numeric property is not a valid number", numbE);
		}
	}

	/**
	 * Takes in a string of blank space/line separated groups,
	 * adds each group as a new entry in a list.
	 */
	private List getList(String str) {
		List list = new ArrayList();
		StringTokenizer tokenizer = new StringTokenizer(str == null ? "" : str);
		while (tokenizer.hasMoreTokens()) {
			list.add(tokenizer.nextToken());
		}
		return list;
	}
}
