package com.lanbevio.servlet;

import com.lanbevio.jsp.skins.SkinUtils;
import com.lanbevio.util.Assert;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Default implementation of a {@link LinkFormatter}, which takes a hyperlink which contains
 * information about its context, and encodes it as necessary for the servlet container.
 * <P>
 * (Note that you use 'encodeURL' to manage jsession id's, depending on the servlet container's
 * cookie management capabilities).
 * <p>
 * <b>WARNING:</b> the default mode for this class is that UNencoded, fully-specified URL's are returned.
 * To support other encoding formats (various parts moved around etc), you must use the
 * LinkingRules.properties file and specify the encoding format; the format depends on the
 * type of link you want to format:
 * <ul>
 * <li>URL without parameters (ie, must use 'noParams' format)</li>
 * <li>URL with parameters (ie, must use 'params' format)</li>
 * </ul>
 * <p>
 * The pattern keys are <code>pattern.noParams</code> and <code>pattern.params</code>.
 * <p>
 * Where token is of the form <code>{x}</code> where x is the following:
 * <ul>
 * <li>0: The <code>context</code> value as passed into encode() e.g. <code>/context/path</code>.</li>
 * <li>1: The handlerPath upto any '?' e.g. <code>resources/1234</code> if parameters
 * follow, else <code>resources/1234/form</code>.</li>
 * <li>2: The portal name (!can return null if no parameter need be passed).
 * <li>3: The parameter string, e.g. <code>search.submitted=true&search.query=pope</code>.</li>
 * <li>4: The skin name if present, e.g. <code>old</code>, the old look and feel.</li>
 * </ul>
 * 
 * Any element enclosed in brackets ("[ ]") is conditional (i.e. is not absolutely
 * required) to make up the URL; if an element enclosed in brackets is unavailable,
 * everything within that pair of brackets is dropped.
 * <p>
 * For example, given:
 * <pre>
 * &lt;pattern.noParams=/{0}/[{2}/]{1}&gt;
 * </pre>
 * if {2} (the portal name) was not available, the contents within the first
 * pair of ( "[" and "]") would be skipped, including the trailing "/".
 *
**/
public class Linker extends ApplicationService implements LinkFormatter {

    private static final String CLASS_NAME = Linker.class.getName();

    /**
     * The HttpServletRequest attribute holding the portal name used for
     * portal encoding.
     *
     * @see #getPortalName(HttpServletRequest,boolean)
    **/
    public static final String PORTAL_ATTRIBUTE = "Linker.portal";

    /**
     * The default portal name - if the PORTAL_ATTRIBUTE attribute
     * equals this, then no portal encoding is done.
     *
     * @see #getPortalName(HttpServletRequest,boolean)
    **/
    public static final String DEFAULT_PORTAL_ATTRIBUTE = "Linker.defaultPortal";

    private static final String CONTEXT_ATTRIBUTE = "servlet.Linker";

    /**
     * These defaults match what the _defaultFormat shortcut produces, so unchanged patterns never
     * need parsing.
     */
    private String _urlPatternNoParams = "{0}{1}";
    private String _urlPatternParams = "{0}{1}?{3}";

    /**
     * True while both patterns are the defaults; format() then just
     * concatenates the context and the path without parsing any pattern.
    **/
    private boolean _defaultFormat = true;

    /**
     * Default constructor - check LinkingRules.properties for values to override local settings.
    **/
    protected Linker() {
        // When the bundle cannot be found it is null and the defaults are kept.
        this(getResourceBundle("com.lanbevio.servlet.LinkingRules"));
    }

    /**
     * Init the Linker, with specified config file.
     *
     * @param resourceBundle
    **/
    protected Linker(ResourceBundle resourceBundle) {
        super();
        if (resourceBundle == null) {
            return;
        }
        try {
            String encoding = resourceBundle.getString("pattern.noParams");
            // A pattern equal to the default is not validated and leaves the shortcut on.
            if (!_urlPatternNoParams.equals(encoding)) {
                validate(encoding);
                _urlPatternNoParams = encoding;
                _defaultFormat = false;
            }
            // If pattern.noParams was valid but this one fails, the first custom pattern stays in
            // place and _defaultFormat stays false.
            encoding = resourceBundle.getString("pattern.params");
            if (!_urlPatternParams.equals(encoding)) {
                validate(encoding);
                _urlPatternParams = encoding;
                _defaultFormat = false;
            }
        } catch (MissingResourceException e) {
            getLogger().logp(
                    Level.INFO,className(),"<init>","Unable to locate value in LinkingRules.properties file; using defaults");
        } catch (IllegalArgumentException e) {
            getLogger().logp(Level.WARNING,className(),"<init>",
                "Invalid URL encoding format in LinkingRules.properties; using defaults",e);
        }
    }

    /**
     * Loads the named resource bundle with the context class loader.
     *
     * @param name of property file base, e.g. "com.lanbevio.servlet.LinkingRules"
     *
     * @return a ResourceBundle, or null if the bundle can't be located.
     *
    **/
    protected static ResourceBundle getResourceBundle(String name) {
        try {
            // The context class loader lets the bundle come from the web app's classpath.
            return ResourceBundle.getBundle(
                name,Locale.getDefault(),Thread.currentThread().getContextClassLoader());
        } catch (MissingResourceException mre) {
            HandlerUtils.logger.logp(
                    Level.INFO,CLASS_NAME,"getDefaultResourceBundle","Unable to locate LinkingRules.properties file; using defaults");
            return null;
        }
    }

    /**
     * Formats a context-sensitive url, according to a static set of
     * rules configured from the environment.
     *
     * @param request
     * @param path
     * @param context
     * @return A formatted, context sensitive url, or the given URL
     * if no context is available.
     *
    **/
    public static String encode(HttpServletRequest request, String path, String context) {
        HandlerRequest hRequest = HandlerRequest.getInstance(request);
        LinkFormatter formatter = HandlerResponse.getLinkFormatter(request);
        // Passing a null response means elements must not rely on the response.
        return formatter.format(hRequest,null,context,path);
    }

    /**
     * Returns the context path followed by the link encoded with
     * <code>response.encodeURL</code>.
     *
     * @param request
     * @param response
     * @param link
     *
     * @return an encoded application-relative url eg. "/foo/bar/eek",
     * prepended with any context-path, qualified with jsession id if necessary.
     *
    **/
    public final static String encode(HttpServletRequest request, HttpServletResponse response, String link) {
        // The context path is added outside encodeURL, so the link must be relative to the
        // context.
        return request.getContextPath() + response.encodeURL(link);
    }

    /**
     * Convenience method delegating to {@link HandlerResponse#encodeExternalRedirectURL(String)}.
     *
     * @param request
     * @param response
     * @param link
     * @return the link encoded for an external redirect.
    **/
    public static String encodeExternalRedirectURL(HandlerRequest request, HandlerResponse response, String link) {
        return response.encodeExternalRedirectURL(link);
    }

    /**
     * @see LinkFormatter#format(HandlerRequest,HandlerResponse,String,String)
     *
    **/
    public final String format(HandlerRequest request, HandlerResponse response, String path) {
        return format(request, response, null, path);
    }

    /**
     * By default returns the context followed by the path.
     * <p>
     *
     * Extend this class and override this method or the getElement() method to override the default
     * behaviour.
     * <p>
     *
     * If the 'default' encoding format ({0}{1}....) is enabled, then no pattern parsing is done;
     * for non-default encoding formats, the {@link #getElement(int,HttpServletRequest,HandlerResponse,String,String,int,boolean)}
     * method is called to return the value required for each offset value in the format string 'pattern'.
     *
     * @see LinkFormatter#format(HandlerRequest,HandlerResponse,String,String)
     *
    **/
    public String format(HandlerRequest request, HandlerResponse response, String context, String path) {

        if (_defaultFormat) {
            // A null context yields just the path, and the parameters stay attached to the path.
            return (context != null ? context+path :  path);
        }

        // The first '?' splits the path from its query string and chooses which pattern applies.
        int i = path.indexOf('?');
        String pattern;
        if (i != -1) {
            pattern = _urlPatternParams;
        } else {
            pattern = _urlPatternNoParams;
        }
        // The index of '?', or -1 when there is none, is passed through so the elements can split
        // the path.
        return format(pattern, request, response, context, path, i);
    }

    /**
     * This effectively just calls {@link #format(HandlerRequest,HandlerResponse,String,String)}.
     * <p>
     *
     * @see LinkFormatter#formatRedirect(HandlerRequest,HandlerResponse,String,String)
     *
    **/
    public final String formatRedirect(HandlerRequest request, HandlerResponse response, String path) {
        return formatRedirect(request, response, null, path);
    }

    public String formatRedirect(HandlerRequest request, HandlerResponse response, String context, String path) {
        return format(request, response, context, path);
    }

    /**
     * Checks the pattern syntax: optional blocks in square brackets, each holding
     * one element, and single-digit elements in braces ("{n}").
     *
     * @param pattern
    **/
    protected void validate(String pattern) throws IllegalArgumentException {
        boolean inElement = false;
        boolean inOptionalBlock = false;
        boolean gotBlockElement = false;
        boolean gotElementDigit = false;
        int plen = pattern.length();
        for (int i = 0; i < plen; i++) {
            char c = pattern.charAt(i);
            switch (c) {
                case ('['):
                    Assert.argument(
                            !inOptionalBlock && !inElement,"Nested optional blocks are not supported");
                    inOptionalBlock = true;
                    break;
                case (']'):
                    Assert.argument(inOptionalBlock,"Mismatched square brackets");
                    Assert.argument(gotBlockElement,"Missing parameter for optional block");
                    inOptionalBlock = false;
                    gotBlockElement = false;
                    break;
                case ('{'):
                    Assert.argument(!inElement,"Nested parameter blocks are not supported");
                    // One digit per brace, so "{12}" is rejected.
                    Assert.argument(!gotElementDigit,"Too many elements in optional block");
                    inElement = true;
                    break;
                case ('}'):
                    Assert.argument(inElement && gotElementDigit,"Badly formatted element");
                    inElement = false;
                    gotElementDigit = false;
                    // Marks that the open optional block now holds an element, which its ']'
                    // requires.
                    gotBlockElement = inOptionalBlock;
                    break;
                default:
                    if (inElement) {
                        Assert.argument(!gotElementDigit,"Unsupported element indentifier");
                        // Validate the element digit; validate throws if it's unknown
                        validate(c - '0',!inOptionalBlock);
                        gotElementDigit = true;
                    }
            }
        }
        // For example "/{0}/[{2}/]{1}" passes, while "{0" and "[{2}" both fail here.
        Assert.argument(!(inElement || inOptionalBlock),"Missing close bracket");
    }

    /**
     * Override to determine which parameter elements allow null responses, hence
     * can be substituted with something else.
     *
     * @param elementIndex
     * @param required  is the field mandatory, hence cannot be substituted
    **/
    protected void validate(int elementIndex, boolean required) throws IllegalArgumentException {

        // Accepts the five elements documented for getElement. A subclass that adds elements must
        // widen both methods.
        switch(elementIndex) {
            case (0) : break;
            case (1) : break;
            case (2) : break;
            case (3) : break;
            case (4) : break;
            // A non-digit such as 'x' maps here too, because c - '0' is outside 0 to 4.
            default : throw new IllegalArgumentException("Unknown format element: " + elementIndex);
        }
    }

    /**
     * Uses the supplied pattern to encode the path.
     * <p>
     * Literal characters are copied, each "{n}" is replaced by its element value,
     * and an optional "[...]" block is dropped if its element is unavailable.
     *
     * @param pattern
     * @throws IllegalArgumentException if the pattern is badly formed.
    **/
    protected String format(String pattern, HttpServletRequest request, HandlerResponse response, String context, String path, int queryIndex)
                                                                                        throws IllegalArgumentException {

        // This assumes a validated pattern with single-digit elements: "{n}" is read as exactly
        // three characters.
        int plen = pattern.length();
        // Going to look at each element in turn - we don't want a buffer that's too
        // small though
        StringBuffer linkBuffer = new StringBuffer(plen + path.length() + 10);
        // The extra 10 characters leave room for substituted elements longer than their "{n}"
        // placeholders.
        int i = 0;
        char c;
        // Buffer length to rewind to if an optional element is missing
        int resetBlockPos = -1;

        while (i < plen) {
            c = pattern.charAt(i++);
            switch (c) {
                case ('['):
                    // Records where the block's output starts so it can be rolled back.
                    resetBlockPos = linkBuffer.length();
                    break;
                case (']'):
                    // End of optional block
                    resetBlockPos = -1;
                    break;
                case ('{'):
                    int elementIndex = pattern.charAt(i++) - '0';
                    // Elements outside an optional block are required
                    String element =
                            getElement(elementIndex,request,response,context,path,queryIndex,resetBlockPos == -1);
                    // A null element outside a block is simply left out and does not raise an
                    // error.
                    if (element != null) {
                        linkBuffer.append(element);
                    } else {
                        // Optional element missing: drop the block's output
                        // and skip to its closing bracket
                        if (resetBlockPos != -1) {
                            // With "/{0}/[{2}/]{1}" and no portal, the "" written after '[' is
                            // discarded.
                            linkBuffer.setLength(resetBlockPos);
                            // Advance to the block close bracket
                            while (i < plen && pattern.charAt(i) != ']') {
                                i++;
                            }
                            resetBlockPos = -1;
                        }
                    }
                    // After a skip, i points at ']'; this steps past it, so the ']' case is not
                    // reached for that block.
                    i++; // skip the '}' (or the block's ']')
                    break;
                case ('}'):
                    // This is 'bad'
                    throw new IllegalArgumentException("Badly formed link format: " + pattern);
                default:
                    linkBuffer.append(c);
            }
        }

        return linkBuffer.toString();
    }

    /**
     * Override this method to supply element values dynamically at runtime.
     *
     * @return The value representing the specified position, or null if it is
     *         unavailble.
     *
    **/
    protected String getElement(int elementIndex, HttpServletRequest request, HandlerResponse response, String context, String path, int queryIndex, boolean required) throws IllegalArgumentException {

        switch(elementIndex) {
            case 0 : return context;
            // For "resources/1234?a=b", queryIndex is 14 and the result is "resources/1234".
            case 1 : return (queryIndex != -1 ? path.substring(0,queryIndex) : path);
            case 2 : return getPortalName(request, required);
            // Element 3 is null without a query string, so it must sit inside an optional block or
            // it is silently dropped.
            case 3 : return (queryIndex != -1 ? path.substring(queryIndex+1) : null);
            case 4 : return SkinUtils.getSkinName(request);
            default: throw new IllegalArgumentException("Unknown path element index: " + elementIndex);
        }

    }

    /**
     * Returns the PORTAL_ATTRIBUTE value from the current request, or
     * null if none has been specified (e.g. the current portal has not
     * been determined).  If <code>useDefault</code> is false, the default
     * portal name will not be returned.
     *
     * @param request
     * @param useDefault if true, the DEFAULT_PORTAL_ATTRIBUTE value can be returned.
     *
     * @return
     *
     * @see #PORTAL_ATTRIBUTE
     * @see #DEFAULT_PORTAL_ATTRIBUTE
     *
    **/
    static String getPortalName(HttpServletRequest request, boolean useDefault) {

        // A value that is not a String here raises ClassCastException.
        String portal = (String) request.getAttribute(PORTAL_ATTRIBUTE);

        if (portal == null) {
            // Found nothing. First try the replacement default...
            if (useDefault) {
                // The default can itself be null, and in that case null is returned after the
                // warning.
                portal = (String)request.getAttribute(DEFAULT_PORTAL_ATTRIBUTE);
                HandlerUtils.logger.logp(
                    Level.WARNING,CLASS_NAME,"getPortalName","No portal name found in request, returning {0}",portal);
            }
        } else {
            // We've got something, but dont want any default values; check if the PORTAL_ATTRIBUTE
            // value  is the default one; if so, remove it...

            if (!useDefault && portal.equals(request.getAttribute(DEFAULT_PORTAL_ATTRIBUTE))) {
                portal = null;
            }
        }
        return portal;
    }

    protected String contextAttribute() {
        return CONTEXT_ATTRIBUTE;
    }
}
