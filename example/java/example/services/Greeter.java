package example.services;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/** Remote interface of the example's greeting session bean. */
public interface Greeter extends EJBObject {

    /**
     * Remote calls can fail in transport, so each declares RemoteException.
     */
    String greet(String name) throws RemoteException;
}
