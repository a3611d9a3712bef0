/*
 * Decompresses archive files in two ways: 7z archives by running the bundled 7za.exe from the
 * server's bin folder as a child process, and gzip files by streaming them into a file that must
 * lie under the server's client-data/dlp-global-resources folder. extract7ZFileToDirectory finds
 * the executable through getSevenZipEXELocation. addFileToDir creates the target folder and then
 * hands off to convertGzToFile. Both paths take their locations from the server.home system
 * property.
 */
package com.me.smp.dataclassengine.core.util;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

public class DlpExtractionUtil {

    public static final Logger LOGGER = Logger.getLogger("DlpCrsLogger");

    /**
     * Runs 7-Zip synchronously and returns the child's exit code. The call blocks until the
     * process ends. If the executable cannot be launched, start() throws an IOException to the
     * caller.
     */
    public int extract7ZFileToDirectory(String sourceFile, String destinationFolder) throws IOException, InterruptedException {
        String sevenZipExe = getSevenZipEXELocation();

        // The e command writes every file straight into destinationFolder without recreating
        // subfolders. The -aoa switch overwrites existing files rather than prompting, which
        // matters because nothing is ever written to the child's input.
        ProcessBuilder processBuilder = new ProcessBuilder(
                sevenZipExe,
                // it will ignore the directory structure
                "e",
                "-aoa",
                sourceFile,
                "-o" + destinationFolder,
                "-spf"
        );

        processBuilder.redirectErrorStream(true); // Combine stdout and stderr
        Process process = processBuilder.start();

        // Capture output
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

        String output;
        // Reading the merged output to end of stream before waiting keeps the child from stalling
        // on a full pipe buffer. Each line is logged only at FINE.
        while ((output = reader.readLine()) != null) {
            LOGGER.log(Level.FINE, output);
        }
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "DlpExtractionUtil : extract7ZFileToDirectory : Caught exception while closing reader : ", e);
        }

        // Wait for the process to complete
        process.waitFor();
        // Return the exit code
        return process.exitValue();
    }

    /**
     * Builds <server.home>/bin/7za.exe and canonicalizes it, which resolves any .. segments or
     * links. If server.home is unset, the concatenation gives a path that starts with "null".
     */
    private String getSevenZipEXELocation() throws IOException {
        String serverHome = System.getProperty("server.home");
        String binPath = serverHome + File.separator + "bin" + File.separator + "7za.exe";
        binPath = new File(binPath).getCanonicalPath();
        return binPath;
    }

    /**
     * Copies gzipFile through a GZIPInputStream into outputFile in 1024-byte chunks. Every
     * exception, including the out-of-root IOException below, is logged as a warning and
     * swallowed, so callers get no signal when nothing was written.
     */
    public void convertGzToFile(String gzipFile, String outputFile) {
        LOGGER.log(Level.INFO, "Going to decompress the gzip file. {0}", gzipFile);
        FileInputStream fis = null;
        FileOutputStream fos = null;
        String SEPARATOR = File.separator;
        try {
            outputFile = new File(outputFile).getCanonicalPath();
            // The allowed root is canonicalized and a separator is appended. So
            // .../dlp-global-resources/../x, which canonicalizes to .../client-data/x, fails the
            // prefix test, and so does a sibling such as .../dlp-global-resources-old/x.
            if (!outputFile.startsWith(new File(System.getProperty("server.home") + SEPARATOR + "webapps" + SEPARATOR + "DesktopCentral" + SEPARATOR + "client-data" + SEPARATOR + "dlp-global-resources" + SEPARATOR).getCanonicalPath() + SEPARATOR)) {
                throw new IOException("Filepath is outside of the target dir: " + outputFile);
            }
            fis = (FileInputStream) ApiFactoryProvider.getFileAccessAPI().getInputStream(gzipFile);
            GZIPInputStream gis = new GZIPInputStream(fis);
            fos = (FileOutputStream) ApiFactoryProvider.getFileAccessAPI().getOutputStream(outputFile).get("outputstream");
            byte[] buffer = new byte[1024];
            int len;
            while ((len = gis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.close();
            gis.close();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while decompressing the file :  {0} {1}", new Object[]{gzipFile, ex});
        } finally {
            // On success the streams were already closed above, so these calls close them a second
            // time. After a mid-copy failure, this is where the file handles get released.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Caught exception while closing the FileInputStream  {0}", ex);
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Caught exception while closing the FileOutputStream {0}", ex);
                }
            }
        }
    }

    /**
     * Makes sure directory exists, then decompresses source into directory/fileName. mkdir creates
     * only the last folder level, and its true/false result is what gets logged. The output path
     * must still pass convertGzToFile's root check.
     */
    public void addFileToDir(String fileName, String directory, String source) throws IOException {
        File file = new File(directory);
        if (!file.exists()) {
            LOGGER.log(Level.INFO, "Directory to dlp client data created {0}", file.mkdir());
        }

        convertGzToFile(source, directory + File.separator + fileName);
    }
}
