/*
 * Stand-in for the host platform's temporary file cache: real files in a temp folder, each reached
 * by its file: URL. Files stay until the temp folder is cleaned, whatever timeout is given.
 */
package kd.bos.cache;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TempFileCache {

    public String saveAsUrl(String fileName, byte[] data, int timeout) {
        try {
            Path file = newFile(fileName);
            Files.write(file, data);
            return file.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes one zip holding the files of the given URLs, each under its own name.
     */
    public String compress(String zipName, String[] urls, int timeout) {
        try {
            Path zip = newFile(zipName);
            try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zipOut = new ZipOutputStream(out)) {
                for (String url : urls) {
                    Path file = Paths.get(URI.create(url));
                    zipOut.putNextEntry(new ZipEntry(file.getFileName().toString()));
                    Files.copy(file, zipOut);
                    zipOut.closeEntry();
                }
            }
            return zip.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path newFile(String fileName) throws IOException {
        Path dir = Paths.get(System.getProperty("java.io.tmpdir"), "kd-tempfile", UUID.randomUUID().toString());
        Files.createDirectories(dir);
        return dir.resolve(fileName);
    }
}
