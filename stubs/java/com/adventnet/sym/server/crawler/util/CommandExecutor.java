// Stand-in for the host server's crawler DB command runner; runs the statements of an SQL file on the host database (H2) as one unit.
package com.adventnet.sym.server.crawler.util;

import com.me.smp.examplehost.HostDb;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads SQL dumps (the data-classification definitions) into the database. The file (UTF-8) holds
 * statements ended by {@code ;}; {@code --} line comments and {@code /* *}{@code /} comments are
 * skipped; {@code ;} inside quotes ('text' with '' escapes, "identifiers") does not end a
 * statement. The statements run in order on {@code HostDb.getConnection()}'s database: as one
 * unit (all or nothing) outside a transaction, or inside the thread's transaction when one is
 * active.
 */
public final class CommandExecutor {

    private static final Logger LOGGER = Logger.getLogger(CommandExecutor.class.getName());

    private CommandExecutor() {
    }

    /** Runs every statement of the SQL file (path as given, relative to the working directory). */
    public static void dumpData(String sqlFile) throws IOException, SQLException {
        Path path = Paths.get(sqlFile);
        List<String> statements = split(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
        int count = HostDb.withConnection(true, connection -> {
            int done = 0;
            try (Statement statement = connection.createStatement()) {
                for (String sql : statements) {
                    try {
                        statement.execute(sql);
                    } catch (SQLException e) {
                        throw new SQLException("Statement " + (done + 1) + " of " + sqlFile + " failed: " + e.getMessage(),
                                e.getSQLState(), e.getErrorCode(), e);
                    }
                    done++;
                }
            }
            return done;
        });
        LOGGER.log(Level.INFO, "Ran {0} statements of {1}", new Object[]{count, sqlFile});
    }

    /** The statements of the script, without comments and without the ending ';'. */
    static List<String> split(String script) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int n = script.length();
        int i = 0;
        while (i < n) {
            char c = script.charAt(i);
            if (c == '\'' || c == '"') {
                int end = i + 1;
                while (end < n) {
                    if (script.charAt(end) == c) {
                        if (end + 1 < n && script.charAt(end + 1) == c) {
                            end += 2;
                            continue;
                        }
                        break;
                    }
                    end++;
                }
                if (end >= n) {
                    throw new IllegalArgumentException("Unterminated quote in SQL script");
                }
                current.append(script, i, end + 1);
                i = end + 1;
            } else if (c == '-' && i + 1 < n && script.charAt(i + 1) == '-') {
                while (i < n && script.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == '/' && i + 1 < n && script.charAt(i + 1) == '*') {
                int end = script.indexOf("*/", i + 2);
                if (end < 0) {
                    throw new IllegalArgumentException("Unterminated comment in SQL script");
                }
                current.append(' ');
                i = end + 2;
            } else if (c == ';') {
                addStatement(statements, current);
                i++;
            } else {
                current.append(c);
                i++;
            }
        }
        addStatement(statements, current);
        return statements;
    }

    private static void addStatement(List<String> statements, StringBuilder current) {
        String sql = current.toString().trim();
        if (!sql.isEmpty()) {
            statements.add(sql);
        }
        current.setLength(0);
    }
}
