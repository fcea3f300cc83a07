package com.lanbevio.servlet;

import com.lanbevio.util.Assert;
import com.lanbevio.util.ObjectUtils;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * This kind of {@link Target} resolves to another page (similar to page navigation) and accepts
 * an optional parameter array.  The actual target is looked up through the {@link TargetFactory}
 * from the view ID and the outcome name, in addition to any parameters.
 * <p>
 * Constants are provided for common outcome names (the outcome String argument can be
 * any String):
 * <ul>
 * <li>{@link #VIEW}</li>
 * <li>{@link #SUBMIT}</li>
 * <li>{@link #SUCCESS}</li>
 * <li>{@link #FAILURE}</li>
 * <li>{@link #PREVIOUS}</li>
 * <li>{@link #NEXT}</li>
 * <li>{@link #LOGIN}</li>
 * <li>{@link #LOGOUT}</li>
 * <li>{@link #REGISTER}</li>
 * <li>{@link #CANCEL}</li>
 * <li>{@link #ERROR}</li>
 * </ul>
 *
 * @see TargetFactory
 *
**/
public class NavigationTarget extends Target {
	
	public static final String VIEW = "view";
	public static final String SUBMIT = "submit";
	public static final String SUCCESS = "success";
	public static final String FAILURE = "failure";
	public static final String PREVIOUS = "previous";
	public static final String NEXT = "next";
	public static final String LOGIN = "login";
	public static final String LOGOUT = "logout";
	public static final String REGISTER = "register";
	public static final String CANCEL = "cancel";
	public static final String ERROR = "error";

    /**
     * The source view the outcome belongs to.
    **/
    private final String viewId;

    /**
     * Used with the viewId to look up the target.
    **/
    private final String outcome;

    private final Object[] params;

    /**
     * See class description for format of view argument.
     *
     * @param viewId
     * @param outcome
     * @throws NullPointerException if any param is null
    **/
    public NavigationTarget(String viewId, String outcome) throws NullPointerException {
        this(viewId,outcome,null);
    }

    /**
     * See class description for format of view argument.
     *
     * @param viewId
     * @param outcome
     * @param params  parameters passed on to the {@link TargetFactory}.  If no
     * 				  params are required, use {@link #NavigationTarget(String, String)}.
     * @throws NullPointerException if any argument except <code>params</code> is null
     *
    **/
    public NavigationTarget(String viewId, String outcome, Object[] params) throws NullPointerException {
        // Checked before assignment, so viewId and outcome are never null and equals and hashCode
        // can rely on that.
        Assert.object(viewId,"No source view ID supplied");
        Assert.object(outcome,"No target outcome name supplied");
        this.viewId = viewId;
        this.outcome = outcome;
        // The array is stored without copying, so later changes by the caller affect resolution
        // and equality.
        this.params = params;
    }

    /**
     * @see com.lanbevio.servlet.Target#commit(com.lanbevio.servlet.HandlerRequest, com.lanbevio.servlet.HandlerResponse, javax.servlet.ServletContext)
     *
    **/
    public void commit(HandlerRequest request, HandlerResponse response, ServletContext context) throws ServletException, IOException {
        // The target is looked up again on each call and not cached, so the factory's current
        // state decides it.
        Target target = getTarget(request,context);
        HandlerUtils.logger.logp(Level.FINER,getClass().getName(),"commit","Invoking {0} outcome for {1} page: {2}",
                new Object[]{outcome, viewId, target});
        target.commit(request,response,context);
    }

    /**
     * @see com.lanbevio.servlet.Target#getTargetURI(com.lanbevio.servlet.HandlerRequest, javax.servlet.ServletContext)
     *
    **/
    public String getTargetURI(HandlerRequest request, ServletContext context) {
        Target target = getTarget(request,context);
        return target.getTargetURI(request,context);
    }

    private Target getTarget(HandlerRequest request, ServletContext context) {
        TargetFactory factory = TargetFactory.getInstance(context);
        // A null params array picks the factory overload without parameters.
        return (params != null ? factory.getTarget(request, viewId,outcome,params) :
                                  factory.getTarget(request, viewId,outcome));
    }

    public String toString() {
        return "target:" + outcome;
    }

    public int hashCode() {
        // Uses only the outcome, which stays consistent with equals because equal targets share an
        // outcome.
        return outcome.hashCode();
    }

    /**
     * Checks the outcome, view and parameter values are the same, since these determine
     * the actual navigational resolution.
    **/
    public boolean equals(Object anotherObj) {
        if (this == anotherObj) {
            return true;
        }

        if (anotherObj == null || (getClass() != anotherObj.getClass()) ) return false;

        NavigationTarget another = (NavigationTarget)anotherObj;

        return (outcome.equals(another.outcome) &&
                viewId.equals(another.viewId)  &&
                ObjectUtils.equals(params,another.params));
    }
}
