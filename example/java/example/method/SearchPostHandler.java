/*
 * Answers a POST to the search path with plain text naming this handler and echoing the query
 * parameter. An absent query prints as null.
 */
package example.method;

import com.lanbevio.servlet.AbstractHandler;
import com.lanbevio.servlet.Target;
import com.lanbevio.servlet.WriterTarget;

import example.Text;

/** Runs for POST /m/search. */
public class SearchPostHandler extends AbstractHandler {

    protected Target handle() {
        return new WriterTarget(new Text()
            .line("handler", "SearchPostHandler")
            .line("query", getRequest().getParameter("query")));
    }
}
