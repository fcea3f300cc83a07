package example.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/** Remote home of the greeting session bean. */
public interface GreeterHome extends EJBHome {

    /**
     * Returns a new remote reference to the greeting session bean.
     */
    Greeter create() throws CreateException, RemoteException;
}
