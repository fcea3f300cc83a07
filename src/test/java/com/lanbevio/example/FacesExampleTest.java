/*
 * Drives the example's JSF pages on the shared embedded server the way a browser would. A Client
 * fetches a page, pulls the view state and form action out of its HTML, and posts the form back
 * with the same session cookie. Each test makes its own Client, so sessions stay apart, but the
 * tests share one running server and whatever application state it keeps. Redirects are checked
 * through the Location header with scheme, host and port removed.
 */
package com.lanbevio.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbevio.example.ExampleServer.Response;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The JSF 1.1 decorators and beans in the example web application. */
public class FacesExampleTest {

    /**
     * Captures the value attribute of the hidden field named com.sun.faces.VIEW, which must be
     * posted back so the server can restore the view; the name must come before the value inside
     * the same tag.
     */
    private static final Pattern VIEW_STATE = Pattern.compile("name=\"com.sun.faces.VIEW\"[^>]*value=\"([^\"]*)\"");
    /**
     * Captures the action of the form whose id is form, the only form the tests submit; a
     * URL-rewritten session id in it is removed by press.
     */
    private static final Pattern ACTION = Pattern.compile("<form id=\"form\"[^>]*action=\"([^\"]*)\"");

    /** A session of one client, which fetches a JSF page and posts its form. */
    private static final class Client {

        private final ExampleServer server;
        /**
         * Starts empty, so the first request carries an empty Cookie header; keep replaces it with
         * the name=value part of each Set-Cookie.
         */
        private String cookie = "";
        /**
         * The last page fetched by get; press submits its form but does not replace it, and a test
         * may swap in an edited copy before pressing.
         */
        Response page;

        Client(ExampleServer server) {
            this.server = server;
        }

        Response get(String path) throws Exception {
            // Each GET sends the current cookie and becomes the page the next press submits.
            page = keep(server.request("GET", path, null, "Cookie", cookie));
            return page;
        }

        /** Posts the form of the last page fetched, pressing the button. */
        Response press(String button, String name) throws Exception {
            Matcher state = VIEW_STATE.matcher(page.body);
            Matcher action = ACTION.matcher(page.body);
            // Fails with the whole page as message when either the view state or the action is
            // absent, e.g. when an error page came back instead of the form.
            assertTrue(page.body, state.find() && action.find());
            // The body is urlencoded by hand: %3A is the colon in client ids such as form:name,
            // and the button's field (value x) selects its action. The name is not encoded, so
            // callers pass plain words.
            String form = "form=form&form%3Aname=" + name + "&form%3A" + button + "=x&com.sun.faces.VIEW=" + state.group(1);
            // Removes the session id up to the query, since the session travels in the Cookie
            // header; /site/faces/form;jsessionid=abc?submitted=true becomes
            // /site/faces/form?submitted=true.
            return keep(server.request("POST", action.group(1).replaceFirst(";jsessionid=[^?]*", ""), form, "Cookie", cookie));
        }

        private Response keep(Response response) {
            // Only one Set-Cookie value is read, and attributes after its first semicolon are
            // dropped; a response without one keeps the earlier session.
            String set = response.header("Set-Cookie");
            if (set != null)
                cookie = set.replaceFirst(";.*", "");
            return response;
        }
    }

    private static String location(Response response) {
        return response.header("Location").replaceFirst("^http://localhost:\\d+", "");
    }

    @Test
    public void outcomesNavigateThroughTheSiteMapTargets() throws Exception {
        Client client = new Client(ExampleServer.MAIN);
        client.get("/site/faces/form");
        Response done = client.press("done", "bob");
        // The done outcome renders the done view in this same response rather than redirecting,
        // and shows the posted name.
        assertTrue(done.body, done.body.contains("<h1>Done</h1>") && done.body.contains("name=bob"));
        client.get("/site/faces/form");
        Response away = client.press("away", "bob");
        // The away outcome instead redirects with 303 to a site map target outside the faces
        // pages.
        assertEquals(303, away.status);
        assertEquals("/x/login?user=faces", location(away));
    }

    @Test
    public void formActionIsTheSubmitTargetElseTheOriginalPath() throws Exception {
        Client client = new Client(ExampleServer.MAIN);
        client.get("/site/faces/form");
        // The form page posts to its submit target with submitted=true, while the done page,
        // having none, posts back to its own path.
        assertTrue(client.get("/site/faces/form").body.contains("action=\"/site/faces/form?submitted=true\""));
        assertTrue(client.get("/site/faces/done").body.contains("action=\"/site/faces/done\""));
    }

    @Test
    public void resolversConfigurePageBeansOnce() throws Exception {
        Client client = new Client(ExampleServer.MAIN);
        client.get("/site/faces/form");
        client.press("save", "ann");
        // A later fetch in the same session reports configured=1, so the page bean was configured
        // once across the requests.
        assertTrue(client.page.body, client.get("/site/faces/form").body.contains("configured=1"));
        Response emptied = client.press("save", "");
        // An empty name is stored as null, not as an empty string.
        assertTrue(emptied.body, emptied.body.contains("name=null"));
    }

    @Test
    public void targetBeanGoesToParameterUrlOrOutcome() throws Exception {
        Client client = new Client(ExampleServer.MAIN);
        client.get("/site/faces/form");
        // Edits the scraped action as a client could, so the post carries next=/x/login; the
        // closing quote in both texts anchors the edit to the end of the action.
        client.page = new Response(client.page, "?submitted=true\"", "?submitted=true&next=/x/login\"");
        // With a next parameter the param button redirects there.
        assertEquals("/x/login?user=param", location(client.press("param", "ann")));
        client.get("/site/faces/form");
        assertTrue(client.press("url", "ann").body.contains("user=url"));
        client.get("/site/faces/form");
        // The outcome button goes through the navigation outcome, which adds from=outcome.
        assertEquals("/x/login?user=faces&from=outcome", location(client.press("outcome", "ann")));
    }

    @Test
    public void messagesComeFromTheBundle() throws Exception {
        Client client = new Client(ExampleServer.MAIN);
        client.get("/site/faces/form");
        Response saved = client.press("save", "ann");
        // A defined bundle key renders its formatted text, and a missing key renders
        // ???form.missing ??? markers instead of failing the page.
        assertTrue(saved.body, saved.body.contains("Saved ann The form was saved for ann</li>"));
        assertTrue(saved.body.contains("???form.missing ??? ???form.missing ???"));
        assertTrue(saved.body.contains("page=pages.jsf.form optional=null created=true required=true nonEmpty=true true=true"));
    }

    @Test
    public void managedPageBeanHooksRunForEachPage() throws Exception {
        Client client = new Client(ExampleServer.MAIN);
        // Takes the counter from the first page; (\d*) lets rendered= with no number give an empty
        // string, which counts as 0 below.
        String first = client.get("/site/faces/form").body.replaceFirst("(?s).*rendered=(\\d*).*", "$1");
        Response second = client.get("/site/faces/form");
        assertTrue(second.body, second.body.contains("loading=true configured=1 rendered="));
        int before = first.isEmpty() ? 0 : Integer.parseInt(first);
        // The counter must grow between two fetches, so the render hook runs for every page
        // request.
        assertTrue(Integer.parseInt(second.body.replaceFirst("(?s).*rendered=(\\d+).*", "$1")) > before);
    }

    @Test
    public void skinTargetsTakeThePlaceOfTheSiteMapOnes() throws Exception {
        ExampleServer skins = ExampleServer.SKINS;
        // In the SKINS configuration the override's skin targets replace the site map ones: next
        // renders the welcome page.
        assertTrue(skins.request("GET", "/site/catalog/item/42?outcome=next", null).body.contains("<h1>Welcome</h1>"));
        // The list outcome redirects to the catalog list.
        assertEquals("/site/catalog/list", location(skins.request("GET", "/site/catalog/item/42?outcome=list", null)));
        Client client = new Client(skins);
        // In this configuration the form page is reached by its .faces path.
        client.get("/pages/jsf/form.faces");
        assertTrue(client.press("done", "bob").body.contains("<h1>Done</h1>"));
        client.get("/pages/jsf/form.faces");
        Response away = client.press("away", "bob");
        // Here away answers with 302 to the done page, where MAIN gave 303 to the login target.
        assertEquals(302, away.status);
        assertEquals("/pages/jsf/done.faces", location(away));
    }
}
