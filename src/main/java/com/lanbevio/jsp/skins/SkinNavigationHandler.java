/*
 * Chooses the next JSF view from the active skin. The current view ID is turned into a page name,
 * and the skin's target resource for that page and outcome names the next view. With no target,
 * the current view is shown again. When the skin's boolean property <outcome>.redirect is set, the
 * browser is sent an HTTP redirect and the Faces response is marked complete. Otherwise a new view
 * root is built and installed for this request.
 */
package com.lanbevio.jsp.skins;

import com.lanbevio.servlet.faces.NavigationHandler;

import java.io.IOException;
import java.util.logging.Level;

import javax.faces.FacesException;
import javax.faces.application.ViewHandler;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Navigation handler.
 *
 * @see NavigationHandler
 * @see SkinTargetFactory
 */
public class SkinNavigationHandler extends NavigationHandler
{
  private static final String CLASS = SkinNavigationHandler.class.getName();
  private static final String RESOURCE_TYPE = "target";
  private static final String REDIRECT_KEY = "redirect";

  /**
   * Handles navigation.
   *
   * @param  context execution context
   * @param  action Faces event message
   * @param  outcome Faces outcome message
   * @throws FacesException
   */
  public void handleNavigation (final FacesContext context, final String action, final String outcome)
    throws FacesException
  {
    final String view = context.getViewRoot().getViewId();
    getLogger().entering(CLASS, "handleNavigation", new Object[] {view, action, outcome});
    // For example, /jsp/general/FrontColours.jsp becomes jsp.general.frontColours, the page key
    // looked up in the skin.
    String page = SkinUtils.getPageName(view);
    Skin skin = SkinUtils.getSkin((ServletRequest)context.getExternalContext().getRequest(),
      (ServletContext)context.getExternalContext().getContext());
    String target = skin.getResource(page, outcome, RESOURCE_TYPE, null, false);
    if (target == null)
      getLogger().logp(Level.FINER, CLASS, "handleNavigation", "No target defined; redisplaying current view");
    else if (skin.getBooleanProperty(page, outcome + "." + REDIRECT_KEY))
    {
      redirectToView(context, target);
      // Marks the response done so JSF does not go on to render a view after the redirect.
      context.responseComplete();
    }
    else
    {
      // The new view renders in this same response, with no round trip to the browser.
      UIViewRoot viewRoot = createView(context, target);
      context.setViewRoot(viewRoot);
    }
  }

  /**
   * Creates a view for the target URI.
   */
  protected UIViewRoot createView (final FacesContext context, final String viewId)
    throws FacesException
  {
    getLogger().entering(CLASS, "createView", viewId);
    ViewHandler handler = context.getApplication().getViewHandler();
    return handler.createView(context, viewId);
  }

  /**
   * Executes a redirect to the requested view URI.
   */
  protected void redirectToView (final FacesContext context, final String viewId)
    throws FacesException
  {
    getLogger().entering(CLASS, "redirectToView", viewId);
    HttpServletResponse response = (HttpServletResponse)context.getExternalContext().getResponse();
    // getActionURL maps the view ID to a URL, and encodeActionURL adds any session encoding the
    // container needs.
    String target = context.getExternalContext().encodeActionURL(
      context.getApplication().getViewHandler().getActionURL(context, viewId));
    getLogger().logp(Level.FINER, CLASS, "redirectToView", "Redirecting to {0}", target);
    try
    {
      response.sendRedirect(target);
    }
    catch (IOException e)
    {
      // The IOException is wrapped because the method declares only FacesException.
      throw new FacesException("Failed to redirect to " + target, e);
    }
  }
}
