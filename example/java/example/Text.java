package example;

import com.lanbevio.servlet.WriterTarget;

import java.io.PrintWriter;

/**
 * Lines of plain text, written through a WriterTarget by handlers that show what the library
 * gave them.
 */
public class Text implements WriterTarget.Writer {

    private final StringBuilder text = new StringBuilder();

    public Text line(String name, Object value) {
        // Each line reads name=value; a null value prints as the word null.
        text.append(name).append('=').append(value).append('\n');
        return this;
    }

    public void write(PrintWriter out) {
        out.print(text);
    }

    public String getContentType() {
        return "text/plain; charset=UTF-8";
    }
}
