package example.single;

import com.lanbevio.servlet.AbstractHandler;
import com.lanbevio.servlet.Target;
import com.lanbevio.servlet.WriterTarget;

import example.Text;

/**
 * The one handler of the /one/* controller. It is Stateful, as every AbstractHandler is, so each
 * request gets a copy of the prototype and counts from zero.
 */
public class CounterHandler extends AbstractHandler {

    private int handled;

    protected Target handle() {
        // With a fresh copy per request, as the class comment states, handled reads 1 on every
        // response.
        handled++;
        return new WriterTarget(new Text()
            .line("handled", handled)
            .line("path", getRequest().getPathInfo()));
    }
}
