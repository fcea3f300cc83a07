package example.services;

import javax.ejb.EJBLocalObject;

/** Local interface of the greeting session bean. */
public interface LocalGreeter extends EJBLocalObject {

    /**
     * A local call runs in the same JVM and declares no RemoteException.
     */
    String greet(String name);
}
