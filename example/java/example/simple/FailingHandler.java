package example.simple;

import com.lanbevio.servlet.AbstractHandler;
import com.lanbevio.servlet.ForwardTarget;
import com.lanbevio.servlet.HandlerException;
import com.lanbevio.servlet.Target;

/** Runs for /x/failing: fails with an exception that names its own error page. */
public class FailingHandler extends AbstractHandler {

    protected Target handle() throws HandlerException {
        // The exception carries its own ForwardTarget, /error/own.jsp, as the page for this
        // failure.
        throw new HandlerException(this, "Failing on purpose", new ForwardTarget("/error/own.jsp"));
    }
}
