package com.me.smp.examplehost;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONObject;

/**
 * Test support: a fresh server home and database for each test class (surefire runs each class in
 * its own JVM), the example host started on a free port with plain HTTP calls to it, and SQL on the
 * host database with every value as a parameter.
 */
public final class HostTestSupport {

    /**
     * Static helpers only; no instances.
     */
    private HostTestSupport() {
    }

    /**
     * Points server.home at a new temporary folder and opens a fresh database there. The folder is
     * removed when the JVM exits (kept with -Ddlp.test.keepHome=true).
     */
    public static Path freshHome() throws IOException {
        // A new folder per call, so each class starts with no database left from an earlier run.
        Path home = Files.createTempDirectory("dlp-home");
        if (!Boolean.getBoolean("dlp.test.keepHome")) {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(home)));
        }
        // server.home is set before HostDb.open, because the database is opened in that home.
        System.setProperty("server.home", home.toString());
        HostDb.open();
        return home;
    }

    private static void delete(Path folder) {
        try (Stream<Path> all = Files.walk(folder)) {
            // Reverse order deletes children before their folder, so every folder is already empty
            // when its turn comes. File.delete reports failure by returning false, and such
            // failures are ignored.
            all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException | RuntimeException e) {
            // best effort at exit
        }
    }

    /** A fresh server home, then the example host on a free port. */
    public static ExampleHost startHost() throws Exception {
        freshHome();
        ExampleHost host = new ExampleHost();
        // Port 0 lets the host pick a free port. call() reads the real port back through
        // getPort().
        host.start(0);
        return host;
    }

    /** One HTTP call; user may be null (the host then signs in admin). */
    public static HttpResponse<String> call(ExampleHost host, String method, String path, String user,
            String contentType, String body) throws IOException, InterruptedException {
        // A null body sends the request with no body at all, which is not the same as an empty
        // string.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + host.getPort() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (user != null) {
            request.header("user", user);
        }
        if (contentType != null) {
            // One argument sets both headers, so the same type is sent and asked for.
            request.header("Content-Type", contentType).header("Accept", contentType);
        }
        // Each call uses a new client, so no cookies or connections carry over between calls.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The response's JSON body, after checking that the call answered 200. */
    public static JSONObject ok(HttpResponse<String> response) {
        // The body is the assertion message, so a failed status shows the server's answer.
        assertEquals(response.body(), 200, response.statusCode());
        return new JSONObject(response.body());
    }

    /** Checks the HTTP status and the error_code of a refused call. */
    public static void assertError(HttpResponse<String> response, int status, String code) {
        assertEquals(response.body(), status, response.statusCode());
        assertEquals(code, new JSONObject(response.body()).getString("error_code"));
    }

    /** The query's rows, each as "v1|v2|..." (backquotes stand for identifier quotes); values go in as parameters. */
    public static List<String> rows(String sql, Object... params) throws SQLException {
        return HostDb.withConnection(false, c -> {
            List<String> out = new ArrayList<>();
            // Every backquote is replaced, including any inside string literals. Values therefore
            // belong in params, not in the SQL text.
            try (PreparedStatement ps = c.prepareStatement(sql.replace('`', '"'))) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        StringBuilder row = new StringBuilder();
                        // Columns are joined with '|', and SQL NULL appears as "null". For
                        // example, a row (1, NULL, 'x') gives "1|null|x".
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                            row.append(i > 1 ? "|" : "").append(rs.getObject(i));
                        }
                        out.add(row.toString());
                    }
                }
            }
            return out;
        });
    }

    /** Runs an insert, update or delete (backquotes stand for identifier quotes); values go in as parameters. */
    public static int exec(String sql, Object... params) throws SQLException {
        return HostDb.withConnection(true, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql.replace('`', '"'))) {
                bind(ps, params);
                // Returns the number of rows changed.
                return ps.executeUpdate();
            }
        });
    }

    private static void bind(PreparedStatement ps, Object... params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            // JDBC parameters are numbered from 1, so params[0] binds to the first '?'.
            ps.setObject(i + 1, params[i]);
        }
    }
}
