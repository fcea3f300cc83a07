/*
 * Backs a JSF form. The name property holds what the form binds, and save adds two messages and
 * builds a one-line report from Faces lookups. It then stays on the same view.
 */
package example.faces;

import com.lanbevio.jsp.beans.ManagedBean;
import com.lanbevio.servlet.faces.Faces;

import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;

/** The form bean of /pages/jsf/form.jsp: its action adds messages through Faces. */
public class PersonBean implements ManagedBean {

    /**
     * Starts as "unset" so a name the form never set can be told apart from one it set to blank.
     */
    private String name = "unset";
    private String report;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getReport() {
        return report;
    }

    public String save() {
        FacesContext ctx = FacesContext.getCurrentInstance();
        // "form:name" is the form id joined to the field id by JSF's default separator. If no such
        // component is found, the cast passes null through and the second message gets a null
        // component.
        UIInput input = (UIInput) ctx.getViewRoot().findComponent("form:name");
        Faces.addMessage(ctx, null, "form.saved", new Object[] { name });
        Faces.addMessage(ctx, input, "form.missing");
        // Each part records one Faces result: the page name, an OPTIONAL lookup of a bean named
        // nobody, whether a CREATE lookup of pageBean gives a PageBean, and whether a REQUIRED
        // lookup of personBean returns this very instance.
        report = "page=" + Faces.getPageName(ctx)
            + " optional=" + Faces.getBean(ctx, "nobody", ManagedBean.OPTIONAL)
            + " created=" + (Faces.getBean(ctx, "pageBean", ManagedBean.CREATE) instanceof PageBean)
            + " required=" + (Faces.getBean(ctx, "personBean", ManagedBean.REQUIRED) == this)
            + " nonEmpty=" + Faces.isNonEmpty(name) + " true=" + Faces.isTrue("true");
        // A null outcome keeps JSF on the current view, where the messages and report can be
        // shown.
        return null;
    }
}
