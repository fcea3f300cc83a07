/*
 * Maps the last part of the path info to one kind of Target and returns it, so each target type
 * can be requested by URL. Most kinds point at the login handler path or the login page and pass
 * the user parameter along. Any unknown kind gets a 404 ErrorTarget. Two private helpers build a
 * same-server proxy target and a small XML document for the writer kinds. getViewId gives one
 * fixed view id.
 */
package example.simple;

import com.lanbevio.servlet.CreatedTarget;
import com.lanbevio.servlet.ErrorTarget;
import com.lanbevio.servlet.ExternalRedirectTarget;
import com.lanbevio.servlet.ForwardTarget;
import com.lanbevio.servlet.ForwardToHandlerTarget;
import com.lanbevio.servlet.ForwardToViewTarget;
import com.lanbevio.servlet.HandlerException;
import com.lanbevio.servlet.HandlerRequest;
import com.lanbevio.servlet.HandlerResponse;
import com.lanbevio.servlet.InternalRedirectTarget;
import com.lanbevio.servlet.ProxyTarget;
import com.lanbevio.servlet.RedirectTarget;
import com.lanbevio.servlet.SeeOtherTarget;
import com.lanbevio.servlet.SimpleHandler;
import com.lanbevio.servlet.Target;
import com.lanbevio.servlet.WriterTarget;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Runs for /x/targets/KIND and returns a target of each kind. */
public class TargetsHandler extends SimpleHandler {

    public Target handle(HandlerRequest request, HandlerResponse response) throws HandlerException {
        // String.valueOf turns a null path info into "null", which matches no case and reaches the
        // default instead of making the switch throw. The regex strips a leading /targets with or
        // without its slash, so /targets/view gives view and a bare /targets gives the empty
        // string.
        String kind = String.valueOf(request.getPathInfo()).replaceFirst("^/targets/?", "");
        // May be null; it is passed as is to each kind that uses it.
        String user = request.getParameter("user");
        switch (kind) {
            // Parameters are a flat name, value array, here a single user pair.
            case "handler": return new ForwardToHandlerTarget("/x/login", new Object[] { "user", user });
            case "view": return new ForwardToViewTarget("login");
            case "internal": return new InternalRedirectTarget("/x/login");
            case "seeother": return new SeeOtherTarget("/x/login", new Object[] { "user", user });
            case "external": return new ExternalRedirectTarget(request.getServerURL() + "/x/login");
            case "redirect": return RedirectTarget.create("/x/login", new Object[] { "user", user });
            // Concatenation writes a missing user as the text null, giving /x/login?user=null.
            case "created": return new CreatedTarget("/login.jsp", "/x/login?user=" + user);
            case "error": return new ErrorTarget(409, "Example conflict");
            // writer and writer-accepted differ only in the 202 status passed to the second.
            case "writer": return new WriterTarget(document(user));
            case "writer-accepted": return new WriterTarget(document(user), 202);
            // Both proxy kinds fetch the same file and differ only in the content type handed to
            // proxy, text/plain here and text/html for proxy-mismatch.
            case "proxy": return proxy(request, "text/plain");
            case "proxy-mismatch": return proxy(request, "text/html");
            case "status": {
                // Status and headers are set after the forward is built, so this kind forwards to
                // the login page with 202 and an X-Example header.
                Target target = new ForwardTarget("/login.jsp").addParameters(new Object[] { "user", user });
                target.setStatus(202);
                target.setHeaders(Collections.singletonMap("X-Example", "headers"));
                return target;
            }
            // Any other kind, including the empty string and "null", ends here with its name in
            // the message.
            default: return new ErrorTarget(404, "No target kind " + kind);
        }
    }

    /** Copies a resource of this same server, its URL built from the request. */
    private Target proxy(HandlerRequest request, String contentType) throws HandlerException {
        try {
            // Built from the server URL and context path, so the proxy reads back through this
            // same server; with context path /app the path part is /app/static/data.txt.
            URL url = new URL(request.getServerURL() + request.getContextPath() + "/static/data.txt");
            return new ProxyTarget(url, new ErrorTarget(502, "Unexpected content type"), contentType);
        } catch (MalformedURLException e) {
            // Wraps the checked exception so it leaves as the HandlerException that handle
            // declares.
            throw new HandlerException(this, "Bad proxy URL", e);
        }
    }

    private Document document(String user) throws HandlerException {
        try {
            // Makes a fresh factory and builder on each call. newDocument starts empty, so the
            // user element is the only content.
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = document.createElement("user");
            root.setAttribute("name", user);
            document.appendChild(root);
            return document;
        } catch (ParserConfigurationException e) {
            // Raised when no DocumentBuilder can be configured; it is wrapped like the proxy
            // failure.
            throw new HandlerException(this, "No XML parser", e);
        }
    }

    /**
     * Each request to this handler reports the same view id, whatever kind it asked for.
     */
    protected String getViewId(HandlerRequest request) {
        return "targets";
    }
}
