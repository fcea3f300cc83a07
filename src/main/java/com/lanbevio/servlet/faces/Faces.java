package com.lanbevio.servlet.faces;

import com.lanbevio.jsp.beans.ManagedBean;
import com.lanbevio.jsp.skins.SkinUtils;
import com.lanbevio.servlet.ForwardTarget;
import com.lanbevio.servlet.ForwardToHandlerTarget;
import com.lanbevio.servlet.HandlerRequest;
import com.lanbevio.servlet.HandlerResponse;
import com.lanbevio.servlet.InvalidContextException;
import com.lanbevio.servlet.Target;
import com.lanbevio.servlet.TargetFactory;
import com.lanbevio.servlet.UnknownTargetException;
import com.lanbevio.util.Assert;
import com.lanbevio.util.ExtendedMessageFormat;
import com.lanbevio.util.Loggers;

import java.io.IOException;
import java.util.Collection;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.faces.FacesException;
import javax.faces.FactoryFinder;
import javax.faces.application.Application;
import javax.faces.application.FacesMessage;
import javax.faces.component.EditableValueHolder;
import javax.faces.component.UIInput;
import javax.faces.component.UIViewRoot;
import javax.faces.component.ValueHolder;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextFactory;
import javax.faces.el.EvaluationException;
import javax.faces.lifecycle.Lifecycle;
import javax.faces.lifecycle.LifecycleFactory;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * JSF utilities.
 */
public final class Faces {

	/**
	 * Static utility class only; the private constructor keeps it from being instantiated.
	 */
	private Faces ()
	{
	}

	////////////////////////////////////////////////////////////////////
	// Context management
	////////////////////////////////////////////////////////////////////

	/** 
	 * Obtain a reference to the current faces context.  
	 *
	 * @return  Current context (never null).
	 * @throws	FacesException	no context available
	 *
	 * @see FacesContext#getCurrentInstance
	 */
	public static FacesContext getContext ()
		throws FacesException
	{
		// getCurrentInstance is bound to the current thread, so this returns null outside a
		// request that the faces servlet or createContext has set up.
		FacesContext		ctx = FacesContext.getCurrentInstance ();

		if (ctx == null) throw new FacesException ("No FacesContext has yet been created for this request");
		return ctx;
	}

	/** 
	 * Convenience wrapper for {@link #createContext}.
	 *
	 * @param	req 	request
	 * @param	res 	response
	 * @param 	context servlet context
	 * @return	a new context
	 */
	public static FacesContext getContext (ServletRequest req, ServletResponse res, ServletContext context)
	{
		// Always builds a fresh context and never looks up the current one, so each call yields a
		// different instance.
		return createContext (req, res, context);
	}

	/**
	 * @return	a HandlerRequest wrapper for the supplied context, never null
	 */
	public static HandlerRequest getHandlerRequest (FacesContext ctx)
	{
		// The cast assumes a servlet container; in a portlet environment the external request is
		// not an HttpServletRequest and this throws ClassCastException.
		return HandlerRequest.getInstance ((HttpServletRequest) ctx.getExternalContext ().getRequest ());
	}

	/**
	 * @return a HandlerRequest wrapper for the current thread's context, never null
	 */
	public static HandlerRequest getHandlerRequest ()
	{
		return getHandlerRequest (getContext ());
	}

	/** @return the original request for the supplied context, never null */
	public static HandlerRequest getOriginalRequest (FacesContext ctx)
	{
		// Same cast rule as getHandlerRequest, but returns the request as first received, before
		// any forwarding wrappers.
		return HandlerRequest.getOriginal ((HttpServletRequest) ctx.getExternalContext ().getRequest ());
	}

	/** @return the current thread's original request, never null */
	public static HandlerRequest getOriginalRequest ()
	{
		return getOriginalRequest (getContext ());
	}

	/**
	 * Obtain HandlerResponse wrapper for the specified request.
	 *
	 * @return handler response
	 */
	public static HandlerResponse getHandlerResponse (FacesContext ctx, HandlerRequest req)
	{
		return HandlerResponse.getInstance (
			(HttpServletResponse) ctx.getExternalContext ().getResponse (),
			req
		);
	}

	/**
	 * Obtain HandlerResponse wrapper for the specified request (from the
	 * current thread's current context).
	 *
	 * @return handler response
	 */
	public static HandlerResponse getHandlerResponse (HandlerRequest req)
	{
		return getHandlerResponse (getContext (), req);
	}

	/**
	 * Current session.
	 */
	public static HttpSession getSession (FacesContext ctx)
	{
		// getSession() with no argument creates a session when none exists, so calling this has
		// the side effect of starting one.
		return (((HttpServletRequest) ctx.getExternalContext ().getRequest ()).getSession ());
	}

	/**
	 * Current session.
	 */
	public static HttpSession getSession ()
	{
		return getSession (getContext ());
	}

	/** @return the servlet context, the same for each current context */
	public static ServletContext getServletContext (FacesContext ctx)
	{
		// Cast holds only under a servlet container, where the external context wraps the
		// ServletContext.
		return (ServletContext) ctx.getExternalContext ().getContext ();
	}

	/**
	 * @return the servlet context, the same for each current context
	 */
	public static ServletContext getServletContext ()
	{
		return getServletContext (getContext ());
	}

	/**
	 *
	 * @param	req 	request
	 * @param	res 	response
	 * @param 	context servlet context
	 * @return	a new context
	 */
	public static FacesContext createContext (ServletRequest req, ServletResponse res, ServletContext context)
	{
		// The factory is looked up per call, through FactoryFinder, so it always matches the JSF
		// provider configured for this web application.
		FacesContextFactory		factory = (FacesContextFactory) FactoryFinder.getFactory (FactoryFinder.FACES_CONTEXT_FACTORY);

		// The new context registers itself as the thread's current instance; the caller must
		// release() it when finished or it stays bound to the thread.
		return (factory.getFacesContext (context, req, res, getLifecycle ()));
	}

	/**
	 * Fetch the (default) Lifecycle instance for the currently executing
	 * JSF provider.
	 *
	 * @see FactoryFinder
	 * @see LifecycleFactory
	 */
	public static Lifecycle getLifecycle ()
	{
		LifecycleFactory	factory = (LifecycleFactory) FactoryFinder.getFactory (FactoryFinder.LIFECYCLE_FACTORY);

		// Only the default lifecycle is used; any custom lifecycle id configured elsewhere is
		// ignored here.
		return (factory.getLifecycle (LifecycleFactory.DEFAULT_LIFECYCLE));
	}

	////////////////////////////////////////////////////////////////////
	// I18N
	////////////////////////////////////////////////////////////////////

	/**
	 * Obtain a globalised faces message.
	 *
	 * @param	ctx
	 * @param	key 	message key
	 * @return 	a new faces message instance
	 * @throws 	MissingResourceException 	no message bundle found
	 */
	public static FacesMessage getMessage (FacesContext ctx, String key)
		throws MissingResourceException
	{
		return getMessage (ctx, FacesMessage.SEVERITY_INFO, key, null);
	}

	/**
	 * Obtain a globalised message from the indicated bundle (with args).
	 *
	 * @param	ctx
	 * @param	key 	message key
	 * @param	args	arguments for message formatter
	 * @return 	a new faces message instance
	 * @throws 	MissingResourceException 	no message bundle found
	 */
	public static FacesMessage getMessage (FacesContext ctx, String key, Object[] args)
		throws MissingResourceException
	{
		return getMessage (ctx, FacesMessage.SEVERITY_INFO, key, args);
	}

	/**
	 * Obtain a globalised faces message.
	 *
	 * @param	ctx
	 * @param	sev 	severity of new message
	 * @param	key 	message key
	 * @return 	a new faces message instance
	 * @throws 	MissingResourceException 	no message bundle found
	 */
	public static FacesMessage getMessage (FacesContext ctx, FacesMessage.Severity sev, String key)
		throws MissingResourceException
	{
		return getMessage (ctx, sev, key, null);
	}

	/**
	 * Obtain a globalised faces message (with args) from the indicated bundle.
	 * A missing summary yields a placeholder; a missing detail falls back
	 * to the summary.
	 *
	 * @param	ctx
	 * @param	sev 	severity of new message
	 * @param	key 	message key
	 * @param	args	arguments for message formatting, maybe null
	 * @return 	a new faces message instance
	 * @throws 	MissingResourceException 	no message bundle found
	 */
	public static FacesMessage getMessage (FacesContext ctx, FacesMessage.Severity sev, String key, Object[] args)
		throws MissingResourceException
	{
		// Throws MissingResourceException when the bundle itself cannot be found; a key missing
		// from a found bundle is handled below instead.
		ResourceBundle		bundle = getDefaultBundle (ctx);
		String				summary;
		String				detail;

		try {
			summary = bundle.getString (key);

			// Formatting runs only when args is non-null, so with null args a pattern like "{0}"
			// is left exactly as written.
			if (args != null) summary = ExtendedMessageFormat.format (summary, args);

		} catch (MissingResourceException ex) {
			// A missing summary yields a visible placeholder rather than an exception, e.g. key
			// "login.fail" gives "???login.fail ???".
			summary = "???" + key + " ???";
		}

		try {
			// The detail text is looked up under the key with "_detail" appended, e.g.
			// "login.fail_detail".
			detail = bundle.getString (key + "_detail");

			if (args != null) detail = ExtendedMessageFormat.format (detail, args);

		} catch (MissingResourceException ex) {
			// Falls back to the summary after it has been formatted (or replaced by the
			// placeholder), so a missing detail shows the same text as the summary.
			detail = summary;
		}

		return new FacesMessage (sev, summary, detail);
	}

	/**
	 * Adds an globalised faces message.
	 *
	 * @param	ctx
	 * @param	comp	component in error
	 * @param	key 	message key
	 * @throws 	MissingResourceException 	no message bundle found
	 */
	public static void addMessage (FacesContext ctx, UIInput comp, String key)
		throws MissingResourceException
	{
		String		cid;

		cid = getClientId (ctx, comp);

		// A null comp gives a null client id, which files the message as a global one rather than
		// one attached to a component.
		ctx.addMessage (cid, getMessage (ctx, FacesMessage.SEVERITY_INFO, key, null));
	}
	
	/**
	 * Adds an globalised faces message (with args) from the indicated bundle.
	 *
	 * @param	ctx
	 * @param	comp	component in error
	 * @param	key 	message key
	 * @param	args	arguments for message formatting, maybe null
	 * @throws 	MissingResourceException 	no message bundle found
	 */
	public static void addMessage (FacesContext ctx, UIInput comp, String key, Object[] args)
		throws MissingResourceException
	{
		String		cid;

		cid = getClientId (ctx, comp);

		ctx.addMessage (cid, getMessage (ctx, FacesMessage.SEVERITY_INFO, key, args));
	}
	
	/**
	 * Adds an globalised faces message.
	 *
	 * @param	ctx
	 * @param	comp	component in error
	 * @param	sev 	severity of new message
	 * @param	key 	message key
	 * @throws 	MissingResourceException 	no message bundle found
	 */
	public static void addMessage (FacesContext ctx, UIInput comp, FacesMessage.Severity sev, String key)
		throws MissingResourceException
	{
		String		cid;

		cid = getClientId (ctx, comp);

		ctx.addMessage (cid, getMessage (ctx, sev, key, null));
	}
	
	/**
	 * Adds an globalised faces message (with args) from the indicated bundle.
	 *
	 * @param	ctx
	 * @param	comp	component in error
	 * @param	sev 	severity of new message
	 * @param	key 	message key
	 * @param	args	arguments for message formatting, maybe null
	 * @throws 	MissingResourceException 	no message bundle found
	 */
	public static void addMessage (FacesContext ctx, FacesMessage.Severity sev, String key, UIInput comp, Object[] args)
		throws MissingResourceException
	{
		// Argument order differs from the other overloads (severity and key come before comp), so
		// that this signature stays distinct from the four-argument form.
		String		cid;

		cid = getClientId (ctx, comp);

		ctx.addMessage (cid, getMessage (ctx, sev, key, args));
	}
	
	/**
	 * Adds a globalised faces message.  One is added to the global
	 * (application) event queue, and if there's an input component
	 * involved, another is added to the component's event queue.
	 *
	 * @param	ctx
	 * @param	comp	component in error
	 * @param	sev 	severity of new message
	 * @param	key 	message key
	 * @throws 	MissingResourceException 	no message bundle found
	 */
	public static void addGlobalMessage (FacesContext ctx, UIInput comp, FacesMessage.Severity sev, String key)
		throws MissingResourceException
	{
		addGlobalMessage (ctx, comp, sev, key, null);
	}
	
	/**
	 * Adds a globalised faces message.  One is added to the global
	 * (application) event queue, and if there's an input component
	 * involved, another is added to the component's event queue.
	 *
	 * @param	ctx
	 * @param	comp	component in error
	 * @param	sev 	severity of new message
	 * @param	key 	message key
	 * @param	args	arguments for message formatting, maybe null
	 * @throws 	MissingResourceException 	no message bundle found
	 */
	public static void addGlobalMessage (FacesContext ctx, UIInput comp, FacesMessage.Severity sev, String key, Object[] args)
		throws MissingResourceException
	{
		FacesMessage		msg = getMessage (ctx, sev, key, args);

		// A null client id files this copy under global messages.
		ctx.addMessage (null, msg);

		if (comp != null) {
			// Only non-info messages get their own FacesMessage copy; info messages share one
			// instance between the global list and the component list.
			if (! sev.equals (FacesMessage.SEVERITY_INFO)) {
				// non-info messages get a separate copy for the component
				msg = new FacesMessage (msg.getSeverity (), msg.getSummary (), msg.getDetail ());
			}
			// Unlike the other methods here, this reads comp.getClientId directly, which the null
			// check just above keeps safe.
			ctx.addMessage (comp.getClientId (ctx), msg);
		}
	}

	/**
	 * Get globalisable resource bundle containing i18n constants,
	 * using the bundle identifier as configured by the application.
	 *
	 * @param	ctx	context granting view which governs locale
	 * @return	a localised resource bundle matching the basename
	 * @throws	MissingResourceException
	 */
	public static ResourceBundle getDefaultBundle (FacesContext ctx)
		throws MissingResourceException
	{
		Application						app = ctx.getApplication ();
		String							basename;

		// getMessageBundle returns the bundle name set in faces-config; when none is set it may be
		// null, and ResourceBundle.getBundle then throws NullPointerException.
		basename = app.getMessageBundle ();

		return (getBundle (basename, getLocale (ctx)));
	}

	/**
	 * Get the requested resource bundle for the specified locale.
	 *
	 * @param	basename
	 * @param	locale
	 * @return	a localised resource bundle matching the basename
	 * @throws	MissingResourceException
	 */
	public static ResourceBundle getBundle (String basename, Locale locale)
		throws MissingResourceException
	{
		// The context class loader is used so that bundles inside the web application are found;
		// if it is unset the system loader is used instead.
		ClassLoader			cl = Thread.currentThread ().getContextClassLoader ();

		if (cl == null) cl = ClassLoader.getSystemClassLoader ();
		return (ResourceBundle.getBundle (basename, locale, cl));
	}

	/**
	 * Get locale 
	 * from view, else system default
	 *
	 * @param	ctx	context granting view (may be new or old)
	 * @return 	some locale for this context
	 */
	public static Locale getLocale (FacesContext ctx)
	{
		UIViewRoot			view = ctx.getViewRoot ();
		Locale				locale;

		// The view may be missing early in the lifecycle, so fall back to the JVM default locale.
		if (view != null && view.getLocale () != null) locale = view.getLocale ();
		else locale = Locale.getDefault ();

		return (locale);
	}

	////////////////////////////////////////////////////////////////////
	// Actions
	////////////////////////////////////////////////////////////////////

	public static Target getTarget (FacesContext ctx, String viewId, String outcome)
		throws UnknownTargetException
	{
		// Each overload looks up the TargetFactory bound to this servlet context and resolves the
		// outcome against the current handler request.
		HandlerRequest		hreq = getHandlerRequest (ctx);
		TargetFactory		targets = TargetFactory.getInstance (getServletContext (ctx));

		return (targets.getTarget (hreq, viewId, outcome));
	}

	/**
	 * Same lookup as above, with args passed on for building the target.
	 */
	public static Target getTarget (FacesContext ctx, String viewId, String outcome, Object[] args)
		throws UnknownTargetException
	{
		HandlerRequest		hreq = getHandlerRequest (ctx);
		TargetFactory		targets = TargetFactory.getInstance (getServletContext (ctx));

		return (targets.getTarget (hreq, viewId, outcome, args));
	}

	/**
	 * dft is passed to the factory as the target to use for this lookup when none is configured.
	 */
	public static Target getTarget (FacesContext ctx, String viewId, String outcome, Target dft, Object[] args)
		throws UnknownTargetException
	{
		HandlerRequest		hreq = getHandlerRequest (ctx);
		TargetFactory		targets = TargetFactory.getInstance (getServletContext (ctx));

		return (targets.getTarget (hreq, viewId, outcome, dft, args));
	}

	/**
	 * Removes a stored view from the session.
	 */
	public static void removeView (HandlerRequest hreq, String viewId)
	{
		Logger			logger = Loggers.getLogger (Faces.class);
		Collection		c;

		logger.entering (Faces.class.getName (), "removeView", viewId);
		// Reads the session attribute under which the view list is stored under this name, and
		// takes this id out of that list.
		c = (Collection) hreq.getSession ().getAttribute ("com.sun.faces.VIEW_LIST");
		// The list may be absent when no view has been stored yet; the attribute is still removed
		// below.
		if (c != null) c.remove (viewId);
		// getSession() may create a session when none exists, just to remove an attribute from it.
		hreq.getSession ().removeAttribute (viewId);
	}

	/**
	 * Removes the view for the given target from the session.
	 */
	public static void removeView (HandlerRequest hreq, ServletContext context, Target target)
	{
		// The target URI is turned back into a view id so it matches the key used when the view
		// was stored.
		String		viewId = target.getTargetURI (hreq, context);
		// remove version of the viewId we'd get from this target had
		// we just committed against it
		//
		if (viewId.startsWith ("/faces")) viewId = viewId.substring ("/faces".length ());

		// For example, "/faces/site/pager.jsp" becomes "/site/pager.jsp" before removal.
		removeView (hreq, viewId);
	}

	/**
	 * Removes the view for the given target from the session.
	 */
	public static void removeView (FacesContext ctx, Target target)
	{
		removeView (getHandlerRequest (ctx), getServletContext (ctx), target);
	}

	/**
	 * Removes the view for the given target from the session.
	 */
	public static void removeView (Target target)
	{
		// Throws FacesException when no context is current.
		removeView (Faces.getContext (), target);
	}

	/**
	 * Convenience method to complete handling of some action by committing
	 * a response to some target.
	 *
	 * The view root may change after this call, due to forwarding.
	 *
	 * @return 	null or viewid as is to be returned from action implementation,
	 *			if it needs to force handling through some other view
	 */
	public static String commit (FacesContext ctx, Target target)
		throws FacesException
	{
		HandlerRequest				req = getHandlerRequest (ctx);

		try {
// Plain forwards are rendered inside JSF through a new view; handler forwards and all other
// targets are committed through the servlet layer.
if (target instanceof ForwardTarget && ! (target instanceof ForwardToHandlerTarget)) {

			ForwardTarget		tt;
			String				uri;

			tt = (ForwardTarget) target;
			uri = tt.getTargetURI (req, getServletContext (ctx));
			
			// start new proceedings with newly forwarded view
			UIViewRoot		view = ctx.getApplication ().getViewHandler ().createView (ctx, uri);

			// The new root replaces the current one, so components of the old view are gone after
			// this call.
			ctx.setViewRoot (view);
			// Skips straight to rendering the new view and bypasses the remaining phases for the
			// old one.
			ctx.renderResponse ();

			// Returned so an action can hand it back as its outcome.
			return (view.getViewId ());
} else {
			target.commit (req, getHandlerResponse (ctx, req), getServletContext (ctx));
			// Tells JSF that the response has already been written, so it renders nothing more.
			ctx.responseComplete ();
			return (null);
}
		} catch (ServletException ex) {
			// A RuntimeException wrapped in a ServletException is rethrown as it was, so callers
			// see the original exception type.
			if (ex.getRootCause () instanceof RuntimeException) throw ((RuntimeException) ex.getRootCause ());
			throw new FacesException ("Error occurred during commit of " + target, ex);
		} catch (IOException ex) {
			throw new FacesException ("IO failure during commit of " + target, ex);
		}
	}

	/**
	 * Convenience method to complete handling of some action by committing
	 * a response to some target.  Must have current faces context 
	 * instance or will throw exception.
	 *
	 * @return 	null or viewid as is to be returned from action implementation,
	 *			if it needs to force handling through some other view
	 */
	public static String commit (Target target)
		throws FacesException
	{
		return commit (getContext (), target);
	}

	////////////////////////////////////////////////////////////////////
	// Collaboration with decorators
	////////////////////////////////////////////////////////////////////

	/**
	 * Specify the current (logical) page for the current request.
	 *
	 * @param	hreq	handler request
	 * @param	target 	JSF action target prior to {@link Target#commit}.
	 * @see		com.lanbevio.jsp.skins.SkinUtils#setPageName
	 */
	public static void setPageName (HandlerRequest hreq, Target target)
		throws FacesException
	{
		// Non-forward targets clear the page name by passing null.
		SkinUtils.setPageName (
			hreq,
			target instanceof ForwardTarget ? ((ForwardTarget) target).getPageName (hreq) : null
		);
	}

	/**
	 * Get the page name set for the request, else the one implied by
	 * the current view root.
	 *
	 * @param	ctx	 faces context
	 * @return 	page name - never null
	 * @throws 	InvalidContextException	couldn't determine page name
	 */
	public static String getPageName (FacesContext ctx)
		throws InvalidContextException
	{
		HandlerRequest	hreq = getHandlerRequest (ctx);
		String			pageName = SkinUtils.getPageName (hreq);

		// A page name set on the request takes precedence over the one implied by the view id.
		if (pageName != null) return pageName;

		// no page name set for the request, fall back to the view root
		if (ctx.getViewRoot () != null) return SkinUtils.getPageName (ctx.getViewRoot ().getViewId ());

		// Reached only when no page name was set and there is no view root.
		throw new InvalidContextException (ctx, "Unable to determine page name", "pageName");
	}

	////////////////////////////////////////////////////////////////////
	// Various accessors & conversions
	////////////////////////////////////////////////////////////////////

	/**
	 * Get or instantiate a new bean.
	 *
	 * @param 	ctx   	context
	 * @param 	name 	bean identifier
	 * @return 	new bean or existing instance
	 * @throws 	FacesException		initialisation failure
	 * @throws	EvaluationException	ditto?
	 */
	public static Object getOrCreateBean (FacesContext ctx, String name)
		throws FacesException, EvaluationException
	{
		// The variable resolver creates managed beans on demand, so the scopes are searched and a
		// missing bean is instantiated.
		javax.faces.el.VariableResolver		resolver = ctx.getApplication ().getVariableResolver ();
		Object					bean;

		bean = resolver.resolveVariable (ctx, name);

		// Null means the name is neither a stored attribute nor a managed bean that could be
		// created.
		if (bean == null) throw new FacesException ("Failed to create managed bean: " + name);

		return bean;
	}

	/**
	 * Get bean if it exists (else null)
	 * 
	 * @param 	ctx   	context
	 * @param 	name 	bean identifier
	 * @return 	bean if it exists, else null
	 */
	public static Object getBeanOrNull (FacesContext ctx, String name)
	{
		ExternalContext			ec = ctx.getExternalContext ();
		Object					bean;

		// Searches request, session and application scope in that order; the first non-null value
		// wins, and nothing is ever created.
		bean = ec.getRequestMap ().get (name);
		if (bean == null) {
			bean = ec.getSessionMap ().get (name);
			if (bean == null) bean = ec.getApplicationMap ().get (name);
		}
		return bean;
	}
	
	/**
	 * 
	 * @param 	ctx   	context
	 * @param 	name 	bean identifier
	 * @return 	bean, never null
	 * @throws 	InvalidContextException 	bean doesnt exist
	 */
	public static Object getRequiredBean (FacesContext ctx, String name)
		throws InvalidContextException
	{
		Object		bean = getBeanOrNull (ctx, name);

		if (bean != null) return bean;

		throw new InvalidContextException (ctx, "failed to obtain managed bean reference", name);
	}
	
	/**
	 * Load or instantiate a new bean, as indicated
	 * 
	 * @param	ctx		context
	 * @param	name	bean name
	 * @param	mode	-1 (must exist), 1 (create if needed) or 0 (existing only)
	 * @return 	bean, or null for mode 0 if it doesn't exist
	 * @throws 	InvalidContextException 	required bean doesnt exist
	 */
	public static Object getBean (FacesContext ctx, String name, int mode)
		throws FacesException, EvaluationException, InvalidContextException
	{
		// For mode, -1 means the bean must already exist, 1 means create it when missing, and 0
		// means look it up only; any other value fails the assertion.
		if (mode == ManagedBean.REQUIRED) return getRequiredBean (ctx, name);
		else if (mode == ManagedBean.CREATE) return getOrCreateBean (ctx, name);

		Assert.argument (mode == ManagedBean.OPTIONAL, "invalid action for Faces.getBean method");

		return getBeanOrNull (ctx, name);
	}
	
	/**
	 * Convenience method to determine whether widget has a true value (isNonEmpty
	 * on the output of {@link javax.faces.component.ValueHolder#getValue}).
	 */
	public static boolean hasValue (ValueHolder vh)
	{
		return (isNonEmpty (vh.getValue ()));
	}

	/**
	 * Convenience method to determine whether widget has a local value (isNonEmpty
	 * on the output of {@link javax.faces.component.ValueHolder#getLocalValue}).
	 */
	public static boolean hasLocalValue (ValueHolder vh)
	{
		return (isNonEmpty (vh.getLocalValue ()));
	}

	/**
	 * Convenience method to determine whether widget has a submitted value (isNonEmpty
	 * on the output of {@link javax.faces.component.EditableValueHolder#getSubmittedValue}).
	 */
	public static boolean hasSubmittedValue (EditableValueHolder vh)
	{
		return (isNonEmpty (vh.getSubmittedValue ()));
	}

	/**
	 * False for null, empty strings, false booleans and empty collections,
	 * else true.
	 */
	public static boolean isNonEmpty (Object o)
	{
		// Any other type counts as non-empty, including the number 0 and empty arrays.
		return (o == null ? false : 
				o instanceof String ? ((String) o).length () != 0 :
				o instanceof Boolean ? ((Boolean) o).booleanValue () :
				o instanceof Collection ? (! ((Collection) o).isEmpty ()) :
				true);
	}

	/**
	 * A convenience method.
	 *
	 * @param	value	string or boolean value udner evaluation
	 * @return	"true" string -> true, Boolean -> that value, else false
	 */
	public static boolean isTrue (Object value)
	{
		// The string match is case-sensitive, so "TRUE" gives false; a null value also gives
		// false.
		return (value instanceof String ? ((String) value).equals ("true") :
				value instanceof Boolean ? ((Boolean) value).booleanValue () :
				false);
	}

	////////////////////////////////////////////////////////////////////
	// Private
	////////////////////////////////////////////////////////////////////

	/**
	 * @return	component's clientid, else null
	 */
	private static String getClientId (FacesContext ctx, UIInput comp)
	{
		return (comp != null ? comp.getClientId (ctx) : null);
	}

}
