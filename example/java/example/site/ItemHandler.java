package example.site;

import com.lanbevio.servlet.AbstractHandler;
import com.lanbevio.servlet.ErrorTarget;
import com.lanbevio.servlet.HandlerUtils;
import com.lanbevio.servlet.NavigationTarget;
import com.lanbevio.servlet.Target;

/**
 * Runs for the site map's item entry: resolves the outcome named by the request through the
 * TargetFactory, with parameters, with a default, or undefined.
 */
public class ItemHandler extends AbstractHandler {

    protected Target handle() {
        String outcome = getRequest().getParameter("outcome");
        getRequest().setAttribute("shelf", HandlerUtils.getHandlerParameters(getRequest()).get("shelf"));
        // The item is taken from path element 2 and stored before any branch, so the next outcome
        // can pass it on.
        getRequest().setAttribute("item", HandlerUtils.getPathElement(getRequest().getPathInfo(), 2));
        if (outcome == null)
            return getTarget(NavigationTarget.VIEW);
        if (outcome.equals("next"))
            return getTarget(outcome, new Object[] { "from", getRequest().getAttribute("item") });
        if (outcome.equals("navigate"))
            return new NavigationTarget(getViewId(), "list", new Object[] { "from", "navigation" });
        // Only the missing outcome gets a default, a 410; any other outcome gets none.
        return getTarget(outcome, outcome.equals("missing") ? new ErrorTarget(410, "Default target") : null, null);
    }

    protected String getViewId() {
        return "item";
    }
}
