/*
 * Tag that writes the skin property named by key for the current page, falling back to its body
 * when the skin has no value. When SkinUtils reports the skin as editable and the editable
 * attribute is true, it wraps the output in an edit prefix and suffix. doStartTag records the
 * editor state and the body choice in fields that evaluateBody and doEndTag read later, so
 * doStartTag must run first on the same instance.
 */
package com.lanbevio.jsp.page;

import com.lanbevio.jsp.skins.Skin;
import com.lanbevio.jsp.skins.SkinUtils;
import com.lanbevio.util.StringUtils;
import com.lanbevio.util.tagext.AbstractTagHandler;
import com.lanbevio.util.tagext.AbstractTagInfo;
import com.lanbevio.util.tagext.Tags;

import java.util.Collection;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagData;

/**
 * Display a message value, which are configured
 * using the Skin management tools.
 *
 */
public class MessageTag extends AbstractTagHandler {
	private String _key;
	private String _pageName;
	private boolean _escapeXml = false;
	private boolean _editable = true;
	private boolean _hidden = false;
	/**
	 * Set in doStartTag: true when the skin has no value, or, for hidden messages, when the editor
	 * is active.
	 */
	private boolean _evaluateBody;
	/**
	 * Kept from doStartTag so that doEndTag writes the suffix under the same condition as the
	 * prefix.
	 */
	private boolean _skinEditor;

	public static class Info extends AbstractTagInfo {
		protected void validate(TagData data,Collection errors) {
			validateIdentifier( data, errors, "key" , true);
			validateOptionalIdentifier( data, errors, "page", ".", true );

			validateOptionalBooleanAttribute( data, errors, "escapeXml" );
			validateOptionalBooleanAttribute( data, errors, "editable" );
			validateOptionalBooleanAttribute( data, errors, "hidden" );
		}
	}

	public final String getPage() {
		return SkinUtils.getPageName( getTagContext(), this._pageName );
	}

	public final void setPage(String name) {
		this._pageName = name;
	}

	public String getKey() {
		return this._key;
	}

	public final void setKey(String keyName) {
		this._key = keyName;
	}

	public final boolean isEscapeXml() {
		return this._escapeXml;
	}

	public final void setEscapeXml(boolean value) {
		this._escapeXml = value;
	}

	public final boolean isEditable() {
		return this._editable;
	}

	public final void setEditable(boolean value) {
		this._editable = value;
	}

  public final boolean isHidden() {
    return this._hidden;
  }

  public final void setHidden(boolean hidden) {
    this._hidden = hidden;
  }

	public int doStartTag() throws JspException {
		Skin skin = SkinUtils.getSkin( getTagContext() );
		Object value = skin.getProperty( getPage(), getKey() );

		this._skinEditor = SkinUtils.isSkinEditable( getTagContext(), skin );
		this._evaluateBody = value == null;

		// is the editor loaded ?
		// and user options allows this
		if (this._skinEditor && this._editable) {
			write( SkinUtils.getEditPrefix( skin, getTagContext(), getPage(), getKey() ) );
		}

    // Hidden messages never print the value; the body is shown only while the editor is active,
    // and without the editor this tag writes nothing.
    if (this._hidden) {
      this._evaluateBody = this._skinEditor;

      return doTag();
    }

		// value can be Object
		// e.g. URL
		if (!this._evaluateBody) {
			// Any object is written through toString, a URL for instance; with escapeXml set, the
			// text passes through StringUtils.escapeXml first.
			write( this._escapeXml ? StringUtils.escapeXml( value.toString() ) : value.toString() );
		}

		return doTag();
	}

	public int doEndTag() throws JspException {
		Skin skin = SkinUtils.getSkin( getTagContext() );

		// is the editor loaded ?
		if (this._skinEditor && this._editable) {
			write( SkinUtils.getEditSuffix( skin, getTagContext(), getPage(), getKey() ) );
		}

		return super.doEndTag();
	}

	protected boolean evaluateBody() {
		return this._evaluateBody;
	}

	protected String getTagName() {
		return "page:message";
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer( super.toString() );

		Tags.append( buffer, " page=", getPage() );
		Tags.append( buffer, " key=", getKey() );
		Tags.append( buffer, " editable=", this._editable, true );
		Tags.append( buffer, " hidden=", this._hidden, false );
		Tags.append( buffer, " escapeXml=", this._escapeXml, false );

		return buffer.toString();
	}
}
