/*
 * Builds servlet navigation Target objects from a URL or view id together with redirect, status
 * and encode settings. SiteMapEntry calls the static create directly for its view targets. The
 * loader fills instances from navigation-target elements, and each instance turns into a Target on
 * the first getTarget call; that Target is then cached. The Mappable key is the outcome name.
 */
package com.lanbevio.servlet.sitemap;

import com.lanbevio.servlet.ExternalRedirectTarget;
import com.lanbevio.servlet.ForwardTarget;
import com.lanbevio.servlet.ForwardToHandlerTarget;
import com.lanbevio.servlet.ForwardToViewTarget;
import com.lanbevio.servlet.InternalRedirectTarget;
import com.lanbevio.servlet.Target;
import com.lanbevio.util.Mappable;
import com.lanbevio.util.TriStateBoolean;

import java.net.URI;

public class SiteMapTarget implements Mappable {

    private String _key;
    private String _viewId;
    private String _url;
    private int _status = 0;
    private boolean _redirect = false;
    private TriStateBoolean _encode = TriStateBoolean.UNKNOWN;
    /**
     * The cached copy of this target.
     */
    private Target _target = null;

    static Target create(String url, String viewId, int status, boolean redirect, TriStateBoolean encode) {
        Target target;
        if (redirect) {
            URI uri = URI.create(url);
            target = uri.isAbsolute() || encode.isFalse()
                    ? new ExternalRedirectTarget(uri)
                    : new InternalRedirectTarget(uri);
        } else if (encode.isTrue() || encode.couldBe(true) && viewId == null) {
            target = new ForwardToHandlerTarget(url);
        } else {
            if (viewId == null) {
                target = new ForwardTarget(url);
            } else if (url == null) {
                target = new ForwardToViewTarget(viewId);
            } else {
                target = new ForwardToViewTarget(viewId, url);
            }
        }

        // A status of 0 leaves the target's own default status in place.
        if (status != 0)
            target.setStatus(status);

        return target;
    }

    public Target getTarget() throws IllegalArgumentException {
        // Once the Target is cached, setter calls made afterwards have no effect on it.
        if (_target == null)
            _target = create(_url, _viewId, _status, _redirect, _encode);
        return _target;
    }

    public Object getKey() {
        return _key;
    }

    public void setKey(String name) {
        _key = name;
    }

    public void setViewId(String viewId) {
        _viewId = viewId;
    }

    public void setURL(String path) {
        _url = path;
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
}
