package com.lanbevio.jsp.skins;

import com.lanbevio.servlet.HandlerRequest;
import com.lanbevio.servlet.Linker;
import com.lanbevio.util.Assert;
import com.lanbevio.util.Loggers;
import com.lanbevio.util.MethodLogger;
import com.lanbevio.util.StringUtils;
import com.lanbevio.util.tagext.Scope;
import com.lanbevio.util.tagext.TagHandlerException;
import com.lanbevio.util.tagext.Tags;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.ErrorData;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * Utility methods for managing skins.
 */
public final class SkinUtils
{
  private static final Class CLASS = SkinUtils.class;

  /**
   * Used both as a session attribute (session default skin) and a request attribute (last fallback
   * name).
   */
  static final String DEFAULT_SKIN = "SkinUtils.defaultSkin";
  private static final String SKIN_EDITABLE = "SkinUtils.skinEditable";
  static final String SKIN_NAME = "SkinUtils.skinName";
  private static final String SKIN_FORMAT = "SkinUtils.format";
  private static final String PAGE_SKIN = "SkinUtils.skin";

  // page variables (if available)
  private static final String SKIN_PROPERTIES = "skin";
  private static final String PAGE_PROPERTIES = "page";
  private static final String PAGE_RESOURCES = "resource";
  private static final String PAGE_NAME = "currentPage";
  private static final String PAGE_SECTION = "currentSection";
  private static final String PAGE_REQUEST = "currentRequest";

  // constants for include usage
  private static final String PAGE_CONTEXT = "SkinUtils.parentContext";
  private static final String PAGE_ATTRIBUTES = "SkinUtils.attributes";
  private static final String PAGE_TITLE = "title";
  private static final String ERROR_RESOURCE = "error";
  private static final String ERROR_PAGE = "SkinUtils.error";

  // reserved names we should not copy via initContext
  private static final String[] RESERVED_NAMES = {"jsp", "java.", "javax.", "_"};


  /**
   * Constructor (not used).
   */
  private SkinUtils ()
  {
  }


//------------------------------------------------------------ Request methods

  /**
   * Returns the skin associated with the current page or an empty skin.
   */
  public static Skin getSkin (final JspContext pageContext)
  {
    Skin skin = (Skin)pageContext.getAttribute(PAGE_SKIN, PageContext.REQUEST_SCOPE);
    // Never returns null; an absent skin yields Skin.NULL.
    return skin != null ? skin : Skin.NULL;
  }

  /**
   * Returns the skin for the specified servlet request, looking it up and
   * storing it in the request if not already set.
   */
  public static Skin getSkin (final ServletRequest request, final ServletContext context)
  {
    Skin skin = (Skin)request.getAttribute(PAGE_SKIN);
    if (skin == null)
    {
      // Lookup order: the request skin name, then the session default, then the request
      // DEFAULT_SKIN attribute. A null name there yields Skin.NULL from the loader's null entry.
      SkinLoader loader = SkinLoader.getInstance(context);
      String skinName = getSkinName(request);
      skin = Skin.NULL;
      if (skinName != null) skin = loader.getSkin(request, skinName);
      if (skin.isNull())
      {
        skinName = getDefaultSkin(request);
        if (skinName != null) skin = loader.getSkin(request, skinName);
        if (skin.isNull()) skin = loader.getSkin(request, (String)request.getAttribute(DEFAULT_SKIN));
      }
      // Cached for the rest of the request, including when it is the empty skin.
      request.setAttribute(PAGE_SKIN, skin);
    }
    return skin;
  }

  /**
   * Sets the skin being used for the request.
   *
   * @param  request web request
   * @param  skin skin instance
   */
  public static void setSkin (final ServletRequest request, final Skin skin)
  {
    request.setAttribute(PAGE_SKIN, skin);
    request.setAttribute(SKIN_NAME, skin != null ? skin.getName() : null);
  }

  /**
   * Sets the skin being used for the request.
   *
   * @param  request web request
   * @param  skinName skin name
   * @throws IllegalArgumentException if the name is <code>null</code>
   */
  public static void setSkin (final ServletRequest request, final String skinName)
  {
    Assert.object(skinName, "no skin name provided");
    request.setAttribute(SKIN_NAME, skinName);
    // Changing the name drops any cached skin so the next getSkin reloads; the same name keeps it.
    Skin skin = (Skin)request.getAttribute(PAGE_SKIN);
    if (skin != null)
    {
      if (skin.getName().equals(skinName)) return;
      Skin.logger.logp(Level.INFO, CLASS.getName(), "setSkin", skin + " overridden with " + skinName);
    }
    request.removeAttribute(PAGE_SKIN);
  }


//---------------------------------------------------------- Session methods


  /**
   * Sets whether the skin is editable (and thus to display edit links).
   */
  public static void setEditable (final HttpServletRequest request, final boolean editable)
  {
    request.getSession().setAttribute(SKIN_EDITABLE, Boolean.valueOf(editable));
  }

  /**
   * Sets the default skin to use if none is set in the request.
   */
  public static void setDefaultSkin (final HttpServletRequest request, final String skinName)
  {
    request.getSession().setAttribute(DEFAULT_SKIN, skinName);
  }

  /**
   * Returns the default session skin name.
   */
  static String getDefaultSkin (final ServletRequest request)
  {
    if (request instanceof HttpServletRequest)
    {
      // getSession(false) avoids creating a session just to read the default.
      HttpSession session = ((HttpServletRequest)request).getSession(false);
      if (session != null) return (String)session.getAttribute(DEFAULT_SKIN);
    }
    return null;
  }


//------------------------------------------------------- Skin Name/Format methods

  /**
   * Returns the skin name set in the request.
   */
  public static String getSkinName (final ServletRequest request)
  {
    return (String)request.getAttribute(SKIN_NAME);
  }

  /**
   * Returns the current content format set in the request.
   */
  public static String getFormat (final ServletRequest request)
  {
    return (String)request.getAttribute(SKIN_FORMAT);
  }

  /**
   * Sets the current content format.
   */
  public static void setFormat (final ServletRequest request, final String format)
  {
    request.setAttribute(SKIN_FORMAT, format);
  }


//-------------------------------------------------- Page Name/Title methods

  /**
   * Returns a page name corresponding to the specified URI.
   *
   * <p>Example:
   * <pre><code>/jsp/general/FrontColours.jsp?id=helloKitty
   *   => jsp.general.frontColours</code></pre>
   *
   * @param targetURI resource name
   * @return the corresponding page name
   */
  public static String getPageName (final String targetURI)
  {
    StringBuffer name = new StringBuffer(targetURI);
    // expect is 2 to lower-case the next letter (after "/" or at start), 1 to upper-case it (after
    // "_"), and 10 to copy letters unchanged.
    byte expect = 2;

    int index = 0;
    while (index < name.length())
    {
      char ch = '\0';
      char nextChar = name.charAt(index);
      switch (nextChar)
      {
        case '/' :
          // A leading "/" is dropped; later ones become ".".
          ch = (index != 0) ? '.' : ch;
          expect = 2;
        break;
        case '.' :
        // The name ends at the first "." or "?", cutting off the extension and query string.
        case '?' : return name.substring(0, index);
        case '_' :
          ch = '\0';
          expect = 1;
        break;
        default :
          if (expect == 2) ch = Character.toLowerCase(nextChar);
          else if (expect == 1) ch = Character.toUpperCase(nextChar);
          else ch = nextChar;
          expect = 10;
        break;
      }
      // A dropped character is removed without advancing index, so the next character moves into
      // this position. Example: "/a/my_page.jsp" gives "a.myPage".
      if (ch == '\0')
      {
        name.replace(index, index + 1, "");
        continue;
      }
      name.setCharAt(index++, ch);
    }

    return name.toString();
  }

  /**
   * Returns the name of the page currently being displayed.
   *
   * @param request web request
   * @return the name of the page currently being displayed
   */
  public static String getPageName (final ServletRequest request)
  {
    return (String)request.getAttribute(PAGE_NAME);
  }

  /**
   * Returns the name of the page currently being displayed.
   *
   * @param pageContext JSP page (or other) context
   * @return the name of the page currently being displayed
   */
  public static String getPageName (final JspContext pageContext)
  {
    return (String)pageContext.getAttribute(PAGE_NAME, PageContext.REQUEST_SCOPE);
  }

  /**
   * Returns the name of the page currently being displayed, or if this is not
   * defined the supplied page name.
   *
   * @param pageContext JSP page (or other) context
   * @param pageName any candidate page name
   * @return the name of the page currently being displayed
   */
  public static String getPageName (final JspContext pageContext, final String pageName)
  {
    return pageName == null ? getPageName(pageContext) : pageName;
  }

  /**
   * Sets the name of the page currently being displayed in the request.
   *
   * @param request web request
   * @param name page name
   */
  public static void setPageName (final ServletRequest request, final String name)
  {
    request.setAttribute(PAGE_NAME, name);
    // The section is the part before the first ".", e.g. "jsp.general.frontColours" gives "jsp".
    request.setAttribute(PAGE_SECTION, name != null ? StringUtils.substringBefore(name, ".") : null);
  }

  /**
   * Returns the title of the page currently being displayed.
   *
   * @param pageContext JSP page (or other) context
   * @return the title of the page currently being displayed
   */
  public static String getPageTitle (final JspContext pageContext)
  {
    String pageName = getPageName(pageContext);
    if (pageName != null)
    {
      Skin skin = getSkin(pageContext);
      String title = skin.getProperty(pageName, PAGE_TITLE);
      if (title != null) return title;
    }
    // Falls back to a title set with setPageTitle when the skin defines none.
    return (String)pageContext.getAttribute(PAGE_TITLE);
  }

  /**
   * Sets the title of the page currently being displayed.
   *
   * @param pageContext JSP page (or other) context
   * @param  title page title
   */
  public static void setPageTitle (final JspContext pageContext, final String title)
  {
    pageContext.setAttribute(PAGE_TITLE, title);
  }

  /**
   * Sets an exception for the current request.
   *
   * @param pageContext JSP page (or other) context
   * @param exception exception
   */
  public static void setError (final JspContext pageContext, final Throwable exception)
  {
    Skin.logger.log(Level.WARNING, "Setting Exception in page", exception);
    pageContext.setAttribute(ERROR_PAGE, Boolean.TRUE, PageContext.REQUEST_SCOPE);
  }


//--------------------------------------------------------- Context methods

  /**
   * Sets context attributes to be copied into the page scope by the next
   * call to {@link #initContext(JspContext, boolean)}.
   *
   * @param context JSP page (or other) context
   * @param attributes map of attributes
   */
  public static void setAttributes (final JspContext context, final Map attributes)
  {
    context.setAttribute(PAGE_ATTRIBUTES, attributes, PageContext.REQUEST_SCOPE);
  }

  /**
   * Initialises the page context and defines internal or other resources.
   *
   * @param  context the JSP page context
   * @param  pageName the page name, or <code>null</code> for an external page
   */
  public static void initContext (final PageContext context, final String pageName)
    throws TagHandlerException
  {
    ServletRequest request = context.getRequest();
    if (pageName != null)
    {
      PageProperties pageProps =  (PageProperties)request.getAttribute(PAGE_PROPERTIES);
      // Only the first named page in a request sets up the response and page variables; pages
      // included later just update the page name.
      if (pageProps == null)
      {
        setPageName(request, pageName);
        Skin skin = SkinUtils.getSkin(request, context.getServletContext());
        pageProps = skin.getProperties(pageName);
        initResponse(context.getResponse(), pageProps, getFormat(request));

        request.setAttribute(SKIN_PROPERTIES, skin.getProperties());
        request.setAttribute(PAGE_PROPERTIES, pageProps);
        request.setAttribute(PAGE_RESOURCES, pageProps.getResources(context.getRequest().isSecure()));
        if (request instanceof HttpServletRequest)
          request.setAttribute(PAGE_REQUEST, HandlerRequest.getInstance((HttpServletRequest)request));
      }
      else pageProps.setPageName(pageName);
    }
    else
    {
      // An external page clears every skin variable from the request.
      setPageName(context.getRequest(), null);
      request.removeAttribute(SKIN_PROPERTIES);
      request.removeAttribute(PAGE_PROPERTIES);
      request.removeAttribute(PAGE_RESOURCES);
      request.removeAttribute(PAGE_REQUEST);
    }
  }

  /**
   * Performs first-call initialisation of the HTTP response for the target
   * format.
   */
  private static void initResponse (final ServletResponse response, final PageProperties page, final String format)
  {
    // Non-cacheable pages get both the HTTP/1.1 and the HTTP/1.0 no-cache header.
    if (response instanceof HttpServletResponse && !page.isCacheable())
    {
      HttpServletResponse httpResp = (HttpServletResponse)response;
      httpResp.setHeader("Cache-Control", "no-cache");
      httpResp.setHeader("Pragma", "no-cache");
    }

    String contentType = page.getContentType(format);
    if (contentType != null)
    {
      response.setContentType(contentType);
      // The container ignores the content type once the response is committed, so this is only
      // logged.
      if (response.isCommitted()) Skin.logger.logp(Level.INFO, CLASS.getName(), "initResponse",
        "Unable to set content type for {0} page in {1} skin; response is already committed",
        new Object[] {page.getPageName(), page.getSkin()});
    }
  }

  /**
   * Includes the specified skinned resource.
   *
   * @param  context the JSP page context
   * @param  resource resource type
   * @param  resourceName name of resource; <code>null</code> causes nothing
   *   to be included
   * @return <code>true</code> if the resource was included
   * @throws JspException if any error is encountered in including the resource
   */
  public static boolean include (final PageContext context, final String resource, final String resourceName)
    throws JspException
  {
    MethodLogger logger = Loggers.getMethodLogger(CLASS, "include");
    if (resourceName != null)
    {
      logger.log(Level.FINER, "INCLUDE \"{0}\" ({1})", new Object[] {resource, resourceName});
      // The including page context is left in the request so that initContext(JspContext, boolean)
      // in the included page can copy its attributes.
      context.setAttribute(PAGE_CONTEXT, context, PageContext.REQUEST_SCOPE);
      try
      {
        context.include(resourceName, false);
        return true;
      }
      catch (Exception error)
      {
        Skin skin = getSkin(context);
        String pageName = getPageName(context);
        String message = "Failed to include " + resource + " (" + resourceName
          + ") for " + pageName + " page with " + skin.getName() + " skin";

        logger.log(Level.WARNING, message, error);
        if (error instanceof ServletException)
        {
          // Not done for the error resource itself, so a failing error include cannot recurse, and
          // only when the skin is in debug mode.
          if (!resource.equals(ERROR_RESOURCE) && skin.isDebug())
          {
            HandlerRequest.setErrorData(context.getRequest(), new ErrorData(
              error.getCause() != null ? error.getCause() : error, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resourceName, resource));
            if (include(context, ERROR_RESOURCE, skin.getResource(pageName,
              ERROR_RESOURCE, "include", null, context.getRequest().isSecure())))
              return true;
          }
        }
        // An error already recorded for this request is not thrown again; the include counts as
        // done.
        if (context.getRequest().getAttribute(ERROR_PAGE) != null) return true;

        // Marks the request before rethrowing so enclosing includes stop at the previous check.
        setError(context, error);
        throw TagHandlerException.convert(error, message, new Object[] {skin, resourceName});
      }
    }
    else logger.log(Level.FINER, "\"{0}\" resource not defined for {1} page in {2} skin",
      new Object[] {resource, getPageName(context), getSkin(context).getName()});
    return false;
  }

  /**
   * Performs initialisation of properties which the page must inherit from
   * its caller when being included.
   *
   * @param context JSP page (or other) context
   * @param inheritAll set to <code>true</code> if context attributes are to
   *   be copied from the parent page as well
   * @return <code>true</code> if this is an included page
   */
  public static boolean initContext (final JspContext context, final boolean inheritAll)
  {
    Map attrs = (Map)context.getAttribute(PAGE_ATTRIBUTES, PageContext.REQUEST_SCOPE);
    if (attrs != null)
    {
      Tags.setAttributes(context, Scope.PAGE, attrs);
      // Removed after copying so the attributes apply to a single include.
      context.removeAttribute(PAGE_ATTRIBUTES);
    }

    JspContext pageContext = (JspContext)context.getAttribute(PAGE_CONTEXT, PageContext.REQUEST_SCOPE);
    if (inheritAll && pageContext != null)
    {
      // One array is reused for each attribute as the log message arguments.
      Object[] params = new Object[2];
      Enumeration names = pageContext.getAttributeNamesInScope(PageContext.PAGE_SCOPE);
      while (names.hasMoreElements())
      {
        params[0] = names.nextElement();
        if (!isReservedName((String)params[0]))
        {
          params[1] = pageContext.getAttribute((String)params[0]);
          context.setAttribute((String)params[0], params[1]);
          Skin.logger.logp(Level.FINEST, CLASS.getName(), "initResource", "{0} = {1}", params);
        }
      }
      // The parent context is released only when inheriting; without inheritAll it stays in the
      // request.
      context.removeAttribute(PAGE_CONTEXT);
      return true;
    }
    return pageContext != null;
  }

  /**
   * Returns <code>true</code> if the specified name is reserved.
   */
  private static boolean isReservedName (final String name)
  {
    for (int i = 0; i < RESERVED_NAMES.length; i++)
    {
      // Prefix match: any name starting with "jsp", "java.", "javax." or "_" is skipped.
      if (name.startsWith(RESERVED_NAMES[i])) return true;
    }
    return false;
  }


//-------------------------------------------------- Edit Property methods

  /**
   * Returns the property editor link opening tag.
   *
   * @param skin the skin
   * @param pageContext JSP page context
   * @param pageName the name of the page being edited, or <code>null</code> to
   *   edit a skin property
   * @param property the name of the property being edited
   * @return the property editor link opening tag
   */
  public static String getEditPrefix (final Skin skin, final PageContext pageContext,
    final String pageName, final String property)
  {
    String editPrefix = skin.getProperty(pageName, "editPrefix");
    if (editPrefix == null) return "<span class=\"edit\">{</span>";

    String editImage = skin.getProperty(pageName, "editImage");
    if (editImage != null) editImage = skin.getDefaultResource(editImage, "commonImage", false);
    // editPrefix pattern arguments: {0} page name, {1} property, {2} edit image resource.
    return MessageFormat.format(editPrefix, new Object[] {pageName, property, editImage});
  }

  /**
   * Returns the property editor link closing tag.
   *
   * @param skin the skin being edited
   * @param pageContext JSP page context
   * @param pageName the name of the page being edited, or <code>null</code>
   *   to construct an edit link for a skin property
   * @param property the name of the property being edited
   * @return the property editor link closing tag
   */
  public static String getEditSuffix (final Skin skin, final PageContext pageContext,
    final String pageName, final String property)
  {
    // A null page name edits a skin-level property, so the page parameter is left out.
    String propEditor = pageName == null ? "/skin/PropertyEdit?property=" + property
      : "/skin/PropertyEdit?page=" + pageName + "&property=" + property;

    String href = Linker.encode((HttpServletRequest)pageContext.getRequest(),
      (HttpServletResponse)pageContext.getResponse(), propEditor);
    String editSuffix = skin.getProperty(pageName, "editSuffix");
    if (editSuffix == null) return "<a href=\"" + href + "\" class=\"edit\">}edit</a>";

    String editImage = skin.getProperty(pageName, "editImage");
    if (editImage != null) editImage = skin.getDefaultResource(editImage, "commonImage", false);
    // editSuffix pattern arguments: {0} page name, {1} property, {2} encoded link, {3} edit image
    // resource.
    return MessageFormat.format(editSuffix, new Object[] {pageName, property, href, editImage});
  }


  /**
   * Returns <code>true</code> if the skin is to be editable (and thus to keep
   * property locations and display edit links).
   *
   * @param  pageContext the JSP context
   * @param  skin the skin being displayed
   * @return <code>true</code> if the skin is editable, otherwise <code>false</code>
   */
  public static boolean isSkinEditable (final JspContext pageContext, final Skin skin)
  {
    Boolean isEditable = (Boolean)pageContext.getAttribute(SKIN_EDITABLE, PageContext.SESSION_SCOPE);
    // Editing is off unless setEditable stored a value in the session.
    if (isEditable != null) return isEditable.booleanValue();

    return false;
  }
}
