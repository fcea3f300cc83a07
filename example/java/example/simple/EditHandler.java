package example.simple;

import com.lanbevio.jsp.skins.SkinUtils;
import com.lanbevio.servlet.AbstractHandler;
import com.lanbevio.servlet.Target;
import com.lanbevio.servlet.WriterTarget;

import example.Text;

/** Runs for /x/edit?on=true: switches skin editing on or off for the session. */
public class EditHandler extends AbstractHandler {

    protected Target handle() {
        // Anything other than true in any letter case, including a missing parameter, switches
        // editing off.
        boolean on = Boolean.parseBoolean(getRequest().getParameter("on"));
        SkinUtils.setEditable(getRequest(), on);
        return new WriterTarget(new Text().line("editable", on));
    }
}
