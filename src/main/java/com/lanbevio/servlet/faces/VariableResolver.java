/*
 * Wraps another JSF variable resolver and lets the delegate resolve each name. If the result is a
 * ContextListener that reports itself unconfigured, it is configured against the current faces
 * context before being returned. Null results and objects of other types are returned untouched.
 */
package com.lanbevio.servlet.faces;

import com.lanbevio.jsp.beans.ContextListener;
import com.lanbevio.util.Assert;
import com.lanbevio.util.Loggers;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.context.FacesContext;
import javax.faces.el.EvaluationException;

public class VariableResolver
	extends javax.faces.el.VariableResolver 
{

	private final String					CLASS = VariableResolver.class.getName ();
	private final javax.faces.el.VariableResolver		delegate;
  private final Logger logger;

	////////////////////////////////////////////////////////////////////
	// Constructor & properties
	////////////////////////////////////////////////////////////////////

	public VariableResolver (javax.faces.el.VariableResolver delegate) {
		Assert.object (delegate, "no VariableResolver instance provided");
		this.delegate = delegate;
    this.logger = Loggers.getLogger (VariableResolver.this);
		logger.entering (getClass ().getName (), "<init>", delegate);
	}

	////////////////////////////////////////////////////////////////////
	// VariableResolver
	////////////////////////////////////////////////////////////////////

	public Object resolveVariable (FacesContext ctx, String name)
		throws EvaluationException
	{
    Object obj;
    ContextListener cl = null;

		obj = delegate.resolveVariable (ctx, name);

    if (obj instanceof ContextListener) {
      cl = (ContextListener) obj;
      // Configuration runs only when isConfigured reports false, so later lookups of an already
      // configured object skip it.
      if (! cl.isConfigured ()) {
        try {
	        cl.configureForContext (ctx);
          logger.logp (Level.FINE, CLASS, "resolveVariable",
										 "Configured {0}: {1}", new Object [] { name, cl });
	      } catch (RuntimeException ex) {
				logger.logp (Level.WARNING, cl.getClass ().getName (), "configureForContext",
										 "Unable to configure " + name, ex);
				// Rethrown after logging, so the caller sees the original RuntimeException and no
				// object is returned.
				throw ex;
			}
      }
    }

		return (obj);
	}

}
