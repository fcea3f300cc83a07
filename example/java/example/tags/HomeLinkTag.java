package example.tags;

import com.lanbevio.jsp.util.LinkTag;

/** ex:home: a link to the login page around its body, or nothing when hidden. */
public class HomeLinkTag extends LinkTag {

    private boolean hidden;

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getURL() {
        // A null URL is what leaves the link out when hidden is set.
        return hidden ? null : "/x/login";
    }
}
