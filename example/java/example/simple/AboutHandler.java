package example.simple;

import com.lanbevio.servlet.AbstractHandler;
import com.lanbevio.servlet.Target;
import com.lanbevio.servlet.WriterTarget;

import example.Text;

/** Runs for /about through a controller with useServletPath, which hands it the servlet path. */
public class AboutHandler extends AbstractHandler {

    protected Target handle() {
        // The brackets make an empty servlet path visible; pathInfo prints null when there is
        // none.
        return new WriterTarget(new Text()
            .line("servletPath", "[" + getRequest().getServletPath() + "]")
            .line("pathInfo", getRequest().getPathInfo()));
    }
}
