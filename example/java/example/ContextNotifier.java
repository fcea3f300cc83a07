package example;

import com.lanbevio.servlet.throttle.ThrottleConfig;
import com.lanbevio.servlet.throttle.ThrottleEntry;
import com.lanbevio.servlet.throttle.ThrottleNotifier;

import javax.servlet.http.HttpServletRequest;

/**
 * The example's throttle notifier, named by the ThrottlingFilter of web.xml: it records the last
 * speeding client in the application attribute "throttleNotified", where
 * /throttled/index.jsp shows it.
 */
public class ContextNotifier implements ThrottleNotifier {

    private String address;

    /**
     * The address is stored once here and used in every notification; it is null until configure
     * runs.
     */
    public void configure(ThrottleConfig config) {
        address = config.notificationAddress;
    }

    public void notify(HttpServletRequest request, ThrottleEntry entry) {
        // The attribute is overwritten on each call, so only the latest client is kept.
        request.getServletContext().setAttribute("throttleNotified",
            address + " told of " + entry.getIPAddress().getHostAddress() + " at " + entry.getLastUrl());
    }
}
