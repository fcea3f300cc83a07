package example.simple;

import com.lanbevio.servlet.AbstractHandler;
import com.lanbevio.servlet.Target;
import com.lanbevio.servlet.WriterTarget;

import example.Text;

/** Runs for /x/names: shows the attributes that the NameFilters of web.xml set. */
public class NamesHandler extends AbstractHandler {

    protected Target handle() {
        Text text = new Text();
        // An attribute no filter set prints as null, so every name always gets a line.
        for (String name : new String[] { "lang", "host", "country", "Linker.portal" })
            text.line(name, getRequest().getAttribute(name));
        return new WriterTarget(text);
    }
}
