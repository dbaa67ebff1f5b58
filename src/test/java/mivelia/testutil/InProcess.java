package mivelia.testutil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * In-process tests run the program from target/classes. Self accepts a run from class files only
 * when a config folder sits beside the classes folder (the program's own build layout), so this
 * makes target/config; call it before any program class loads.
 */
public final class InProcess {
    private InProcess() { }

    public static void classFilesLayout() {
        try {
            Files.createDirectories(Paths.get("target", "config"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
