package com.lanbevio.servlet.faces;

import com.lanbevio.jsp.skins.SkinUtils;
import com.lanbevio.servlet.Target;
import com.lanbevio.servlet.TargetFactory;
import com.lanbevio.servlet.UnknownTargetException;
import com.lanbevio.util.Assert;
import com.lanbevio.util.Loggers;

import java.util.logging.Logger;

import javax.faces.FacesException;
import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;

/**
 * Adapter between the JSF framework's navigation handling
 * facilities and our Target mechanism.
 */
public class NavigationHandler extends javax.faces.application.NavigationHandler
{

	/**
	 * Class name used as the source class in the log records.
	 */
	private static final String	CLASS = NavigationHandler.class.getName ();

	private final Logger		_logger;

	public NavigationHandler ()
	{
		// The logger is named for the runtime instance, so subclasses log under their own names.
		_logger = Loggers.getLogger (NavigationHandler.this);

		_logger.entering (getClass ().getName (), "<init>");
	}

	/**
	 * Transfer control to the first defined target matching
	 * the supplied <code>outcome</code>.
	 */
	public void handleNavigation (FacesContext ctx, String fromAction, String outcome)
		throws FacesException
	{
		String					viewId;
		Target					target;

		// A null outcome means stay on the current view, as JSF navigation defines it.
		if (outcome == null) return;
		// Assumes a view root exists; when it is null, navigation fails with NullPointerException.
		viewId = ctx.getViewRoot ().getViewId ();
		// make sure we have the "pageName" so that we treat raw view names
		// ("/site/pager.jsp") exactly as if they were logical pageNames ("pager")
		if (viewId.startsWith ("/")) viewId = SkinUtils.getPageName (viewId);

		getLogger ().entering (CLASS, "handleNavigation", new Object [] {
			viewId, fromAction, outcome
		});

		// fromAction is not used in resolving the target; only the view and outcome matter.
		target = getTarget (ctx, viewId, fromAction, outcome);

		// The view id returned by commit is dropped; forwarded views take effect through the
		// replaced view root.
		Faces.commit (ctx, target);
	}

	protected Target getTarget (FacesContext ctx, String viewId, String fromAction, String outcome)
		throws FacesException
	{

		TargetFactory			targets;
		// Callers must already have screened out a null outcome, as handleNavigation does.
		Assert.assertNotNull (outcome);

		targets = TargetFactory.getInstance ((ServletContext) ctx.getExternalContext ().getContext ());

		try {
			return (targets.getTarget (Faces.getHandlerRequest (ctx), viewId, outcome));
		} catch (UnknownTargetException ex) {
			// Unknown outcomes become a FacesException rather than being ignored, so an outcome
			// with no configured target fails the request.
			throw new FacesException ("Unknown navigation target for '" + outcome + "' action", ex);
		}
	}

	protected final Logger getLogger ()
	{
		return _logger;
	}

}
