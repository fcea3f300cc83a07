package example.tags;

import com.lanbevio.jsp.util.TestOrPrint;

/** ex:user: its body when it has one, else the user parameter. */
public class UserTag extends TestOrPrint {

    protected Object getValue() {
        // Null when the request has no user parameter.
        return pageContext.getRequest().getParameter("user");
    }
}
