/*
 * Form and action bean that sends the current faces request to a target built from its properties.
 * commit first tries a URL: the request parameter named by parameter, then the one named by
 * altParameter, then the url property. It appends queryString and makes a redirect or a forward
 * according to the redirect flag. Without a URL it builds a target from the current page name and
 * outcome, and if both fail it just returns outcome.
 */
package com.lanbevio.jsp.beans;

import com.lanbevio.servlet.ForwardToHandlerTarget;
import com.lanbevio.servlet.RedirectTarget;
import com.lanbevio.servlet.Target;
import com.lanbevio.servlet.faces.Faces;
import com.lanbevio.util.EnumString;

import javax.faces.context.FacesContext;

public class TargetBean 
implements FormBean, ActionBean {
	private String url;
	private String outcome;
	private String queryString;
	private String parameterName;
	private String altParameterName;
	private boolean redirect;

	/**
	 * Resolves the bean registered under the type's bean name and casts it, so that bean must be a
	 * TargetBean.
	 */
	public static TargetBean getInstance(FacesContext context,Type targetType) {
		return (TargetBean) Faces.getOrCreateBean( context, targetType.getBeanName() );
	}

	public final String getUrl() {
		return this.url;
	}

	public final void setUrl(String url) {
		this.url = url;
	}
	
	public final String getOutcome() {
		return this.outcome;
	}

	public final void setOutcome(String action) {
		this.outcome = action;
	}

	public final String getQueryString() {
		return this.queryString;
	}
	
	public final void setQueryString(String queryString) {
		this.queryString= queryString;
	}

	public final String getParameter() {
		return this.parameterName;
	}
	
	public final void setParameter(String parameterName) {
		this.parameterName = parameterName;
	}

	public final String getAltParameter() {
		return this.altParameterName;
	}
	
	public final void setAltParameter(String altParameterName) {
		this.altParameterName = altParameterName;
	}

	public final void setRedirect(boolean redirect) {
		this.redirect = redirect;
	}

	public final boolean isRedirect() {
		return this.redirect;
	}

	/**
	 * After Faces.commit it returns null, which in JSF leaves navigation alone; otherwise the
	 * outcome string, which may be null, is handed to normal navigation.
	 */
	public String commit() {
		FacesContext context = FacesContext.getCurrentInstance();
		Target target = getURLTarget( context );

		if (target == null) {
			target = getActionTarget( context );

			if (target == null) {
				return this.outcome;
			}
		}

		Faces.commit( context, target );

		return null;
	}

	private Target getURLTarget(FacesContext context) {
		// Request values win over the url property: with parameter set to "next" and a request
		// carrying next=/a, /a is used even if url is set.
		String url = this.parameterName != null ? Faces.getHandlerRequest( context ).getParameter( this.parameterName ) : null;
		
		if (url == null && this.altParameterName != null) {
				url = Faces.getHandlerRequest( context ).getParameter( this.altParameterName );
		}
	
		if (url == null) {
			url = this.url;
		}

		if (url == null) return null;

		StringBuffer uri = new StringBuffer( url );

		Target.addParameters( uri, this.queryString );

		return this.redirect ? RedirectTarget.create( uri.toString() ) : new ForwardToHandlerTarget( uri.toString() );
	}

	private Target getActionTarget(FacesContext context) {
		// Both outcome and queryString are needed; with an outcome but no queryString, commit
		// returns the outcome instead.
		if (this.outcome == null || this.queryString == null) return null;

		Target target = Faces.getTarget( context, Faces.getPageName( context ), this.outcome );
	
		return target.addParameters( this.queryString );
	}

	public String toString() {
		return super.toString() +
			": url=" + this.url +
			", action=" + this.outcome +
			", queryString=" + this.queryString +
			", parameter=" + this.parameterName +
			", altParameter=" + this.altParameterName +
			", redirect=" + this.redirect;
	}

	public static class Type extends EnumString {
		private String beanName;

		public Type(String name,String beanName) {
			super( name );

			this.beanName = beanName;
		}

		String getName() {
			return super.toString();
		}

		String getBeanName() {
			return this.beanName;
		}
	}
}
