package example.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/** Local home of the greeting session bean. */
public interface LocalGreeterHome extends EJBLocalHome {

    /**
     * Local creation declares only CreateException, with no RemoteException.
     */
    LocalGreeter create() throws CreateException;
}
