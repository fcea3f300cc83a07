/*
 * Checks skins and the page tags through rendered JSP output of the MAIN server, mostly by
 * substring, since templates wrap each page in more markup. Skin editing is driven by a session
 * cookie from the edit switch. The edit test saves a property into the server's copy of the web
 * app and writes the original text back at its end, so any other test that reads the greeting
 * depends on that restore.
 */
package com.lanbevio.example;

import static com.lanbevio.example.ExampleServer.get;
import static com.lanbevio.example.ExampleServer.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanbevio.example.ExampleServer.Response;

import org.junit.Test;

/** Skins, the page tags and skin editing in the example web application. */
public class PageExampleTest {

    /**
     * Checks every text and puts the whole response in the failure message.
     */
    private static void assertContains(Response response, String... texts) {
        for (String text : texts)
            assertTrue(text + " in " + response, response.body.contains(text));
    }

    @Test
    public void skinsLookUpPagesSectionsDefaultsAndParents() throws Exception {
        // One request dumps a skin's lookups: dark names plain as its parent, logos resolve at
        // page, section and default levels, and the secure logo is an absolute https URL.
        assertContains(get("/x/skin?skin=dark"), "name=dark\nparent=plain\ngreeting=Hello from the dark skin\n"
            + "sectionCache=true\npageLogo=/img/cart.png\nsectionLogo=/img/shop/logo.png\n"
            + "defaultLogo=/img/brand/logo.png\nsecureLogo=https://static.example.invalid/img/brand/logo.png\n"
            + "template=/WEB-INF/templates/main.jsp\nbody=/pages/welcomeDark.jsp\ntarget=/x/login\n");
        Response home = get("/pages/home.jsp");
        assertEquals("text/html;charset=utf-8", home.header("Content-Type"));
        assertEquals("no-cache", home.header("Pragma"));
        // The vars line holds values the tags exposed as page variables, the greeting coming from
        // the plain skin.
        assertContains(home, "<p id=\"vars\">home home Hello from the plain skin /img/brand/logo.png 0 main</p>");
        assertNull(get("/pages/shop/cart.jsp").header("Pragma"));
    }

    @Test
    public void pageBodyIsShownInsideItsTemplate() throws Exception {
        // The body appears inside the template's head and body markup, with title and description
        // from the page and a fallback text for a missing fragment.
        assertContains(get("/pages/home.jsp"), "<head><title>Home</title><meta name=\"description\" content=\"home page\"/></head>",
            "<body class=\"blue\">", "<p id=\"note\">a note in a happy mood</p>",
            "<p id=\"nofragment\">no such fragment</p>", "<div id=\"body\">\n    <p id=\"message\">");
        Response print = get("/pages/print.jsp");
        assertTrue(print.header("Content-Type").startsWith("text/plain"));
        // The print page uses a plain-text template; trim drops its surrounding whitespace, and
        // level= is empty here while the dark home page shows level=1.
        assertEquals("PRINT no title\n<div id=\"header\">header Printed page level=</div>\nPrinted page\nprinted body",
            print.body.trim());
    }

    @Test
    public void skinnedIncludesAndValues() throws Exception {
        // With skin=dark, includes and messages come from the dark skin; escaped output keeps
        // markup as entities, hidden renders nothing and an undefined key shows a default text.
        assertContains(get("/pages/home.jsp?skin=dark"), "<div id=\"header\">header Home level=1</div>",
            "<div id=\"banner\">banner</div>", "<span>navbar of the dark skin</span>",
            "<div id=\"footer\">footer of the skin</div>", "<p id=\"message\">Hello from the dark skin</p>",
            "<p id=\"escaped\">&lt;b&gt;bold&lt;/b&gt;</p>", "<p id=\"hidden\"></p>",
            "<p id=\"undefined\">no such message</p>",
            "<p id=\"resource\">/img/brand/logo.png /guide.pdf /x/login?a=b</p>", "<p id=\"var\">/img/shop/logo.png</p>");
        // A page without a title gets Untitled, and this skin has no navbar.
        assertContains(get("/pages/other.jsp"), "<title>Untitled</title>", "no navbar in this skin");
        assertContains(get("/pages/shop/cart.jsp"), "<p id=\"logo\">/img/cart.png</p>");
        Response bad = get("/pages/bad.jsp");
        assertEquals(500, bad.status);
        // An invalid key fails the page with 500, and the message shows its quotes as entities.
        assertContains(bad, "&apos;key&apos; attribute is not a valid identifier: bad key");
    }

    @Test
    public void editedSkinPropertyIsSavedAndShown() throws Exception {
        // Turning edit mode on starts a session; only the name=value part of its cookie is sent
        // back.
        String cookie = get("/x/edit?on=true").header("Set-Cookie").replaceFirst(";.*", "");
        // In edit mode each message is wrapped in markers and links to its edit form.
        assertContains(get("/pages/home.jsp", "Cookie", cookie), "<p id=\"message\"><span class=\"edit\">{</span>"
            + "Hello from the plain skin<a href=\"/skin/PropertyEdit?page=home&property=greeting\" class=\"edit\">}edit</a>");
        // The absolute URL of home is sent as Referer so the later save can redirect back to it.
        String page = ExampleServer.url("/pages/home.jsp");
        // The edit form offers the property under both the page key and the default key, and shows
        // the current text.
        assertContains(get("/skin/PropertyEdit?page=home&property=greeting", "Cookie", cookie, "Referer", page),
            "<option>home.greeting</option>", "<option>default.greeting</option>", ">Hello from the plain skin</textarea>");
        Response saved = post("/skin/PropertyChange", "property=default.greeting&value=Edited", "Cookie", cookie);
        assertEquals(303, saved.status);
        // The save redirects with 303 to the page that opened the editor, although the save
        // request carried no Referer itself.
        assertEquals(page, saved.header("Location"));
        get("/x/edit?on=false", "Cookie", cookie);
        // With edit mode off, the saved text shows without markers.
        assertContains(get("/pages/home.jsp", "Cookie", cookie), "<p id=\"message\">Edited</p>");
        // Restores the original greeting, since the saved value stays in the server's copy for the
        // other tests.
        post("/skin/PropertyChange", "property=default.greeting&value=Hello from the plain skin", "Cookie", cookie);
    }

    @Test
    public void applicationTagsBuiltOnTheTagBases() throws Exception {
        Response home = get("/pages/home.jsp?user=zed");
        // The user tag prints its body before the user parameter, and the link tag adds a target
        // attribute.
        assertContains(home, "<p id=\"link\"><a href=\"/x/login", "\" target=\"_top\" >home link</a></p>", "<p id=\"user\">[body wins] zed</p>");
        // The hidden link renders nothing.
        assertTrue(!home.body.contains("hidden link"));
    }
}
