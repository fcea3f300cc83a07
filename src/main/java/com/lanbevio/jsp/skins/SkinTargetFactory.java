package com.lanbevio.jsp.skins;

import com.lanbevio.servlet.ForwardToHandlerTarget;
import com.lanbevio.servlet.InternalRedirectTarget;
import com.lanbevio.servlet.Target;
import com.lanbevio.servlet.TargetFactory;
import com.lanbevio.servlet.UnknownTargetException;

import javax.servlet.ServletRequest;

/**
 * Target factory which gets information from a skin.
 *
 * @see TargetFactory
 * @see SkinNavigationHandler
 */
public class SkinTargetFactory extends TargetFactory
{
  private static final String CLASS = SkinTargetFactory.class.getName();
  private static final String REDIRECT_KEY = "redirect";

  /**
   * Returns the target for the named view and outcome.
   *
   * @param  request web request
   * @param  viewName the view name
   * @param  outcome outcome
   * @param  defaultTarget default target if not defined in skin
   *   (may be <code>null</code>)
   * @param  parameters an array of parameter names and values
   * @return the given target
   * @throws UnknownTargetException if the target is not determinable
   */
  public Target getTarget (final ServletRequest request, final String viewName, final String outcome,
    final Target defaultTarget, final Object[] parameters) throws UnknownTargetException
  {
    getLogger().entering(CLASS, "getTarget", new Object[] {viewName, outcome});
    Skin skin = SkinUtils.getSkin(request, getContext());
    // The target depends on the content format stored in the request, which may be null.
    String target = skin.getTarget(viewName, outcome, SkinUtils.getFormat(request), null);
    final Target retval;
    if (target != null)
    {
      // Redirect when the page defines "<outcome>.redirect" as true; otherwise forward.
      if (isRedirect(request, viewName, outcome)) retval = new InternalRedirectTarget(target, parameters);
      else retval = new ForwardToHandlerTarget(target, parameters);
    }
    else if (defaultTarget == null) throw new UnknownTargetException(request, viewName, outcome);
    else retval = defaultTarget.addParameters(parameters);
    getLogger().exiting(CLASS, "getTarget", retval);
    return retval;
  }

  /**
   * Returns <code>true</code> if the target is to be redirected to, and not
   * just forwarded to.
   *
   * @param  request web request
   * @param  viewName the view name
   * @param  outcome outcome
   * @return <code>true</code> if the target is to be redirected to, otherwise
   *   <code>false</code>
   */
  protected boolean isRedirect (final ServletRequest request, final String viewName, final String outcome)
  {
    // The skin was cached in the request by the first lookup, so this is the same skin used for
    // the target.
    Skin skin = SkinUtils.getSkin(request, getContext());
    return skin.getBooleanProperty(viewName, outcome + "." + REDIRECT_KEY);
  }
}
