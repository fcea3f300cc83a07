/*
 * Answers a GET to the search path with one plain-text line naming this handler.
 */
package example.method;

import com.lanbevio.servlet.AbstractHandler;
import com.lanbevio.servlet.Target;
import com.lanbevio.servlet.WriterTarget;

import example.Text;

/** Runs for GET /m/search. */
public class SearchGetHandler extends AbstractHandler {

    protected Target handle() {
        return new WriterTarget(new Text().line("handler", "SearchGetHandler"));
    }
}
