/*
 * Drives the example web application through ExampleServer's get and post helpers and checks
 * dispatching from outside: status codes, Location and other headers, and fragments of the
 * rendered body. Both helper assertions put the whole response in their failure message.
 */
package com.lanbevio.example;

import static com.lanbevio.example.ExampleServer.get;
import static com.lanbevio.example.ExampleServer.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbevio.example.ExampleServer.Response;

import org.junit.Test;

/** Dispatching through the example web application. */
public class DispatchExampleTest {

    private static void assertContains(Response response, String text) {
        assertTrue(response.toString(), response.body.contains(text));
    }

    private static void assertRedirect(Response response, int status, String location) {
        assertEquals(response.toString(), status, response.status);
        assertEquals(location, response.header("Location").replaceFirst("^http://localhost:\\d+", ""));
    }

    @Test
    public void actionNameRunsItsHandlerAndItsPage() throws Exception {
        Response response = get("/x/login?user=ann");
        assertEquals(200, response.status);
        assertContains(response, "<h1>Welcome</h1>");
        assertContains(response, "user=ann");
    }

    @Test
    public void actionAndMethodChooseTheHandler() throws Exception {
        // The same action yields a different handler for GET and POST, and the POST body's
        // query=cats appears as an output line.
        assertEquals("handler=SearchGetHandler\n", get("/m/search").body);
        assertEquals("handler=SearchPostHandler\nquery=cats\n", post("/m/search", "query=cats").body);
    }

    @Test
    public void singleStatefulHandlerIsCopiedForEachRequest() throws Exception {
        get("/one/a");
        // The first request only warms the handler up, and the second still reports handled=1 with
        // its own path, so no count carries over from /one/a.
        assertEquals("handled=1\npath=/b\n", get("/one/b").body);
    }

    @Test
    public void siteMapMatchesNestedEntriesMethodsParametersAndAttributes() throws Exception {
        // The path uses ITEM in capitals and still expects the item page, while the POST below
        // expects a 303 redirect, so the method selects the entry.
        Response item = get("/site/catalog/ITEM/42");
        assertContains(item, "<h1>Item 42</h1>");
        assertContains(item, "shelf=books");
        assertRedirect(post("/site/catalog/item/42", ""), 303, "/x/targets/redirect?user=42");
        assertContains(get("/site/catalog/list?format=xml"), "<user name=\"list\"/>");
        assertContains(get("/site/catalog/list"), "<h1>Catalog</h1>");
        assertContains(get("/site/page/catalog?from=map"), "from=map");
        // The same path gives 203 with portal=admin and 404 without it, so the parameter takes
        // part in matching.
        assertEquals(203, get("/site/admin?portal=admin").status);
        assertEquals(404, get("/site/admin").status);
        assertRedirect(get("/site/old"), 301, "/site/catalog/list");
        assertRedirect(get("/site/away"), 302, "/x/login");
        assertEquals(404, get("/site/nothing").status);
    }

    @Test
    public void everyTargetKindIsCommitted() throws Exception {
        assertContains(get("/x/targets/handler?user=bob"), "user=bob");
        assertContains(get("/x/targets/view"), "<h1>Welcome</h1>");
        assertRedirect(get("/x/targets/internal"), 302, "/x/login");
        // The internal target answers GET with 302 but POST with 303.
        assertRedirect(post("/x/targets/internal", ""), 303, "/x/login");
        assertRedirect(get("/x/targets/seeother?user=c"), 303, "/x/login?user=c");
        assertRedirect(get("/x/targets/external"), 302, "/x/login");
        assertRedirect(get("/x/targets/redirect?user=d"), 302, "/x/login?user=d");
        Response created = get("/x/targets/created?user=e");
        assertEquals(201, created.status);
        // Compared exactly, without the host stripping that assertRedirect applies.
        assertEquals("/x/login?user=e", created.header("Location"));
        Response error = get("/x/targets/error");
        assertEquals(409, error.status);
        assertContains(error, "Example conflict");
        Response writer = get("/x/targets/writer-accepted?user=f");
        assertEquals(202, writer.status);
        assertTrue(writer.header("Content-Type").startsWith("application/xml"));
        assertContains(writer, "<user name=\"f\"/>");
        assertContains(get("/x/targets/proxy"), "copied by ProxyTarget");
        // The mismatching proxy target is expected to give a 502 status.
        assertEquals(502, get("/x/targets/proxy-mismatch").status);
        Response status = get("/x/targets/status?user=g");
        assertEquals(202, status.status);
        assertEquals("headers", status.header("X-Example"));
        assertContains(status, "user=g");
    }

    @Test
    public void errorsReachTheirErrorPages() throws Exception {
        assertContains(get("/x/nosuch"), "Handler class not found: example.simple.NosuchHandler");
        assertContains(get("/x/failing"), "<h1>Own error page</h1>");
        assertContains(get("/x/request"), "required parameter [name] not found");
        // The /m prefix is expected to report a missing handler as a bare 500 status.
        assertEquals(500, get("/m/nosuch").status);
    }

    @Test
    public void servletPathIsHandedOnAsPathInfo() throws Exception {
        // A request with no prefix reaches its handler with an empty servletPath and the whole
        // path as pathInfo.
        assertEquals("servletPath=[]\npathInfo=/about\n", get("/about").body);
    }

    @Test
    public void outcomesResolveThroughTheTargetFactory() throws Exception {
        Response next = get("/site/catalog/item/42?outcome=next");
        assertEquals(203, next.status);
        assertContains(next, "from=42");
        assertContains(next, "targetFactory=true");
        assertRedirect(get("/site/catalog/item/42?outcome=list"), 302, "/site/catalog/list");
        assertContains(get("/site/catalog/item/42?outcome=home"), "user=home");
        // A missing outcome gives 410, while an undefined one renders an error message naming the
        // view.
        assertEquals(410, get("/site/catalog/item/42?outcome=missing").status);
        assertContains(get("/site/catalog/item/42?outcome=undefined"), "'undefined' target is undefined for item view");
        assertRedirect(get("/site/catalog/item/42?outcome=navigate"), 302, "/site/catalog/list?from=navigation");
    }

    @Test
    public void linksFollowTheLinkingRules() throws Exception {
        // The external= line is removed by a regular expression before the exact comparison, so
        // its value is not checked.
        assertEquals("encodeURL=/x/login\nencodeURLParams=/x/login?user=ann\nencode=/x/login\n"
            + "encodeContext=/ctx/x/login?user=ann\n", get("/x/links").body.replaceFirst("external=.*\n", ""));
        // With portal=shop, the portal becomes the first path segment of generated links, and
        // skin=plain is carried as a parameter.
        Response portal = get("/x/links?portal=shop&skin=plain");
        assertContains(portal, "encodeURLParams=/shop/x/login?user=ann&skin=plain\n");
        assertContains(portal, "encodeContext=/ctx/shop/x/login?user=ann&skin=plain\n");
    }

    @Test
    public void servicesComeFromTheComponentEnvironment() throws Exception {
        assertEquals("envEntry=example\nmissing=default\nremote=Hello, example\nlocal=Hello, example\n"
            + "narrowed=GreeterHomeStub\nremoved=true,true\n", get("/x/services").body);
    }

    @Test
    public void handlerRequestHelpers() throws Exception {
        // The name has encoded spaces on both sides and is expected back trimmed as [ann], and
        // agree=on reads as checked=true.
        Response response = get("/x/request?name=%20ann%20&agree=on&portal=shop",
            "Referer", "http://elsewhere.example/page");
        assertContains(response, "name=[ann]\nchecked=true\nattribute=shop\nportal=shop\noriginal=true\n");
        assertContains(response, "originalPath=/x/request\n");
        assertContains(response, "secureServerURL=https://localhost:");
        assertContains(response, "remoteAddress=4\nremoteInetAddress=true\n");
        assertContains(response, "referrer=http://elsewhere.example/page\nmethod=true,false,false\n");
        // A Referer pointing at this same server is expected to give referrer=null, unlike the
        // foreign one above.
        assertContains(get("/x/request?name=a", "Referer", ExampleServer.url("/other")), "referrer=null\n");
    }
}
