/*
 * Sets one skin property from the request's property and value parameters and saves the skin.
 * After the save it redirects to the referer that PropertyEditHandler stored in the session, or
 * forwards to /authentication/Start when none is stored. An IOException from save becomes a
 * HandlerException.
 */
package com.lanbevio.jsp.handler;

import com.lanbevio.jsp.skins.Skin;
import com.lanbevio.jsp.skins.SkinUtils;
import com.lanbevio.servlet.AbstractHandler;
import com.lanbevio.servlet.ExternalRedirectTarget;
import com.lanbevio.servlet.ForwardToHandlerTarget;
import com.lanbevio.servlet.HandlerException;
import com.lanbevio.servlet.Target;

import java.io.IOException;

/**
 * Accept the property change
 */
public class PropertyChangeHandler extends AbstractHandler {
	public Target handle() throws HandlerException {
		final String name = getRequest().getParameter( "property" );
		final String value = getRequest().getParameter( "value" );
		final Skin skin = SkinUtils.getSkin( getRequest(), getContext() );

		skin.setProperty( name, value );

		try {
			skin.save();

			// This handler leaves the referer in the session after using it.
			if (getRequest().getSession().getAttribute( PropertyEditHandler.SESSION_EDIT_REFERER ) != null) {
				return new ExternalRedirectTarget( (String) getRequest().getSession().getAttribute( PropertyEditHandler.SESSION_EDIT_REFERER )  );
			}
			else {
				return new ForwardToHandlerTarget( "/authentication/Start" );
			}
		}
		catch (IOException e) {
			throw new HandlerException( this, "Unable to save skin properties", e );
		}
	}
}
