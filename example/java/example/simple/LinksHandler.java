/*
 * Writes one plain-text line for each way of building a link to the login path, so the servlet
 * encoding calls and the Linker helpers can be compared side by side.
 */
package example.simple;

import com.lanbevio.servlet.AbstractHandler;
import com.lanbevio.servlet.Linker;
import com.lanbevio.servlet.Target;
import com.lanbevio.servlet.WriterTarget;

import example.Text;

/** Runs for /x/links: formats links through the Linker and its LinkingRules patterns. */
public class LinksHandler extends AbstractHandler {

    protected Target handle() {
        // Two lines add a user query parameter to show how a query string passes through encoding.
        // encodeContext also hands Linker the context path plus /ctx.
        return new WriterTarget(new Text()
            .line("encodeURL", getResponse().encodeURL("/x/login"))
            .line("encodeURLParams", getResponse().encodeURL("/x/login?user=ann"))
            .line("encode", Linker.encode(getRequest(), getResponse(), "/x/login"))
            .line("encodeContext", Linker.encode(getRequest(), "/x/login?user=ann", getRequest().getContextPath() + "/ctx"))
            .line("external", getResponse().encodeExternalRedirectURL("/x/login")));
    }
}
