// Stand-in for the host server's file-access API (ApiFactoryProvider.getFileAccessAPI()); works on real files, absolute paths as given.
package com.me.devicemanagement.framework.server.fileaccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * File operations of the host. Write operations create missing parent folders. Methods that
 * report success return false on failure (and log); the others throw
 * {@link UncheckedIOException} when the file system refuses.
 */
public class FileAccessAPI {

    private static final Logger LOGGER = Logger.getLogger(FileAccessAPI.class.getName());

    private static final FileAccessAPI INSTANCE = new FileAccessAPI();

    public static FileAccessAPI getInstance() {
        return INSTANCE;
    }

    public boolean isFileExists(String path) {
        return path != null && new File(path).exists();
    }

    /** Writes (replaces) the file with the given bytes. */
    public void writeFile(String path, byte[] data) {
        try {
            Path file = Paths.get(path);
            createParent(file);
            Files.write(file, data == null ? new byte[0] : data);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot write " + path, e);
        }
    }

    /** Deletes the file (or empty folder); a missing file is ignored. */
    public void deleteFile(String path) {
        try {
            Files.deleteIfExists(Paths.get(path));
        } catch (IOException e) {
            throw new UncheckedIOException("cannot delete " + path, e);
        }
    }

    public void createDirectory(String path) {
        try {
            Files.createDirectories(Paths.get(path));
        } catch (IOException e) {
            throw new UncheckedIOException("cannot create folder " + path, e);
        }
    }

    /** Copies the folder tree src into dst (merging, replacing files). False when src is no folder or a copy fails. */
    public Boolean copyDirectory(String src, String dst) {
        Path source = Paths.get(src);
        Path target = Paths.get(dst);
        if (!Files.isDirectory(source)) {
            LOGGER.log(Level.WARNING, "copyDirectory: source is not a folder: {0}", src);
            return Boolean.FALSE;
        }
        try {
            Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    Files.createDirectories(target.resolve(source.relativize(dir).toString()));
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.copy(file, target.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
                    return FileVisitResult.CONTINUE;
                }
            });
            return Boolean.TRUE;
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "copyDirectory failed: " + src + " -> " + dst, e);
            return Boolean.FALSE;
        }
    }

    /** Deletes the folder and everything under it (links are removed, not followed). True when nothing is left. */
    public boolean deleteDirectory(String path) {
        try {
            deleteTree(Paths.get(path));
            return true;
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "deleteDirectory failed: " + path, e);
            return false;
        }
    }

    /**
     * Deletes the given file; when the path is a folder, deletes the files in it (and, when
     * recursive, in its sub-folders too; the folders themselves stay). True when no targeted file
     * is left, also when the path did not exist.
     */
    public Boolean deleteFilesInDirectory(String path, boolean recursive) {
        Path target = Paths.get(path);
        try {
            if (!Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
                Files.deleteIfExists(target);
                return Boolean.TRUE;
            }
            try (Stream<Path> entries = recursive ? Files.walk(target) : Files.list(target)) {
                for (Path entry : (Iterable<Path>) entries::iterator) {
                    if (!Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)) {
                        Files.delete(entry);
                    }
                }
            }
            return Boolean.TRUE;
        } catch (IOException | UncheckedIOException e) {
            LOGGER.log(Level.WARNING, "deleteFilesInDirectory failed: " + path, e);
            return Boolean.FALSE;
        }
    }

    /**
     * Absolute paths of the regular files directly in the folder, in name order; empty when the
     * folder does not exist. A non-null nameFilter keeps names containing it, a non-null extension
     * keeps names ending with "." + extension (case-insensitive).
     */
    public List<String> getAllFilesList(String directory, String nameFilter, String extension) {
        return listFiles(directory, nameFilter, extension, Long.MAX_VALUE);
    }

    /** Like getAllFilesList, limited to files last modified before olderThan (epoch millis). */
    public ArrayList<String> getAllOldFilesList(String directory, String nameFilter, long olderThan, String extension) {
        return listFiles(directory, nameFilter, extension, olderThan);
    }

    public String getCanonicalPath(String path) {
        try {
            return new File(path).getCanonicalPath();
        } catch (IOException e) {
            throw new UncheckedIOException("cannot resolve " + path, e);
        }
    }

    /** A FileInputStream on the file; the caller closes it. */
    public InputStream getInputStream(String path) {
        try {
            return new FileInputStream(path);
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException("cannot open " + path, e);
        }
    }

    /** A map whose entry "outputstream" is a FileOutputStream on the file (parent folders created); the caller closes it. */
    public HashMap<String, Object> getOutputStream(String path) {
        try {
            Path file = Paths.get(path);
            createParent(file);
            HashMap<String, Object> result = new HashMap<>();
            result.put("outputstream", new FileOutputStream(file.toFile()));
            return result;
        } catch (IOException e) {
            throw new UncheckedIOException("cannot open " + path + " for writing", e);
        }
    }

    private static ArrayList<String> listFiles(String directory, String nameFilter, String extension, long olderThan) {
        ArrayList<String> result = new ArrayList<>();
        Path dir = Paths.get(directory);
        if (!Files.isDirectory(dir)) {
            return result;
        }
        String suffix = extension == null ? null : ("." + extension).toLowerCase();
        try (Stream<Path> entries = Files.list(dir)) {
            entries.sorted().forEach(entry -> {
                String name = entry.getFileName().toString();
                if (!Files.isRegularFile(entry)) {
                    return;
                }
                if (nameFilter != null && !name.contains(nameFilter)) {
                    return;
                }
                if (suffix != null && !name.toLowerCase().endsWith(suffix)) {
                    return;
                }
                if (olderThan != Long.MAX_VALUE && entry.toFile().lastModified() >= olderThan) {
                    return;
                }
                result.add(entry.toAbsolutePath().toString());
            });
        } catch (IOException e) {
            throw new UncheckedIOException("cannot list " + directory, e);
        }
        return result;
    }

    private static void createParent(Path file) throws IOException {
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                if (exc != null) {
                    throw exc;
                }
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
