/*
 * Holds a tree of mapping rules, where each entry may test the HTTP method, a request parameter, a
 * request attribute and a regex prefix of the URL. The loader builds the tree, and the root
 * resolves a request by depth-first search. Each matched prefix is consumed before the children
 * see the rest of the URL. Each matcher is pushed on a shared stack, so capture groups from all
 * ancestors can fill {n} placeholders in a wildcard view target. When an entry with a handler is
 * reached, its targets map and handler parameters are placed on the request and a handler instance
 * is returned.
 */
package com.lanbevio.servlet.sitemap;

import com.lanbevio.servlet.Handler;
import com.lanbevio.servlet.HandlerFactoryException;
import com.lanbevio.servlet.HandlerRequest;
import com.lanbevio.servlet.HandlerUtils;
import com.lanbevio.servlet.Target;
import com.lanbevio.util.CollectionUtils;
import com.lanbevio.util.ExtendedMessageFormat;
import com.lanbevio.util.StringUtils;
import com.lanbevio.util.TriStateBoolean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.ServletRequest;

public class SiteMapEntry implements SiteMap {

    /**
     * Request attribute key under which the chosen entry's targets map is stored for later lookup
     * through getTargets(request, key).
     */
    private static final String TARGET_MAP = "SiteMap.targets";
    /**
     * Matches {digits} placeholders. If a view id or path contains one, the entry is a wildcard,
     * and its view target is built for each request instead of once at load time.
     */
    private static final Pattern WILDCARD_PATTERN = Pattern.compile("\\{[0-9]+\\}");

    private final SiteMapContext _context;
    private Pattern _urlPattern;
    private String _httpMethod;
    private String _paramName;
    private String _paramValue;
    private String _attributeName;
    private String _attributeValue;
    private List _children;
    private Map _targets;
    private Handler _handler;
    private String _targetViewId;
    private String _targetPath;
    private boolean _wildcard = false;
    private boolean _redirect = false;
    private TriStateBoolean _encode = TriStateBoolean.UNKNOWN;
    private int _status = 0;
    private Map _handlerParameters;

    public SiteMapEntry(SiteMapContext context) {
        _context = context;
    }

    /**
     * Returns an empty immutable map when no entry stored targets on this request.
     */
    public static Map getTargets(ServletRequest request, String key) {
        Map targets = (Map) request.getAttribute(TARGET_MAP);
        return (targets != null) ? targets : Collections.EMPTY_MAP;
    }

    /**
     * Starts the search with an empty matcher stack and a group count of zero. A null result means
     * no entry in the tree matched, which is reported as SiteMapEntryException.
     */
    public Handler getHandler(HandlerRequest request, String url) throws HandlerFactoryException {
        Handler handler = getHandler(request, url, new ArrayList(), 0);
        if(handler != null)
            return handler;
        throw new SiteMapEntryException(request);
    }

    private Handler getHandler
        (HandlerRequest request,
         CharSequence url,
         List stack,
         int groupCount)
        throws HandlerFactoryException {

        Matcher matcher;
        SiteMapEntry child;
        Handler result;
        int index;
        int i;
        // The non-URL filters are checked first. A failing filter prunes this entry and its whole
        // subtree.
        if(!matchesMethod(request) || !matchesParam(request) || !matchesAttribute(request))
            return null;

        matcher = null;
        index = 0;
        if (_urlPattern != null) {
            matcher = _urlPattern.matcher(url);
            // lookingAt anchors only at the start of the URL, so a pattern "/shop/" matches
            // "/shop/item/7" and leaves "item/7" for the children.
            if (!matcher.lookingAt())
                return null;
            index = matcher.end();
            // Running total used to size the params array. For example, one group in the parent
            // and two in the child give 3.
            groupCount += matcher.groupCount();
            stack.add(matcher);
        }

        if (hasChildren()) {
            // Children see only the unconsumed remainder. With no pattern, or with an empty match,
            // they get the same URL.
            if (index != 0)
                url = url.subSequence(index, url.length());
            // The first child that yields a handler wins, so child order decides priority.
            for (i = 0; i < _children.size(); i++) {
                child = (SiteMapEntry) _children.get(i);
                result = child.getHandler(request, url, stack, groupCount);
                if (result != null)
                    return result;
            }
        }

        if (_handler == null) {
            // Drops this entry's matcher so that siblings tried afterwards don't see its groups.
            // When matcher is null, nothing was pushed and nothing is removed.
            stack.remove(matcher);
            return null;
        }

        // When the entry is not a wildcard, the stored value is the shared _targets map, which may
        // be null.
        request.setAttribute(TARGET_MAP, getTargets(request, stack, groupCount));
        HandlerUtils.addHandlerParameters(request, _handlerParameters);
        return _handler.getInstance();
    }

    private boolean matchesMethod(HandlerRequest request) {
        return _httpMethod == null
            || _httpMethod.equals(request.getMethod());
    }

    private boolean matchesParam(HandlerRequest request) {
        String value;
        if (_paramName == null)
            return true;
        value = request.getParameter(_paramName);
        // A null _paramValue means the parameter only has to be present. Otherwise its value must
        // be exactly equal.
        return (_paramValue != null) ? _paramValue.equals(value)
                                     : value != null;
    }

    private boolean matchesAttribute(HandlerRequest request) {
        Object value;
        if (_attributeName == null)
            return true;
        value = request.getAttribute(_attributeName);
        // String.equals needs a String argument, so only a String attribute with the same text
        // matches. An Integer 5 never matches "5".
        return (_attributeValue != null) ? _attributeValue.toString().equals(value)
                                         : value != null;
    }

    /**
     * Recurses through the subtree, then nulls the children and the handler, so a second call does
     * nothing.
     */
    public void dispose() {
        int i;
        SiteMapEntry child;
        if(hasChildren()) {
            for(i = 0; i < _children.size(); i++) {
                child = (SiteMapEntry)_children.get(i);
                child.dispose();
            }
            _children = null;
        }
        if (_handler != null) {
            _handler.dispose();
            _handler = null;
        }
    }

    public void setPattern(String pattern) throws PatternSyntaxException {
        // Compiled here, so a bad regex fails while the site map is loading rather than on a
        // request.
        _urlPattern = Pattern.compile(pattern);
    }

    public void setMethod(String method) {
        _httpMethod = method;
    }

    public void setParam(String param, String value) {
        _paramName = param;
        // A value that isNonEmpty rejects becomes null, which matchesParam treats as "parameter
        // present".
        _paramValue = StringUtils.isNonEmpty(value) ? value : null;
    }

    public void setAttribute(String attribute, String value) {
        _attributeName = attribute;
        _attributeValue = StringUtils.isNonEmpty(value) ? value : null;
    }

    public void setHandlerClass(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        _handler = _context.getHandler(className);
    }

    public void setTargetViewId(String viewId) {
        _targetViewId = viewId;
        // The flag comes from whichever of view id or path was set last. For example,
        // "/item/{1}.jsp" makes the entry a wildcard.
        _wildcard = WILDCARD_PATTERN.matcher(viewId).find();
        // The fallback applies only if no handler class was set earlier. setHandlerClass assigns
        // unconditionally, so a handler class given later replaces it.
        if (_handler == null)
            _handler = _context.getViewHandler();
    }

    public void setTargetPath(String uri) {
        _targetPath = uri;
        _wildcard = WILDCARD_PATTERN.matcher(uri).find();
        if (_handler == null)
            _handler = _context.getViewHandler();
    }

    /**
     * Runs at the end of the entry's element. Child elements end first, so each child already
     * holds its own "view" key and inherits this one only if it has none. Wildcard view targets
     * are skipped here and built per request in getTargets.
     */
    public void initViewTarget(Object unused) throws IllegalArgumentException {
        if (hasViewTarget() && !_wildcard)
            addTarget("view", SiteMapTarget.create(_targetPath, _targetViewId, _status, _redirect, _encode));
    }

    public void setEncode(String encode) {
        _encode = TriStateBoolean.forName(encode);
    }

    public void setRedirect() {
        _redirect = true;
    }

    public void setStatus(int status) {
        _status = status;
    }

    public void addChild(SiteMapEntry child) {
        if(!hasChildren())
            _children = new ArrayList();
        _children.add(child);
    }

    /**
     * The key is the target's outcome. getTarget builds and caches the Target at this point.
     */
    public void addTarget(SiteMapTarget target) throws IllegalArgumentException {
        addTarget(target.getKey(), target.getTarget());
    }

    public void addHandlerParameter(String name, String value) {
        if (_handlerParameters == null)
            _handlerParameters = new HashMap(3);
        _handlerParameters.put(name, value);
    }

    private void addTarget(Object key, Target target) throws IllegalArgumentException {
        int i;
        SiteMapEntry child;
        if (_targets == null)
            _targets = new HashMap();
        // The first registration of a key wins. A child that already holds the key keeps its own
        // and does not pass this one on to its subtree.
        if (_targets.containsKey(key))
            return;
        _targets.put(key, target);
        // Only children attached at this moment receive the target, because addChild does not copy
        // targets.
        if (hasChildren()) {
            for (i = 0; i < _children.size(); i++) {
                child = (SiteMapEntry) _children.get(i);
                child.addTarget(key, target);
            }
        }
    }

    private Map getTargets(HandlerRequest request, List stack, int groupCount) throws IllegalArgumentException {
        int n;
        Matcher matcher;
        int m;
        String[] params;
        int i;
        Target target;

        if (!_wildcard)
            return _targets;

        // Slot 0 holds the query string, and slots 1..n hold capture groups in order from outer to
        // inner entries. For example, "/(\w+)/" matching "/shop/" and then "(\d+)" matching "7"
        // give params {query, "shop", "7"}, so {2} refers to "7".
        n = 1;
        params = new String[groupCount + 1];
        for (i = 0; i < stack.size(); i++) {
            matcher = (Matcher) stack.get(i);
            for (m = 1; m <= matcher.groupCount(); m++) {
                params[n++] = matcher.group(m);
            }
        }
        params[0] = request.getQueryString();

        // Only the path is formatted when a path is set. Otherwise the view id is formatted.
        target = (_targetPath != null)
            ? SiteMapTarget.create(ExtendedMessageFormat.format(_targetPath, params), _targetViewId, _status, _redirect, _encode)
            : SiteMapTarget.create(_targetPath, ExtendedMessageFormat.format(_targetViewId, params), _status, _redirect, _encode);

        // Puts the per-request target into the map that CollectionUtils.clone returns, never into
        // the shared _targets, so concurrent requests don't overwrite each other.
        if (_targets == null)
            return Collections.singletonMap("view", target);
        Map targets = CollectionUtils.clone(_targets, true);
        targets.put("view", target);
        return targets;
    }

    private boolean hasViewTarget() {
        return _targetPath != null || _targetViewId != null;
    }

    private boolean hasChildren() {
        return _children != null;
    }
}
