package example.faces;

import com.lanbevio.jsp.beans.ManagedPageBean;

import java.util.Map;

import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;

/**
 * A page bean: configured once by the VariableResolver when first resolved, and, declared as a
 * phase listener, told of each page load. The hooks leave their marks in the request and the
 * application.
 */
public class PageBean extends ManagedPageBean {

    private int configurations;

    public void configureForContext(FacesContext context) {
        super.configureForContext(context);
        // Counted after the superclass hook runs; a count above one means the bean was configured
        // more than once.
        configurations++;
    }

    public int getConfigurations() {
        return configurations;
    }

    protected void beforePageLoad(PhaseEvent event) {
        event.getFacesContext().getExternalContext().getRequestMap().put("pageLoading", Boolean.TRUE);
    }

    @SuppressWarnings("unchecked")
    protected void afterPageLoad(PhaseEvent event) {
        Map<String, Object> application = event.getFacesContext().getExternalContext().getApplicationMap();
        // Locking the shared map means concurrent page loads cannot lose an increment between get
        // and put; the first load stores 1.
        synchronized (application) {
            Integer rendered = (Integer) application.get("pagesRendered");
            application.put("pagesRendered", rendered == null ? 1 : rendered + 1);
        }
    }
}
