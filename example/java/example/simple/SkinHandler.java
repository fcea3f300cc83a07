/*
 * Prints, as plain text, what the request's skin answers for a fixed set of property, resource,
 * template, body and target lookups, so the answers for different pages and sections can be
 * compared.
 */
package example.simple;

import com.lanbevio.jsp.skins.Skin;
import com.lanbevio.jsp.skins.SkinUtils;
import com.lanbevio.servlet.AbstractHandler;
import com.lanbevio.servlet.Target;
import com.lanbevio.servlet.WriterTarget;

import example.Text;

/** Runs for /x/skin: shows the lookups of the request's skin. */
public class SkinHandler extends AbstractHandler {

    protected Target handle() {
        Skin skin = SkinUtils.getSkin(getRequest(), getContext());
        // The first three logo lookups ask for the same resource from shop.cart, shop.other and
        // home; the fourth repeats home with the last argument true. A skin without a parent
        // prints null rather than calling getName on null.
        return new WriterTarget(new Text()
            .line("name", skin.getName())
            .line("parent", skin.getParent() == null ? null : skin.getParent().getName())
            .line("greeting", skin.getProperty("home", "greeting"))
            .line("sectionCache", skin.getBooleanProperty("shop.cart", "cache"))
            .line("pageLogo", skin.getResource("shop.cart", "logo", "image", null, false))
            .line("sectionLogo", skin.getResource("shop.other", "logo", "image", null, false))
            .line("defaultLogo", skin.getResource("home", "logo", "image", null, false))
            .line("secureLogo", skin.getResource("home", "logo", "image", null, true))
            .line("template", skin.getTemplate("home", null, null))
            .line("body", skin.getBody("login", null, null))
            .line("target", skin.getTarget("home", "next", null, null)));
    }
}
