/*
 * Checks the example's filters end to end through the MAIN server's static get and post helpers,
 * comparing exact bodies, headers and statuses. A refusal is asserted as status 500 with the
 * filter's message in the body. Client addresses are given in an X-Forwarded-For header, and
 * throttle counts persist in the one server across tests, so each throttle check uses its own
 * address. The watch-only test sets JVM-wide system properties, which the server sees because it
 * runs in the same JVM.
 */
package com.lanbevio.example;

import static com.lanbevio.example.ExampleServer.get;
import static com.lanbevio.example.ExampleServer.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbevio.example.ExampleServer.Response;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The filters of the example web application. */
public class FilterExampleTest {

    private static void assertRefused(Response response, String message) {
        // The whole response goes into each failure message, so an unexpected status or page can
        // be read at once.
        assertEquals(response.toString(), 500, response.status);
        assertTrue(response.toString(), response.body.contains(message));
    }

    @Test
    public void encodingFilterSetsRequestAndResponseEncodings() throws Exception {
        // caf%C3%A9 is the UTF-8 encoding of café; it decodes to that word only if the request
        // encoding is UTF-8, and the body also names the handler picked for a POST.
        assertEquals("handler=SearchPostHandler\nquery=caf\u00e9\n", post("/m/search", "query=caf%C3%A9").body);
        // Even a static file gets the UTF-8 charset in its content type.
        assertEquals("text/plain;charset=utf-8", get("/static/data.txt").header("Content-Type"));
    }

    @Test
    public void nameFilterTakesParameterPathElementOrDefault() throws Exception {
        // The language comes from the path element fr and the portal falls back to main; in the
        // next call lang and portal come from parameters and country becomes uk.
        assertEquals("lang=fr\nhost=localhost\ncountry=fr\nLinker.portal=main\n", get("/x/names/fr?country=fr").body);
        assertEquals("lang=en\nhost=localhost\ncountry=uk\nLinker.portal=shop\n", get("/x/names?lang=en&portal=shop").body);
        // An unsupported language and a missing one are both refused.
        assertRefused(get("/x/names/de"), "invalid language name in URL");
        assertRefused(get("/x/names"), "language name in URL");
    }

    @Test
    public void skinFilterChoosesTheSkin() throws Exception {
        assertTrue(get("/x/login?skin=dark").body.contains("Welcome in the dark skin"));
        assertTrue(get("/x/login").body.contains("<h1>Welcome</h1>"));
        // An unknown skin name is refused rather than falling back to the default skin.
        assertRefused(get("/x/login?skin=nosuch"), "invalid skin name in URL");
    }

    @Test
    public void transformFilterTransformsMatchedXmlResponses() throws Exception {
        Response transformed = get("/x/targets/writer?user=t");
        assertTrue(transformed.header("Content-Type").startsWith("text/html"));
        // Whitespace is removed before comparing, so the layout of the transformed output does not
        // matter.
        assertTrue(transformed.body, transformed.body.replaceAll("\\s", "").contains("<h1>Transformed</h1><p>Usert</p>"));
        Response wide = get("/x/targets/writer?user=%E6%97%A5");
        // The user name is one character of three UTF-8 bytes, so Content-Length must count
        // encoded bytes; the body re-encoded to UTF-8 gives the expected number.
        assertEquals(String.valueOf(wide.body.getBytes(StandardCharsets.UTF_8).length), wide.header("Content-Length"));
        Response accepted = get("/x/targets/writer-accepted?user=t");
        assertEquals(202, accepted.status);
        // With status 202 the XML comes back untransformed.
        assertTrue(accepted.body.contains("<user name=\"t\"/>"));
        assertTrue(get("/x/targets/view").body.contains("<h1>Welcome</h1>"));
        // The error target keeps its own 409 status through the filter.
        assertEquals(409, get("/x/targets/error").status);
        // format=xml on a site map page yields the raw XML.
        assertTrue(get("/site/catalog/list?format=xml").body.contains("<user name=\"list\"/>"));
    }

    @Test
    public void throttleRefusesBlockedAndSpeedingClients() throws Exception {
        // The blocked address is refused on its first request, whatever its rate.
        assertRefused(get("/throttled/", "X-Forwarded-For", "203.0.113.9"), "/203.0.113.9 blocked");
        // Four requests in a row from another address all pass.
        for (int i = 0; i < 4; i++)
            assertEquals(200, get("/throttled/", "X-Forwarded-For", "198.51.100.5").status);
        assertEquals(200, get("/throttled/", "X-Forwarded-For", "192.0.2.7").status);
        assertEquals(200, get("/throttled/", "X-Forwarded-For", "192.0.2.7").status);
        // The third request from this address is refused.
        assertRefused(get("/throttled/", "X-Forwarded-For", "192.0.2.7"), "/192.0.2.7 throttled");
        // A request without the header shows the notifier's record of the throttled address, with
        // the server's URL.
        assertTrue(get("/throttled/").body.contains(
            "notified=webmaster@example.invalid told of 192.0.2.7 at http://localhost:"));
    }

    @Test
    public void controllersAnswerTheFiltersThrottleWithItsErrorTarget() throws Exception {
        Response refused = get("/x/login?user=ann", "X-Forwarded-For", "203.0.113.9");
        // On a controller path the blocked address gets 503 from the error target, not the
        // filter's 500.
        assertEquals(refused.toString(), 503, refused.status);
        assertTrue(refused.body.contains("Too many requests"));
    }

    @Test
    public void watchOnlyModesOnlyLog() throws Exception {
        // Set before the requests, and cleared in finally so later tests see refusals enforced
        // again.
        System.setProperty("blocked.watchOnly", "true");
        System.setProperty("throttle.watchOnly", "true");
        try {
            assertEquals(200, get("/throttled/", "X-Forwarded-For", "203.0.113.9").status);
            // A fresh address keeps earlier counts out; in this mode four requests pass.
            for (int i = 0; i < 4; i++)
                assertEquals(200, get("/throttled/", "X-Forwarded-For", "192.0.2.8").status);
        } finally {
            System.clearProperty("blocked.watchOnly");
            System.clearProperty("throttle.watchOnly");
        }
    }
}
