/*
 * Reports, as plain text, the result of each HandlerRequest helper for the current request, one
 * line per helper in a fixed order.
 */
package example.simple;

import com.lanbevio.servlet.AbstractHandler;
import com.lanbevio.servlet.HandlerRequest;
import com.lanbevio.servlet.Target;
import com.lanbevio.servlet.WriterTarget;

import example.Text;

import java.net.InetAddress;

/** Runs for /x/request: shows the HandlerRequest helpers; the name parameter is required. */
public class RequestHandler extends AbstractHandler {

    protected Target handle() {
        HandlerRequest request = getRequest();
        // Only its loopback test is printed; the raw remote address shows only as its array
        // length.
        InetAddress address = request.getRemoteInetAddress();
        // Name is bracketed so that surrounding spaces or an empty value stay visible. original is
        // true only when getOriginalRequest returns this same object, not an equal one. The method
        // line joins the three tests with commas in the order get, post, delete.
        return new WriterTarget(new Text()
            .line("name", "[" + request.getRequiredParameter("name") + "]")
            .line("checked", request.isChecked("agree"))
            .line("attribute", request.getRequiredAttribute("Linker.portal"))
            .line("portal", request.getPortalName())
            .line("original", request.getOriginalRequest() == request)
            .line("originalURL", request.getOriginalRequestURL(true))
            .line("originalPath", request.getOriginalPath())
            .line("targetURI", request.getTargetURI())
            .line("serverURL", request.getServerURL())
            .line("secureServerURL", request.getSecureServerURL())
            .line("nonSecureServerURL", request.getNonSecureServerURL())
            .line("remoteAddress", request.getRemoteAddress().length)
            .line("remoteInetAddress", address.isLoopbackAddress())
            .line("referrer", request.getExternalReferrer())
            .line("method", request.isGet() + "," + request.isPost() + "," + request.isDelete()));
    }
}
