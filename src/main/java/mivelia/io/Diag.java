package mivelia.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * A file(1)-style utility: prints "name: kind" for each path given, where kind is one of the
 * program's file types (with the header facts of encrypted files), "directory", "data" or
 * "cannot open".
 */
public final class Diag {

    private Diag() {
    }

    /**
     * @throws IOException when an existing, readable file fails while its header is read
     */
    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("Usage:  --file FILE...");
        }
        for (String name : args) {
            System.out.println(name + ": " + describe(name));
        }
        System.out.flush();
    }

    private static String describe(String name) throws IOException {
        final Path p;
        try {
            p = Paths.get(name);
        } catch (InvalidPathException e) {
            return "cannot open (invalid name)";
        }
        if (Files.isDirectory(p)) {
            return "directory";
        }
        if (!Files.isRegularFile(p) || !Files.isReadable(p)) {
            return "cannot open";
        }
        final FileType type = byExtension(p);
        final WzdInputFact fact = WzdInputStreamV3.getFacts(p);
        if (fact != null && fact.fver > 0) {
            final String kind = type == FileType.SINGLE || type == FileType.ARCHIVE ? type.getDescription() : "encrypted data";
            return String.format("%s, format version %d, %d-bit AES key, %d passphrase and %d certificate key slots%s",
                    kind, fact.fver, fact.keysize, fact.kcount_pass, fact.kcount_cert, fact.compressed ? ", compressed" : "");
        }
        if (type == FileType.KEYCHAIN || type == FileType.BASE64) {
            return type.getDescription();
        }
        return "data";
    }

    /** The FileType named by the file's extension, or null. */
    private static FileType byExtension(Path p) {
        final String fn = String.valueOf(p.getFileName());
        final int dot = fn.lastIndexOf('.');
        return dot < 0 || dot == fn.length() - 1 ? null : FileType.lookupByExt(fn.substring(dot));
    }
}
