package com.lanbevio.servlet;

import com.lanbevio.util.Assert;
import com.lanbevio.util.LanbevioRuntimeException;
import com.lanbevio.util.ejb.BusinessDelegate;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * <p>This class provides a pattern for initialising an exposing an application-scope
 * service.</p>
 *
 */
public abstract class ApplicationService extends BusinessDelegate
    implements ServletContextListener {

    private ServletContext _context = null;

    /**
     * Parameterless constructor.
     */
    public ApplicationService() {
        // Logs construction of each instance, including those created reflectively by getInstance.
        getLogger().entering(getClass().getName(),"<init>");
    }

    /**
     * Return application-scope instance of requested class.
     * Instance is referenced by given context attribute.
     * @param context applcation context for servlet.
     * @param componentType class of support class required.
     * @param contextAttribute name of application attribute under which instance
     * is registered. If no non-null value is registered then an instance created
     * using a default constructor for <code>componentType</code> is initialised
     * and registered.
     * @throws LanbevioRuntimeException if no non-null value is registered and no
     * default instance can be created.
     */
    protected static synchronized ApplicationService getInstance(
        ServletContext context, Class componentType, String contextAttribute)
        throws LanbevioRuntimeException {
        // A registered instance is returned unchanged; init runs only for instances this method
        // creates.
        ApplicationService instance = (ApplicationService)context.getAttribute(contextAttribute);
        if (instance==null) {
            try {
                // componentType needs an accessible no-argument constructor; any failure in
                // creation, init or registration is wrapped.
                instance = (ApplicationService)componentType.newInstance();
                instance.init(ApplicationConfig.getInstance(context));
                context.setAttribute(contextAttribute,instance);
            } catch (Exception e) {
                throw new LanbevioRuntimeException("Unable to instantiate default application "+
                    "service instance for "+contextAttribute,e);
            }
        } return instance;
    }

    /**
     * Initialise service with configuration data.
     * @param config configuration data from deployment descriptor.
     */
    protected void init(ApplicationConfig config) {
        _context = config.getServletContext();
        setServiceLocator(HandlerUtils.getServiceLocator(_context));
    }

    protected void destroy() {
    }

    public final void contextInitialized(ServletContextEvent event) {
        // The listener publishes itself under contextAttribute(), so later getInstance calls with
        // that attribute find this instance.
        init(ApplicationConfig.getInstance(event.getServletContext()));
        event.getServletContext().setAttribute(contextAttribute(), this);
    }

    public final void contextDestroyed(ServletContextEvent event) {
        destroy();
    }

    /**
     * Return name of context attribute to publish service under.
     */
    protected abstract String contextAttribute();

    /**
     * Return application context for current servlet.
     */
    protected final ServletContext getContext() throws IllegalStateException {
        // Set only by init, so this fails before contextInitialized or getInstance has run.
        Assert.state(_context!=null,"application service has not been initialised");
        return _context;
    }
}
