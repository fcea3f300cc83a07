package example.simple;

import com.lanbevio.servlet.AbstractHandler;
import com.lanbevio.servlet.ForwardTarget;
import com.lanbevio.servlet.Target;

/** Runs for /x/login: forwards to the login page, which the skin maps to its body page. */
public class LoginHandler extends AbstractHandler {

    protected Target handle() {
        // A fixed page path; the skin, not this handler, chooses the body that is shown.
        return new ForwardTarget("/login.jsp");
    }
}
