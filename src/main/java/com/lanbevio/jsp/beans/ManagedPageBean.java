/*
 * Base page bean that listens to every JSF phase and keeps a configured flag. The flag starts from
 * the constructor argument, is set by configureForContext, is cleared by detach, and is read
 * through the final isConfigured. Before RESTORE_VIEW it calls the empty beforePageLoad hook and
 * after RENDER_RESPONSE the empty afterPageLoad hook, so subclasses override those hooks rather
 * than the phase methods.
 */
package com.lanbevio.jsp.beans;

import java.util.logging.Logger;

import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

/**
 * A class to delegate lifecycle management of the
 * form bean to the JSP page.
 */
public abstract class ManagedPageBean implements ManagedBean, ContextListener, PhaseListener {
	private boolean configured;

	public ManagedPageBean() {
		this( false );
	}

	public ManagedPageBean(boolean configured) {
		this.configured = configured;

		String CLASS = getClass().getName();

		Logger.getLogger( CLASS ).entering( CLASS, "<init>", String.valueOf( configured ) );
	}

	public void configureForContext(FacesContext context) {
		this.configured = true;
	}

	public void beforePhase(PhaseEvent event) {
		if (event.getPhaseId() == PhaseId.RESTORE_VIEW) {
			beforePageLoad( event );
		}
	}

	protected void beforePageLoad(PhaseEvent event) {
	}

	public void afterPhase(PhaseEvent event) {
		if (event.getPhaseId() == PhaseId.RENDER_RESPONSE) {
			afterPageLoad( event );
		}
	}
	
	protected void afterPageLoad(PhaseEvent event) {
	}

	public PhaseId getPhaseId() {
		return PhaseId.ANY_PHASE;
	}
	
	public final boolean isConfigured() {
		return this.configured;
	}
	
	public void detach() {
		this.configured = false;
	}
}
