/*
 * Reads an environment entry, gets the greeting bean through its remote and local homes, and
 * greets with the entry's value through each. Both beans are removed while the reply text is still
 * being built.
 */
package example.simple;

import com.lanbevio.servlet.AbstractHandler;
import com.lanbevio.servlet.Target;
import com.lanbevio.servlet.WriterTarget;

import example.Text;
import example.services.Greeter;
import example.services.GreeterHome;
import example.services.LocalGreeter;
import example.services.LocalGreeterHome;

import java.rmi.RemoteException;

/**
 * Runs for /x/services: reads an env-entry, creates the greeting bean from its remote and local
 * homes, calls and removes them.
 */
public class ServicesHandler extends AbstractHandler {

    protected Target handle() {
        String name = (String) lookup("greeting.name");
        Greeter remote = (Greeter) createStatelessSessionBean("ejb/GreeterHome", GreeterHome.class);
        LocalGreeter local = (LocalGreeter) createStatelessSessionBean("ejb/LocalGreeterHome", LocalGreeterHome.class);
        // Looked up again only so the class name of the home returned by lookupRemoteObject can be
        // printed.
        GreeterHome home = (GreeterHome) lookupRemoteObject("ejb/GreeterHome", GreeterHome.class);
        try {
            // Built inside try because the remote greet is declared to throw RemoteException. The
            // remove calls come last in the chain, so both beans have already been greeted when
            // they are removed.
            return new WriterTarget(new Text()
                .line("envEntry", name)
                .line("missing", lookup("no.such.entry", "default"))
                .line("remote", remote.greet(name))
                .line("local", local.greet(name))
                .line("narrowed", home.getClass().getSimpleName())
                .line("removed", remove(remote) + "," + remove(local)));
        } catch (RemoteException e) {
            // Rethrown unchecked because handle declares no checked exception; the cause is kept.
            throw new IllegalStateException(e);
        }
    }
}
