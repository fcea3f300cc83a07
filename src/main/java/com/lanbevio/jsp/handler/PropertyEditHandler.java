/*
 * Fills request attributes for the skin property edit page and forwards to it. From the property
 * and page parameters it looks up the current value and derives a page key, a section key and a
 * default key. It exposes the keys that fit where the value lives, plus an inherited or new-value
 * flag, and records the referer in the session for PropertyChangeHandler.
 */
package com.lanbevio.jsp.handler;

import com.lanbevio.jsp.skins.Skin;
import com.lanbevio.jsp.skins.SkinUtils;
import com.lanbevio.servlet.AbstractHandler;
import com.lanbevio.servlet.ForwardTarget;
import com.lanbevio.servlet.Target;
import com.lanbevio.util.ObjectUtils;

/**
 * Edit a property for the system
 */
public class PropertyEditHandler extends AbstractHandler {
	public final static String REQUEST_PROPERTY_VALUE = "edit.property.value";
	public final static String REQUEST_PAGE_PROPERTY_NAME = "edit.page.property.name";
	public final static String REQUEST_SECTION_PROPERTY_NAME = "edit.section.property.name";
	public final static String REQUEST_DEFAULT_PROPERTY_NAME = "edit.default.property.name";
	public final static String REQUEST_SKIN_NAME = "edit.skin.name";
	public final static String REQUEST_INHERITED = "edit.inherited";
	public final static String REQUEST_NEW_VALUE = "edit.new.value";
	public final static String SESSION_EDIT_REFERER = "edit.referer";

	public Target handle() {
		final Skin skin = SkinUtils.getSkin( getRequest(), getContext() );

		// skin name
		getRequest().setAttribute( REQUEST_SKIN_NAME, skin.getName() );

		// property name
		final String propertyName = getRequest().getParameter( "property" );

		// page name
		final String pageName = getRequest().getParameter( "page" );

		// property value
		final String value = skin.getProperty( pageName, propertyName );

		getRequest().setAttribute( REQUEST_PROPERTY_VALUE, ObjectUtils.toNonNullString( value ) );

		// With page "admin.users" and property "title", the keys are "admin.users.title",
		// "admin.title" and "default.title".
		final String page_prop = pageName + "." + propertyName;
		final String section_prop = getSectionPropertyName( pageName, propertyName );
		final String default_prop = "default." + propertyName;

		// page property name
		if (value != null) {
			// With a value, the first branch that matches wins: a page-level value exposes only
			// the page key, a section-level one exposes the page and section keys, and otherwise
			// every applicable level down to default is exposed.
			if (skin.getProperty( page_prop ) != null) {
				getRequest().setAttribute( REQUEST_PAGE_PROPERTY_NAME, page_prop );
			}
			else if (section_prop != null && skin.getProperty( section_prop ) != null) {
				getRequest().setAttribute( REQUEST_PAGE_PROPERTY_NAME, page_prop );
				getRequest().setAttribute( REQUEST_SECTION_PROPERTY_NAME, section_prop );
			}
			else {
				if (pageName != null) {
					getRequest().setAttribute( REQUEST_PAGE_PROPERTY_NAME, page_prop );
				}

				// section property name (if acceptable)
				if (section_prop != null) {
					getRequest().setAttribute( REQUEST_SECTION_PROPERTY_NAME, section_prop );
				}

				getRequest().setAttribute( REQUEST_DEFAULT_PROPERTY_NAME, default_prop );
			}

			// Flagged as inherited when a value was found yet the skin defines none of the three
			// keys.
			if (!skin.defines( default_prop ) && (section_prop == null || !skin.defines( section_prop )) && !skin.defines( page_prop )) {
				getRequest().setAttribute( REQUEST_INHERITED, Boolean.TRUE );
			}
		}
		else {
			getRequest().setAttribute( REQUEST_NEW_VALUE, Boolean.TRUE );

			if (pageName != null) {
				getRequest().setAttribute( REQUEST_PAGE_PROPERTY_NAME, page_prop );
			}

			// setAttribute with null acts as removeAttribute, so a page without a section leaves
			// this attribute unset.
			getRequest().setAttribute( REQUEST_SECTION_PROPERTY_NAME, section_prop );
			getRequest().setAttribute( REQUEST_DEFAULT_PROPERTY_NAME, default_prop );
		}

		// Without a referer header, the null value removes any earlier referer, and
		// PropertyChangeHandler then forwards to its start handler.
		getRequest().getSession().setAttribute( SESSION_EDIT_REFERER, getRequest().getHeader( "referer" ) );

		return new ForwardTarget( "/skins/edit_property.jsp" );
	}

	private String getSectionPropertyName(String pageName,String propertyName) {
		// A page without a dot, or a null page, has no section and gives null.
		return pageName != null && pageName.indexOf( '.' ) != -1 ? pageName.substring( 0, pageName.indexOf( '.' ) ) + "." + propertyName : null;
	}
}
