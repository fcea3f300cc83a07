package com.lanbevio.servlet;

import com.lanbevio.servlet.sitemap.SiteMapEntry;
import com.lanbevio.util.Assert;
import com.lanbevio.util.LanbevioRuntimeException;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;

/**
 * A factory for {@link Target} instances.
 * <p><em>view</em> and <em>outcome</em> identifiers are used to combine dynamic handler
 * request handling with well-defined targets.
 * @see SiteMapEntry
 */
public class TargetFactory extends ApplicationService {

    /** The <em>outcome</em> name that identifies a normal response from a handler. */
    public static final String VIEW_TARGET = "view";

    /** The <em>outcome</em> name that identifies an error response. */
    public static final String ERROR_TARGET = "error";

    /** The name of this class. */
    private static final String CLASS = TargetFactory.class.getName();

    /** The attribute used to store an instance. */
    private static final String CONTEXT_ATTRIBUTE = "servlet.TargetFactory";

    /**
     * Returns the singleton instance.
     * @param context the ServletContext in which the instance is stored.
     * @throws LanbevioRuntimeException if an instance cannot be created or
     * retrieved from the specified context.
     */
    public static TargetFactory getInstance(ServletContext context)
        throws LanbevioRuntimeException {
        // One instance is kept per ServletContext, stored under CONTEXT_ATTRIBUTE.
        return (TargetFactory) getInstance(context, TargetFactory.class, CONTEXT_ATTRIBUTE);
    }

    /**
     * Returns the {@link Target} instance having the specified outcome, associated with
     * the specified view identifier.
     * @param request the HTTP request.
     * @param viewId the view identifier.
     * @param outcome the outcome identifier.
     * @throws UnknownTargetException if the specified outcome is not defined for the target
     * identified by the view identifier within the site map configuration.
     */
    public final Target getTarget(ServletRequest request, String viewId, String outcome)
        throws UnknownTargetException {
        return getTarget(request, viewId, outcome, null, null);
    }

    /**
     * Returns the {@link Target} instance having the specified outcome, associated with
     * the specified view identifier. An array of additional query string parameters must
     * be supplied in the form:
     * <pre>
     * new Object[] { "<i>name1</i>", "<i>value1</i>", <i>...</i>, "<i>nameN</i>", "<i>valueN</i>" };
     * </pre>
     * @param request the HTTP request.
     * @param viewId the view identifier.
     * @param outcome the outcome identifier.
     * @param parameters an array of query string parameters, as described above, appended
     * to the target's URI.
     * @throws UnknownTargetException if the specified outcome is not defined for the target
     * identified by the view identifier.
     */
    public final Target getTarget(ServletRequest request, String viewId,
                                  String outcome, Object[] parameters)
        throws UnknownTargetException {
        // This overload requires parameters; callers without any should use the three-argument
        // form.
        Assert.object(parameters, "no parameter supplied");
        return getTarget(request, viewId, outcome, null, parameters);
    }

    /**
     * Returns the {@link Target} instance having the specified outcome, associated with the
     * specified view identifier. If no such mapping exists, the specified default is returned.
     * An array of additional query string parameters can be supplied in the form:
     * <pre>
     * new Object[] { "<i>name1</i>", "<i>value1</i>", <i>...</i>, "<i>nameN</i>", "<i>valueN</i>" };
     * </pre>
     * @param request the HTTP request.
     * @param viewId the view identifier.
     * @param outcome the outcome identifier.
     * @param defaultTarget a default to return if no such outcome is defined.
     * @param parameters an optional array of query string parameters, as described above,
     * to be appended to the target defined by the site map, or the <code>defaultTarget</code>
     * if no such mapping exists.
     * @throws UnknownTargetException if the specified outcome is not defined for the target
     * identified by the view identifier and no <code>defaultTarget</code> is supplied.
     */
    public Target getTarget(ServletRequest request, String viewId,
                            String outcome, Target defaultTarget, Object[] parameters)
        throws UnknownTargetException {
        Map targets = SiteMapEntry.getTargets(request, viewId);
        // The outcome is looked up in the per-view map returned by the site map; a missing view or
        // outcome gives null.
        Target target = (Target) targets.get(outcome);
        if (target == null) {
            target = defaultTarget;
            if (target == null) {
                throw new UnknownTargetException(request, viewId, outcome);
            }
        }
        // A null or empty array returns the same target, so the shared site map target is only
        // replaced by a copy when parameters are given.
        target = target.addParameters(parameters);
        getLogger().exiting(CLASS, "getTarget", target);
        return target;
    }

    protected String contextAttribute() { return CONTEXT_ATTRIBUTE; }
}
