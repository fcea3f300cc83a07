package com.lanbevio.example;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/**
 * The example web application, started once for all tests in an embedded Jetty on a free port,
 * as its web.xml joins it, and the HTTP requests the tests make to it.
 */
public final class ExampleServer {

    /** The example as its web.xml configures it. */
    public static final ExampleServer MAIN = new ExampleServer("target/example-webapp", null);

    /** The example's second configuration, with example/skins-override.xml. */
    public static final ExampleServer SKINS = new ExampleServer("target/example-webapp-skins", "example/skins-override.xml");

    /**
     * Working copy of example/webapp that this instance serves; saved skin properties are written
     * here.
     */
    private final String directory;
    /**
     * Null for the main configuration, which uses web.xml alone.
     */
    private final String overrideDescriptor;
    /**
     * Null until the server has started; set and read only under the lock of base().
     */
    private String base;

    private ExampleServer(String directory, String overrideDescriptor) {
        this.directory = directory;
        this.overrideDescriptor = overrideDescriptor;
    }

    /**
     * Starts the example unless it runs already. It runs from a copy, so that saved skin
     * properties change no tracked file, with the page tags' TLD where jetty:run serves it and the
     * library's own views as a second resource base.
     */
    private synchronized String base() throws Exception {
        // Starts once per instance. If startup throws, base stays null and the next call copies
        // and starts again.
        if (base == null) {
            Path copy = Paths.get(directory);
            // Files in the copy are overwritten from example/webapp on each start, so an edited
            // property is reset. Files that exist only in the copy are kept.
            copy(Paths.get("example/webapp"), copy);
            // A single file goes through copy() too: Files.walk yields only the file, and it is
            // resolved onto the given target.
            copy(Paths.get("target/classes/META-INF/lanbevio-page.tld"),
                copy.resolve("WEB-INF/classes/META-INF/lanbevio-page.tld"));
            // Port 0 takes a free port; the port actually bound is read after start().
            Server server = new Server(0);
            WebAppContext webapp = new WebAppContext();
            webapp.setContextPath("/");
            // The copy comes first, so a file it holds hides the library view with the same path.
            webapp.setBaseResource(new ResourceCollection(new String[] {
                copy.toString(), "src/main/resources/META-INF/resources" }));
            if (overrideDescriptor != null)
                webapp.setOverrideDescriptor(overrideDescriptor);
            // Classes on the test class path are loaded before the web application's own.
            webapp.setParentLoaderPriority(true);
            // The JSF tag libraries are found in its jar on the class path, as in WEB-INF/lib.
            webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/jsf-impl-[^/]*\\.jar$");
            // This list replaces Jetty's default configurations, so any configuration not named
            // here is not applied. The JNDI and annotation ones are included.
            webapp.setConfigurations(new Configuration[] {
                new WebInfConfiguration(), new WebXmlConfiguration(), new MetaInfConfiguration(),
                new FragmentConfiguration(), new EnvConfiguration(), new PlusConfiguration(),
                new AnnotationConfiguration(), new JettyWebXmlConfiguration() });
            // A failure in the web application makes server.start() throw, instead of starting
            // with the application unavailable.
            webapp.setThrowUnavailableOnStartupException(true);
            server.setHandler(webapp);
            server.start();
            // The single connector is the one created by new Server(0).
            base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        }
        return base;
    }

    /** Returns the URL of a path of the example. */
    public static String url(String path) throws Exception {
        // url, get and post always go to MAIN; SKINS is reached through request().
        return MAIN.base() + path;
    }

    public static Response get(String path, String... headers) throws Exception {
        return MAIN.request("GET", path, null, headers);
    }

    public static Response post(String path, String form, String... headers) throws Exception {
        return MAIN.request("POST", path, form, headers);
    }

    /**
     * Only files are copied; directories are created as parents of files, so an empty directory is
     * not copied.
     */
    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Resolving through toString() also works when from is the file itself, since
                // relativize then gives an empty path.
                Path target = to.resolve(from.relativize(path).toString());
                if (!Files.isDirectory(path)) {
                    Files.createDirectories(target.getParent());
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Makes a request without following redirects; headers are given as name, value pairs. */
    public Response request(String method, String path, String form, String... headers) throws Exception {
        // The first request starts the server.
        HttpURLConnection connection = (HttpURLConnection) new URL(base() + path).openConnection();
        // Redirects are not followed, so tests can check a 302 or 303 status and its Location.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        // Headers must come in pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2)
            connection.setRequestProperty(headers[i], headers[i + 1]);
        // The form must already be URL-encoded; it is sent unchanged as UTF-8 bytes.
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new Response(connection);
    }

    /** The status, headers and body of a response. */
    public static final class Response {

        public final int status;
        public final String body;
        private final HttpURLConnection connection;

        Response(HttpURLConnection connection) throws Exception {
            this.connection = connection;
            // Reading the status sends the request.
            status = connection.getResponseCode();
            // At 400 and above getInputStream throws, so the error stream is read. It is null when
            // there is no body, which leaves the body empty.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1;)
                    bytes.write(buffer, 0, n);
                in.close();
            }
            // Decoded as UTF-8 whatever charset the response declares.
            body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }

        /** A copy of another response with a text of its body replaced, as a client would edit a form. */
        Response(Response other, String text, String replacement) {
            // The connection is shared, so header() still returns the headers of the response
            // actually received.
            connection = other.connection;
            status = other.status;
            body = other.body.replace(text, replacement);
        }

        public String header(String name) {
            // If a header is repeated, HttpURLConnection returns its last value.
            return connection.getHeaderField(name);
        }

        public String toString() {
            return status + " " + body;
        }
    }
}
