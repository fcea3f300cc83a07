/*
 * Wraps the JSF provider's view handler and delegates view creation, restoration, rendering, state
 * writing, resource URLs, locale and render-kit calculation to it. Create, restore and render
 * calls are logged on entry and exit. Only getActionURL differs: it builds the form action from
 * the "submit" target that TargetFactory maps for the view, resolved against the original request.
 * When no such target exists, it falls back to the original request's context path plus original
 * path.
 */
package com.lanbevio.servlet.faces;

import com.lanbevio.servlet.HandlerRequest;
import com.lanbevio.servlet.TargetFactory;
import com.lanbevio.servlet.UnknownTargetException;
import com.lanbevio.util.Assert;
import com.lanbevio.util.Loggers;

import java.io.IOException;
import java.util.Locale;
import java.util.logging.Logger;

import javax.faces.FacesException;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;

public class ViewHandler extends javax.faces.application.ViewHandler
{

	private static final String			CLASS = ViewHandler.class.getName ();

	/**
	 * The provider's handler; it receives every call except the target lookup in getActionURL.
	 */
	private final javax.faces.application.ViewHandler	_delegate;
	private final Logger				_logger;

	////////////////////////////////////////////////////////////////////
	// Constructor & property accessors
	////////////////////////////////////////////////////////////////////

	public ViewHandler (javax.faces.application.ViewHandler vh)
		throws NullPointerException
	{
		Assert.object (vh, "no ViewHandler instance provided");
		_delegate = vh;
		_logger = Loggers.getLogger (ViewHandler.this);
		_logger.entering (getClass ().getName (), "<init>", vh);
	}

	////////////////////////////////////////////////////////////////////
	// ViewHandler
	////////////////////////////////////////////////////////////////////

	public UIViewRoot createView (FacesContext ctx, String viewId)
	{
		this.getLogger ().entering (CLASS, "createView", viewId);
		UIViewRoot				viewRoot;
		
		viewRoot = _delegate.createView (ctx, viewId);

		this.getLogger ().exiting (CLASS, "createView", viewRoot);
		return (viewRoot);
	}

	public UIViewRoot restoreView (FacesContext ctx, String viewId)
	{
		this.getLogger ().entering (CLASS, "restoreView", viewId);
		UIViewRoot viewRoot;

		viewRoot = _delegate.restoreView (ctx, viewId);
		this.getLogger ().exiting (CLASS, "restoreView", viewRoot);
		return viewRoot;
	}

	public void renderView (FacesContext ctx, UIViewRoot viewRoot) 
		throws IOException, FacesException
	{
		this.getLogger ().entering (CLASS, "renderView", viewRoot);
		_delegate.renderView (ctx, viewRoot);
		this.getLogger ().exiting (CLASS, "renderView");
	}

	public void writeState (FacesContext ctx)
		throws IOException
	{
		_delegate.writeState (ctx);
	}

	public String getActionURL (FacesContext ctx, String viewId)
	{
		this.getLogger ().entering (CLASS, "getActionURL", viewId);
		// Uses the original request, so both the target lookup and the fallback URL are resolved
		// against it rather than against the current wrapper.
		HandlerRequest			hreq = Faces.getOriginalRequest (ctx);
		ServletContext			context;
		TargetFactory			targets;
		String					result;

		context = (ServletContext) ctx.getExternalContext ().getContext ();
		targets = TargetFactory.getInstance (context);
		try {
			// Looks up the "submit" outcome for this view. A mapped target yields its URI. An
			// unmapped one throws UnknownTargetException and takes the fallback instead: context
			// path "/app" plus original path "/faces/page.jsp" gives "/app/faces/page.jsp".
			result = targets.getTarget (hreq, viewId, "submit").getTargetURI (hreq, context);
		} catch (UnknownTargetException ex) {
			// fallback is just to force resubmission to the current url
			result = hreq.getContextPath () + hreq.getOriginalPath ();
		}
		this.getLogger ().exiting (CLASS, "getActionURL", result);
		return (result);
	}

	public String getResourceURL (FacesContext ctx, String path)
	{
		return (_delegate.getResourceURL (ctx, path));
	}

	/**
	 * Locale and render-kit choice are left entirely to the provider's handler.
	 */
	public Locale calculateLocale (FacesContext ctx)
	{
		return (_delegate.calculateLocale (ctx));
	}

	public String calculateRenderKitId (FacesContext ctx)
	{
		return (_delegate.calculateRenderKitId (ctx));
	}

	////////////////////////////////////////////////////////////////////
	// Utility methods
	////////////////////////////////////////////////////////////////////

	protected final Logger getLogger ()
	{
		return _logger;
	}

}
