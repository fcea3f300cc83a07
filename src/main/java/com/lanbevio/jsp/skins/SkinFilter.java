package com.lanbevio.jsp.skins;

import com.lanbevio.servlet.filter.NameFilter;

import java.io.IOException;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Filter to set the skin name from a named or default value.
 *
 * <p>The element name is "skin" unless configured otherwise.</p>
 */
public class SkinFilter extends NameFilter
{
  /**
   * Initialise the filter.
   */
  public void init (final FilterConfig config) throws ServletException
  {
    super.init(config);

    // Without an init parameter the filter reads the "skin" element.
    if (elementName == null) elementName = "skin";
    if (defaultValueAttribute == null)
      defaultValueAttribute = SkinUtils.DEFAULT_SKIN;
  }

  /**
   * Set the skin name in the request.
   */
  public void setName (final ServletRequest request, final ServletResponse response,
    final String name) throws IOException, ServletException
  {
    // The parent records the name first; the skin is then set in the request only when the name is
    // not the default value returned for this request.
    super.setName(request, response, name);
    if (name != getDefaultValue(request)) SkinUtils.setSkin(request, name);
  }
}
