/*
 * Unpacks a 7z archive in Java, but only for the one extract command the pattern accepts; the
 * native p7zip binding instead passes any command line to 7-Zip.
 */
package com.hzy.libp7zip;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replacement for the native 7-Zip library (not served by any registry): it runs the one command
 * the launcher builds, "7z x '<archive>' '-o<dir>' -aoa", with commons-compress, unpacking the
 * archive into dir and overwriting what is there.
 */
public class P7ZipApi {
    private static final Pattern EXTRACT = Pattern.compile("7z x '([^']*)' '-o([^']*)' -aoa");

    /**
     * Returns 0 on success, 7 (7-Zip's command line error) for any other command, and 2 (its fatal
     * error) when the archive cannot be read or written out.
     */
    public static int executeCommand(String command) {
        Matcher m = EXTRACT.matcher(command);
        if (!m.matches()) {
            return 7;
        }
        File target = new File(m.group(2));
        try (SevenZFile archive = SevenZFile.builder().setFile(m.group(1)).get()) {
            for (SevenZArchiveEntry entry : archive.getEntries()) {
                File out = new File(target, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (InputStream in = archive.getInputStream(entry)) {
                    Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return 0;
        } catch (IOException e) {
            return 2;
        }
    }
}
