/*
 * STAND-IN: no EJB container is run for the example. This plain object takes the place of a
 * greeting session bean, remote or local, created by GreeterHomeStub.
 */
package example.stubs;

import example.services.Greeter;
import example.services.LocalGreeter;

import java.rmi.NoSuchObjectException;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.NoSuchObjectLocalException;

public class GreeterStub implements Greeter, LocalGreeter {

    private final GreeterHomeStub home;
    private boolean removed;

    GreeterStub(GreeterHomeStub home) {
        this.home = home;
    }

    /** Greets the name, unless the object has been removed. */
    public String greet(String name) {
        if (removed)
            throw new NoSuchObjectLocalException("removed", new NoSuchObjectException("removed"));
        return "Hello, " + name;
    }

    public void remove() {
        removed = true;
    }

    /** Tells whether remove() was called. */
    public boolean isRemoved() {
        return removed;
    }

    public EJBHome getEJBHome() {
        return home;
    }

    public EJBLocalHome getEJBLocalHome() {
        return home;
    }

    public Object getPrimaryKey() {
        throw new UnsupportedOperationException("session objects have no primary key");
    }

    public Handle getHandle() {
        throw new UnsupportedOperationException("no handles without a container");
    }

    public boolean isIdentical(EJBObject other) {
        // Only the same object matches, unlike a container, where stateless objects of one home
        // are identical.
        return other == this;
    }

    public boolean isIdentical(EJBLocalObject other) {
        return other == this;
    }
}
