/*
 * STAND-IN: no EJB container is run for the example. This plain object takes the place of the
 * container's remote and local homes of the greeting session bean, and is bound in Jetty's JNDI
 * by WEB-INF/jetty-env.xml.
 */
package example.stubs;

import example.services.GreeterHome;
import example.services.LocalGreeterHome;

import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;

public class GreeterHomeStub implements GreeterHome, LocalGreeterHome {

    /** Creates a new stateless session object. */
    public GreeterStub create() {
        return new GreeterStub(this);
    }

    public void remove(Handle handle) throws RemoveException {
        throw new RemoveException("session objects have no handles here");
    }

    public void remove(Object primaryKey) throws RemoveException {
        throw new RemoveException("session objects have no primary key");
    }

    public EJBMetaData getEJBMetaData() {
        // A container returns the bean's metadata; this stub always throws instead.
        throw new UnsupportedOperationException("no metadata without a container");
    }

    public HomeHandle getHomeHandle() {
        throw new UnsupportedOperationException("no handles without a container");
    }
}
