/*
 * Unit tests of the framework's rules on mocked servlet objects, with one step that fetches a real
 * URL from the running example server. The request helper mocks a request under /app with the
 * fixed query q=1 and an attribute store backed by a map, so code that keeps per-request state in
 * attributes behaves as in a container. Loggers, system state and tag objects are set up inside
 * each test, and the one logger handler added is removed in finally.
 */
package com.lanbevio.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lanbevio.example.ExampleServer;
import com.lanbevio.jsp.page.MessageTag;
import com.lanbevio.jsp.page.ResourceTag;
import com.lanbevio.servlet.sitemap.SiteMapEntry;
import com.lanbevio.servlet.sitemap.SiteMapEntryException;
import com.lanbevio.servlet.sitemap.SiteMapLoader;
import com.lanbevio.servlet.throttle.Throttle;

import example.ContextNotifier;
import example.tags.UserTag;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.ValidationMessage;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.mockito.InOrder;
import org.w3c.dom.Document;

/**
 * The rules that the framework's exceptions, factories, site map, targets, response wrapper,
 * throttle and tags rest on.
 */
public class CoreRulesTest {

    /**
     * Each mock's URI, URL and servlet path agree with the given path, and its query is always
     * q=1.
     */
    private static HttpServletRequest request(String method, String pathInfo) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getMethod()).thenReturn(method);
        when(request.getPathInfo()).thenReturn(pathInfo);
        when(request.getRequestURI()).thenReturn("/app" + pathInfo);
        when(request.getRequestURL()).thenReturn(new StringBuffer("http://localhost/app" + pathInfo));
        when(request.getQueryString()).thenReturn("q=1");
        when(request.getServletPath()).thenReturn("/app");
        // Attributes go into a real map, so a value set by the code under test is read back; a
        // bare mock would return null from every getAttribute and defeat per-request caching.
        final Map<String, Object> attributes = new HashMap<String, Object>();
        doAnswer(call -> attributes.put(call.getArgument(0), call.getArgument(1)))
            .when(request).setAttribute(anyString(), any());
        when(request.getAttribute(anyString())).thenAnswer(call -> attributes.get(call.getArgument(0)));
        return request;
    }

    /**
     * Only the one init parameter is answered; every other name gives null, and the context is a
     * bare mock.
     */
    private static ServletConfig config(String name, String value) {
        ServletContext context = mock(ServletContext.class);
        ServletConfig config = mock(ServletConfig.class);
        when(config.getServletContext()).thenReturn(context);
        when(config.getInitParameter(name)).thenReturn(value);
        return config;
    }

    @Test
    public void controllerLogsEachExceptionAtItsOwnLevel() throws Exception {
        Controller controller = new Controller();
        // example is the package in which handlers are looked up.
        controller.init(config("handlerPackage", "example"));
        final List<LogRecord> records = new ArrayList<LogRecord>();
        Logger logger = Logger.getLogger(Controller.class.getName());
        // Collects the records the controller logs; removed in finally so later tests do not
        // gather them.
        Handler capture = new Handler() {
            public void publish(LogRecord record) { records.add(record); }
            public void flush() { }
            public void close() { }
        };
        logger.addHandler(capture);
        try {
            HandlerRequest request = HandlerRequest.getInstance(request("GET", "/search"));
            controller.log(request, null, "dispatch", new InvalidRequestException(request, "missing", "name"));
            controller.log(request, null, "dispatch", new UnknownTargetException(request, "search", "done"));
            controller.log(request, null, "dispatch", new HandlerRuntimeException(null, "failed"));
            controller.log(request, null, "dispatch", new SiteMapEntryException(request));
            controller.log(request, null, "dispatch", new java.io.IOException("plain"));
        } finally {
            logger.removeHandler(capture);
        }
        // One record per call, in call order, so each index below matches one exception.
        assertEquals(5, records.size());
        // A bad request and a missing site map entry log at INFO, an unknown target and a plain
        // IOException at WARNING, a runtime handler failure at SEVERE.
        assertEquals(Level.INFO, records.get(0).getLevel());
        assertEquals(Level.WARNING, records.get(1).getLevel());
        assertEquals(Level.SEVERE, records.get(2).getLevel());
        assertEquals(Level.INFO, records.get(3).getLevel());
        assertEquals(Level.WARNING, records.get(4).getLevel());
        // The message names the target and then the view.
        assertEquals("'done' target is undefined for search view", records.get(1).getThrown().getMessage());
    }

    @Test
    public void errorTargetComesFromTheExceptionElseTheDefault() {
        Target errorPage = new ForwardTarget("/error/own.jsp");
        Target fallback = new ForwardTarget("/error/default.jsp");
        // An error target carried by the exception wins over the default.
        assertSame(errorPage, HandlerException.getErrorTarget(
            new HandlerException(null, "failed", errorPage), fallback));
        // A HandlerException without a target and a non-framework exception both get the default.
        assertSame(fallback, HandlerException.getErrorTarget(new HandlerException("failed"), fallback));
        assertSame(fallback, HandlerException.getErrorTarget(new IllegalStateException(), fallback));
        HandlerRuntimeException runtime = new HandlerRuntimeException(null, "failed");
        runtime.setErrorPage(errorPage);
        // A target set on a runtime exception after construction is used too.
        assertSame(errorPage, HandlerException.getErrorTarget(runtime, fallback));
        Target notFound = HandlerException.getErrorTarget(
            new SiteMapEntryException(request("GET", "/none")), fallback);
        // A missing site map entry gives a 404 error target rather than the default.
        assertTrue(notFound instanceof ErrorTarget);
        assertEquals(404, notFound.getStatus());
    }

    @Test
    public void methodHandlerFactoryNamesHandlerByActionAndMethod() throws Exception {
        MethodHandlerFactory factory = new MethodHandlerFactory();
        factory.init(ApplicationConfig.getInstance(config("handlerPackage", "example")));
        // The name joins the package, the first path element and the method, both capitalized, and
        // Handler: POST /search/all gives example.SearchPostHandler, the trailing element ignored.
        assertEquals("example.SearchPostHandler",
            factory.getHandlerName(HandlerRequest.getInstance(request("POST", "/search/all"))));
        assertEquals("example.SearchGetHandler",
            factory.getHandlerName(HandlerRequest.getInstance(request("GET", "/search"))));
    }

    @Test
    public void siteMapWildcardTargetIsFilledFromGroups() throws Exception {
        // {1} and {2} take the regex groups, book and 42, and {0} the query string q=1 from the
        // request helper.
        String xml = "<site-map><map-entry><url-pattern>/item/([a-z]+)/([0-9]+)</url-pattern>"
            + "<target-view-id>{1}.{2}?{0}</target-view-id></map-entry></site-map>";
        SiteMapEntry siteMap = (SiteMapEntry) SiteMapLoader.load(
            ApplicationConfig.getInstance(config("x", null)), new ByteArrayInputStream(xml.getBytes("UTF-8")));
        HandlerRequest request = HandlerRequest.getInstance(request("GET", "/item/book/42"));
        // Matching the path must come first, so the targets for this request exist when getTargets
        // reads them.
        siteMap.getHandler(request, "/item/book/42");
        Target view = (Target) SiteMapEntry.getTargets(request, null).get("view");
        assertEquals("book.42?q=1", view.toString());
    }

    @Test
    public void tagInfoRefusesBadIdentifiersAndMissingAttributes() {
        ValidationMessage[] missing = new MessageTag.Info().validate(new TagData(new Object[][] {}));
        // With no attributes, the missing key is the first message.
        assertEquals("'key' attribute must be specified", missing[0].getMessage());
        ValidationMessage[] bad = new ResourceTag.Info().validate(new TagData(new Object[][] {
            { "key", "logo image" }, { "scope", "galaxy" }, { "var", "v" } }));
        // One message per bad attribute, in order: a key with a space is not an identifier and
        // galaxy is not an allowed scope, while var v passes.
        assertEquals(2, bad.length);
        assertTrue(bad[0].getMessage().startsWith("'key' attribute is not a valid identifier"));
        assertTrue(bad[1].getMessage().startsWith("'scope' attribute must be one of"));
        // A valid set yields null rather than an empty array.
        assertNull(new ResourceTag.Info().validate(new TagData(new Object[][] {
            { "value", "/img/logo.gif?v=1" }, { "var", "logo" }, { "scope", "request" } })));
    }

    @Test
    public void pathElementsAndParametersAreReadSafely() {
        // Elements count from zero whether or not the path starts with a slash.
        assertEquals("foo", HandlerUtils.getPathElement("foo/bar", 0));
        assertEquals("bar", HandlerUtils.getPathElement("/foo/bar", 1));
        // An index past the end or a null path gives null instead of throwing.
        assertNull(HandlerUtils.getPathElement("foo/bar", 2));
        assertNull(HandlerUtils.getPathElement(null, 0));
        HttpServletRequest servletRequest = request("GET", "/x");
        when(servletRequest.getParameter("name")).thenReturn("  ann ");
        HandlerRequest request = HandlerRequest.getInstance(servletRequest);
        // Parameter values are trimmed; an absent parameter is null and not checked.
        assertEquals("ann", request.getParameter("name"));
        assertNull(request.getParameter("none"));
        assertFalse(request.isChecked("none"));
    }

    @Test
    public void remoteAddressMustBeALiteral() {
        HttpServletRequest servletRequest = request("GET", "/x");
        when(servletRequest.getRemoteAddr()).thenReturn("localhost");
        HandlerRequest request = HandlerRequest.getInstance(servletRequest);
        try {
            // A host name is refused instead of being resolved, and the message quotes it.
            request.getRemoteInetAddress();
            fail("a host name is not looked up");
        } catch (InvalidRequestException expected) {
            assertTrue(expected.getMessage().contains("invalid remote address: localhost"));
        }
        when(servletRequest.getRemoteAddr()).thenReturn("192.0.2.3");
        // The same wrapper reads the address again, so the refusal above is not remembered.
        assertEquals("192.0.2.3", request.getRemoteInetAddress().getHostAddress());
    }

    @Test
    public void exceptionTracePrintsItsProperties() {
        HandlerException exception = new HandlerException(null, "failed", new ForwardTarget("/error/own.jsp"));
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        exception.printStackTrace(new java.io.PrintStream(bytes, true));
        String trace = bytes.toString();
        // The trace begins with the usual class and message line and adds a tab-indented line per
        // property, here the error target's class and path.
        assertTrue(trace, trace.startsWith("com.lanbevio.servlet.HandlerException: failed"));
        assertTrue(trace, trace.contains("\tcom.lanbevio.servlet.Target: /error/own.jsp"));
    }

    @Test
    public void linkPatternsAreValidated() {
        Linker linker = new Linker(null);
        // {n} are placeholders and brackets mark an optional part holding one.
        linker.validate("/{0}/[{2}/]{1}");
        // Unclosed braces or brackets, an optional part with no placeholder, and indexes 5 and 12
        // are refused, while 0 to 2 pass above.
        for (String bad : new String[] { "{0", "[{2}", "[/]", "{5}", "{12}" }) {
            try {
                linker.validate(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void responseIsWrappedOnceForEachRequest() {
        HandlerRequest request = HandlerRequest.getInstance(request("GET", "/x"));
        HttpServletResponse raw = mock(HttpServletResponse.class);
        // The wrapper for a request is made once and returned again, so its state is shared by
        // every caller.
        assertSame(HandlerResponse.getInstance(raw, request), HandlerResponse.getInstance(raw, request));
    }

    @Test
    public void targetsSetTheStatusBeforeTheBodyAndPassTheContextOn() throws Exception {
        HandlerRequest request = HandlerRequest.getInstance(request("GET", "/x"));
        HttpServletResponse raw = mock(HttpServletResponse.class);
        when(raw.getWriter()).thenReturn(new PrintWriter(new StringWriter()));
        HandlerResponse response = HandlerResponse.getInstance(raw, request);
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        document.appendChild(document.createElement("user"));
        new WriterTarget(document, 202).commit(request, response, null);
        InOrder order = inOrder(raw);
        // The status must be set before the writer is taken, since a status set after the body is
        // committed would be lost.
        order.verify(raw).setStatus(202);
        order.verify(raw).getWriter();

        ServletContext context = mock(ServletContext.class);
        final List<ServletContext> committedIn = new ArrayList<ServletContext>();
        // Records the context it is given instead of writing a response.
        Target error = new ErrorTarget(502) {
            public void commit(HandlerRequest request, HandlerResponse response, ServletContext context) {
                committedIn.add(context);
            }
        };
        // The file is served as text/plain while text/html is expected, and the assertion requires
        // the error target to have been committed with the very context the proxy got.
        new ProxyTarget(new URL(ExampleServer.url("/static/data.txt")), error, "text/html").commit(request, response, context);
        assertSame(context, committedIn.get(0));
    }

    @Test
    public void throttleReadsForwardingHeadersOnlyFromAllowedAddresses() throws Exception {
        HttpServletRequest request = request("GET", "/x");
        // A failure would show as an exception thrown by checkRequest.
        when(request.getRemoteAddr()).thenReturn("192.0.2.60");
        when(request.getHeader("X-Forwarded-For")).thenReturn("203.0.113.9");
        // The blocked address in the header of a client that is not allowed is not checked.
        new Throttle(new ContextNotifier()).checkRequest(request);
    }

    @Test
    public void pooledTestOrPrintForgetsTheBodyOfItsLastUse() throws Exception {
        PageContext page = mock(PageContext.class);
        HttpServletRequest request = request("GET", "/x");
        when(page.getRequest()).thenReturn(request);
        // Consecutive calls give zed and then null, one for each use of the tag.
        when(request.getParameter("user")).thenReturn("zed", (String) null);
        JspWriter out = mock(JspWriter.class);
        when(page.getOut()).thenReturn(out);
        BodyContent body = mock(BodyContent.class);
        when(body.getString()).thenReturn("[body wins]");
        // One tag object is reused as a container pool would: first with a body, then without.
        UserTag tag = new UserTag();
        tag.setPageContext(page);
        tag.doStartTag();
        tag.setBodyContent(body);
        tag.doEndTag();
        tag.doStartTag();
        tag.doEndTag();
        // A single print proves the second use did not print the body kept from the first.
        verify(out, times(1)).print("[body wins]");
    }
}
