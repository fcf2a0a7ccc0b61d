/*
 * Formats a 7z command that extracts archivePath into targetDir, overwriting existing files with
 * -aoa.
 */
package app.util.archive;

public class ArchiveCommand {

    public static String buildExtractCommand(String archivePath, String targetDir) {
        return String.format(
                "7z x '%s' '-o%s' -aoa",
                archivePath,
                targetDir
        );
    }
}
