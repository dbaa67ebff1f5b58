package mivelia.io;

import mivelia.Constants;
import mivelia.Log;
import mivelia.ui.bits.FileDisplayStyle;
import mivelia.util.FileUtils;
import mivelia.util.LambdaExceptionUtil;
import mivelia.util.StringUtils;
import mivelia.util.SysUtils;
import mivelia.util.desktop.DesktopProvider;

import java.io.File;
import java.io.IOError;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * Wraps an absolute path together with what was learned about it on construction: status,
 * attributes, encryption facts and the split into base path and stored name. Equality, hashing and
 * ordering use only the path.
 */
@SuppressWarnings("PMD.AvoidFieldNameMatchingMethodName")
public class EWFile implements Comparable<EWFile> {

    private static final String ERRMSGF_BAD_PATH =
            "This platform cannot treat '%s' as a pathname.";

    private static final String ERRMSGL_UNREADABLE =
            "These files cannot be read (they may no longer exist, or they may" +
            " have permissions which do not allow access):";

    protected static final Logger LOGGER = Log.getFor(EWFile.class);
    protected static final DesktopProvider DESKTOP = DesktopProvider.getInstance();
    protected static final Path SAFE_FALLBACK_LOCATION;
    protected static final Path STORED_FOR_ROOT; // what we'll return when asked for the "relative path" of a root

    public static final EWFile[] EMPTYARRAY = new EWFile[0];

    static {
        // The desktop path is both the base used when the path pieces can't be computed and the
        // target for files that must be relocated.
        SAFE_FALLBACK_LOCATION = DESKTOP.getDesktopPath();
        // Compared by identity in newResolvePathsAgainstBase, so root paths must be given this
        // exact instance, not an equal empty path.
        STORED_FOR_ROOT = Paths.get("");
    }

    /** Resolves name against a base directory (not exactly "relativize", see Path.resolve() docs). */
    public static EWFile newResolveNameAgainstBase(final Path basedir, final String name) {

        final Path real_basedir = basedir.toAbsolutePath(); // no dependency on existence
        final Path real = Paths.get(name);

        // An absolute name replaces the basedir in resolve(), so "/tmp/a" stays "/tmp/a". With
        // full_base true, a basedir that isn't a prefix gives the whole path below its root as the
        // stored name.
        return new EWFile(real_basedir.resolve(real), real_basedir, true, false, true);
    }

    /** Resolves names of possible directories against a base directory.
     * Returns a list of EWFiles (never including the subdirectories) and a list
     * of Paths listing the un-inspectable (see {@link FileUtils#expandTree}) directories/files.
     * @throws IllegalArgumentException if any name cannot be parsed.
     */
    public static SysUtils.Pair<List<EWFile>,List<Path>> newResolveNamesAgainstBase(
                final Path basedir,
                final String... names
    ) throws IllegalArgumentException {

        if ((names == null) || (names.length == 0)) {
            return SysUtils.Pair.mkpair( Collections.emptyList(), Collections.emptyList() );
        }


        /* resolve all the names into real Paths against the base directory
         */

        Path real_basedir = null;
        // name_current lives outside the loop only so the error message can name the entry that
        // failed to parse.
        Path[] names_real = null; String name_current = "<unknown>";
        try {

            real_basedir = basedir.toAbsolutePath();
            if (!Files.isDirectory(real_basedir)) {
                LOGGER.warn(
                        "Absolute path '{}' does not refer to a directory," +
                        " this might get ugly...",
                        real_basedir);
            }


            LOGGER.trace("Resolving {} name(s) against '{}'", names.length, real_basedir);
            names_real = new Path[names.length];
            for (int idx = 0; idx < names_real.length; idx+=1) {
                name_current = names[idx];
                // Relative names land under the basedir, e.g. "/data" with "x/y" gives
                // "/data/x/y".
                names_real[idx] = real_basedir.resolve(name_current);
            }

        } catch (InvalidPathException ipx) {
            throw new IllegalArgumentException(
                    String.format(ERRMSGF_BAD_PATH, name_current),
                    ipx);
        }


        /* recurse into the directories to collect all files found
         */

        final FileUtils.Expansion expand_result = FileUtils.expandTree(
                (ent,att,top) -> ent, // FileEvaluator, first arg to filter()
                true, // follow links for the top-level names
                names_real // files to expand
        );

        LOGGER.info("Resolving {} path(s) with {} trouble points.",
                expand_result.listed_file_count,
                expand_result.troublesome_files.size());

        if (expand_result.troublesome_files.size() > 0) {
            LOGGER.error(ERRMSGL_UNREADABLE);
            expand_result.troublesome_files.forEach( f -> LOGGER.error("-> '{}'", f));
        }

        List<Path> all_real = new LinkedList<>();
        for (List<Path> pl : expand_result.lists) {
            all_real.addAll(pl);
        }


        // With "cli" debugging on, each created EWFile prints its statistics line and stored name
        // to stderr; otherwise no visitor runs.
        List<EWFile> return_this = newResolvePathsAgainstBase(
                (!Constants.isDebug("cli")) ? null : f ->
                System.err.format("  %s || <<%s>>\n", f.getStatistics(), f.getStoredName()),
                real_basedir,
                all_real);

        // Unreadable paths are returned to the caller alongside the files, not only logged.
        return SysUtils.Pair.mkpair(return_this, expand_result.troublesome_files);
    }

    /** Matches name patterns against directories relative to the user's base directory,
     * resolving the matches against a base directory.
     * Returns a list of EWFiles (never including the subdirectories) and a list
     * of Paths listing the un-inspectable (see {@link FileUtils#expandTree}) directories/files.
     * @throws IllegalArgumentException if there is any problem with a requested name.
     */
    public static SysUtils.Pair<List<EWFile>,List<Path>> newMatchNamesAgainstBase(
                final Path basedir,
                final List<String> names
    ) throws IllegalArgumentException {

        if ((names == null) || (names.size() == 0)) {
            return SysUtils.Pair.mkpair( Collections.emptyList(), Collections.emptyList() );
        }


        /* resolve all the given globs into Java PathMatchers and the (potentially relative)
         * paths they will apply to
         */

        Path real_basedir = null; String name_current = "<unknown>";
        try {

            real_basedir = basedir.toAbsolutePath(); // no dependence on actual existence
            if (!Files.isDirectory(real_basedir)) {
                LOGGER.warn(
                        "Absolute path '{}' does not refer to a directory," +
                        " this might get ugly...",
                        real_basedir);
            }

            LOGGER.trace("Matching name(s) against '{}'", real_basedir);

        } catch (InvalidPathException ipx) {
            throw new IllegalArgumentException(
                    String.format(ERRMSGF_BAD_PATH, name_current),
                    ipx);
        }

        final List<Path> all_real = new ArrayList<>();
        final List<Path> troublesome_global = new ArrayList<>();
        final FileSystem fs = FileSystems.getDefault();
        for (final String namepattern : names) {
            /* split the namepattern on 2 colons; the first field has
             * the word 'glob' or 'regex' as applicable; the second
             * part has the actual pattern to use; if the pattern
             * sequence is length 3, then the third field has a
             * base directory in which to do the matching, relative to
             * the user's base directory
             */
            final String[] ppc = namepattern.split(":", 3);

            String relpath = "<unknown>";
            // Without a third field, the empty string resolves to the user base directory itself.
            String realpath = ((ppc.length == 3) ? ppc[2] : "");
            // Directory fields are relative to the user base directory, not to basedir; basedir
            // only shapes the stored names afterward.
            final Path rel = SysUtils.getUserBaseDir();
            Path new_rel = null;
            try {
                new_rel = rel.resolve(realpath);
            }
            catch (InvalidPathException ipx) {
                throw new IllegalArgumentException(
                        String.format(ERRMSGF_BAD_PATH, realpath),
                        ipx);
            }
            final Path rel_real = new_rel;


            String pmatcher = null;
            // Accepts the short forms "g", "r" and "regexp" and maps them to the syntax prefix
            // PathMatcher requires, e.g. "g:*.txt" becomes "glob:*.txt".
            switch (ppc[0].toLowerCase()) {
                case "glob":
                case "g": {
                    pmatcher = "glob";
                    break;
                }
                case "regex":
                case "regexp":
                case "r": {
                    pmatcher = "regex";
                    break;
                }
                default: {
                    throw new IllegalArgumentException("invalid matcher syntax");
                }
            }
            final String pattern = pmatcher + ':' + ppc[1];

            /* obtain a matcher for the name pattern, setting up the base names
             * so that relative selected paths will resolve to an absolute path that
             * is actually real
             */
            LOGGER.trace("Matching pattern '{}'", pattern);
            PathMatcher pm = null;

            try {
                pm = fs.getPathMatcher(pattern);
            } catch (IllegalArgumentException iax) {
                // Bad pattern syntax is rethrown with the option name, so the message points at
                // the command-line argument.
                throw new IllegalArgumentException(
                        String.format(
                                "Incorrect argument to --match:  %s", Log.d(iax)),
                        iax);
            }

            final PathMatcher pm2 = pm; // effectively final copy for the lambda
            LOGGER.trace("Resolving relative matched names in '{}' against '{}'", rel_real, real_basedir);

            /* selection done */
            FileUtils.Expansion x = FileUtils.expandTree( (p, a, t) -> {
            // FileEvaluator, p = file path (potential match), a = basic attrs, t = "is a file" (false for a directory)

                if ( !t || !(a.isRegularFile()) ) {
                    LOGGER.trace("Excluding '{}' because it is not a regular file.", p);
                    return null;
                }

                // Matching sees the path relative to the directory field. With directory "docs",
                // the file ".../docs/sub/a.txt" is tested as "sub/a.txt", so the glob "*.txt",
                // which never crosses a separator, won't match it.
                Path rp = rel_real.relativize(p);

                if (pm2.matches(rp)) {
                    LOGGER.trace( "matched '{}'", rp);
                    // The absolute path is returned, not the relative one used for matching.
                    return p;
                }

                LOGGER.trace( "NOT match '{}'", rp);
                return null;
            },
                true, // follow links for the top-level names
                rel_real);


            // wrap up for this pattern

            LOGGER.info("Match argument '{}' matched {} path(s) with {} trouble points.",
                    namepattern,
                    x.listed_file_count,
                    x.troublesome_files.size());

            if (x.troublesome_files.size() > 0) {
                LOGGER.error(ERRMSGL_UNREADABLE);
                x.troublesome_files.forEach( f -> LOGGER.error("-> '{}'", f));
            }

            for (List<Path> result : x.lists) {
                all_real.addAll(result);
            }
            // Trouble points from every pattern are accumulated while processing continues with
            // the next pattern.
            troublesome_global.addAll(x.troublesome_files);
        }

        // Matches are split against real_basedir. A match outside it gets base index 0 and keeps
        // its full path below the root as its stored name.
        List<EWFile> return_files = newResolvePathsAgainstBase(
                (!Constants.isDebug("cli")) ? null : f ->
                System.err.format("  %s || <<%s>>\n", f.getStatistics(), f.getStoredName()),
                real_basedir,
                all_real
        );

        return SysUtils.Pair.mkpair(return_files, troublesome_global);
    }

    /**
     * Takes a Collection of Paths, resolving them (possibly relatively)
     * against the supplied basedir, and creates new EWFile objects for them.
     * <p>The EWFiles are omitted for zero-file components, as well because
     * they correspond to the roots of the filesystem(s).
     * <p>The "last element" of 'stored name' for each EWFile computed here
     * is determined by the input Paths; they may be simple file names, or additional
     * directory levels may be included by making them relative.
     */
    public static <ListT extends List<EWFile>, PerExcept extends java.lang.Exception> List<EWFile> newResolvePathsAgainstBase(
            LambdaExceptionUtil.Consumer_WithExceptions<EWFile, PerExcept> visitor,
            Supplier<ListT> list_source,
            Path real_basedir,
            Collection<Path> names
    ) throws PerExcept {

        // A null visitor becomes a no-op, so the stream can always call peek.
        final LambdaExceptionUtil.Consumer_WithExceptions<EWFile, PerExcept> visitor_real  =
                (visitor != null) ? visitor : x -> {};

        try {
            // Entries are built in parallel, so the visitor can run concurrently and out of order.
            // collect() still keeps the encounter order of names, and the list supplier may be
            // called once per stream segment, with the results merged by addAll.
            return names.parallelStream()
                    .map(n -> {
                        EWFile ew = new EWFile(real_basedir.resolve(n), real_basedir, true, false, true);
                        // This identity test is true only when determinePathPieces assigned
                        // STORED_FOR_ROOT for a zero-element path.
                        if (ew.getStoredPath() == STORED_FOR_ROOT) {
                            LOGGER.info("Dropping entry for root directory '{}'", n);
                            ew = null;
                        }
                        return ew;
                    }).filter(Objects::nonNull)
                    .<PerExcept>peek(LambdaExceptionUtil.rethrowConsumer(visitor_real))
                    .collect(
                            list_source,
                            List<EWFile>::add,
                            List<EWFile>::addAll);
        }
        catch (Exception ex) {
            // Resets the stack trace to this rethrow point before it is logged.
            ex.fillInStackTrace();
            LOGGER.error("Failure during list resolution:  {}", Log.d(ex));
            LOGGER.error("Rethrowing; stack trace follows:  ", ex);
            throw ex;
        }
    }

    public static <PerExcept extends java.lang.Exception> List<EWFile> newResolvePathsAgainstBase(
            LambdaExceptionUtil.Consumer_WithExceptions<EWFile, PerExcept> visitor,
            Path real_basedir,
            Collection<Path> names
    ) throws PerExcept {
        return newResolvePathsAgainstBase(visitor, ArrayList<EWFile>::new, real_basedir, names);
    }


    /** Possible states an EWFile/Path can be in, not all of which are checked by some of the
     * initialization methods. */
    protected enum Status {
        /**
         * Order matters. exists() compares ordinals, and getStatusCode and the statistics line
         * expose them, so reordering or inserting constants changes all three.
         */
        UNKNOWN,
        SANEPATH,
        EXISTS_NOTFILE,
        EXISTS_NORMAL,
        EXISTS_DIRECTORY,
        EXISTS_ENCRYPTED
        ;

        boolean exists() {
            // EXISTS_NOTFILE and every later constant count as existing.
            return (this.compareTo(EXISTS_NOTFILE) >= 0);
        }
    }

    // fields intended to be initialized happily

    protected final Path _path;
    /**
     * Null when the path didn't exist or couldn't be examined; getLastModified needs it set.
     */
    protected BasicFileAttributes _attrs;
    protected Path _base;
    protected Path _stored;
    /**
     * The number of leading name elements of _path that belong to the base; the remaining elements
     * form the stored name.
     */
    protected int _fele = 0;
    protected FileType _type;

    // fields intended to be populated later on

    protected Status _status = Status.UNKNOWN; // tracks degree of reality
    /**
     * True when the file is temporary, when its storage reports read-only, or when its storage
     * couldn't be determined.
     */
    protected boolean _mustRelocate;
    protected String _statisticsMsg;
    /**
     * Set only for existing regular files (plain or encrypted), and only once the existence
     * requirement has passed.
     */
    protected WzdInputFact _peek = null;


    /** Creates an instance without a path.
     * <p>This instance is unusable!
     */
    protected EWFile() {
        _path = null;
    }

    public EWFile(File ioname) {
        this(ioname.toPath());
    }

    public EWFile(Path toread) {
        // With no base and full_base false, the base index becomes the last element, so only the
        // file name is stored.
        this(toread,null,false,false,true);
    }

    public EWFile(Path toread, Path base) {
        // With a base, the stored name is the part of the path below it; a base that isn't a
        // prefix gives the full path below the root.
        this(toread,base,true,false,true);
    }

    private EWFile(Path toread, Path base, boolean full_base, boolean base_is_parent, boolean require_exist) {

        _status = Status.UNKNOWN;
        _statisticsMsg = "{incomplete EWFile initialization}";

        try {
            // toAbsolutePath may throw IOError when the current directory can't be obtained; that
            // leaves _path null and the status UNKNOWN.
            toread = toread.toAbsolutePath();
        }
        catch (IOError ix) {
            /* could not resolve the name to an absolute path;
             * nothing we can do about it regardless,
             * so log it and leave this instance without a path
             */
            LOGGER.error("Name '{}' could not be converted to an absolute path:  {}",
                    toread, Log.d(ix));
            _path = null;
            return;
        }
        _status = Status.SANEPATH;


        // determineStatus returns null only for relative paths, which toAbsolutePath has already
        // ruled out.
        final var packed = Objects.requireNonNull(this.determineStatus(toread), "somehow un-absolute'd previous path");

        // _path comes from the status check, so an existing path is stored with links resolved by
        // toRealPath, not as given.
        _path = packed.path;
        _attrs = packed.attrs;
        _status = packed.status;
        // Only UNKNOWN ranks below SANEPATH: the path existed but couldn't be examined. Returning
        // here leaves _fele 0, _mustRelocate false and the placeholder statistics message.
        if (_status.compareTo(Status.SANEPATH) < 0) { // couldn't handle even *getting* the status
            LOGGER.error("Name '{}' fails all status tests!", toread);
            return;
        }
        boolean isTemp = DESKTOP.isTemporaryFile(_path);
        // Defaults to read-only, so a path whose file store can't be queried is treated as needing
        // relocation.
        boolean isRO = true;
        try {
            final FileStore f = Files.getFileStore(_path);
            isRO = f.isReadOnly();
            if (isRO) {
                LOGGER.info("EWFile '{}' is on read-only storage '{}' of type '{}'",
                        _path, f.name(), f.type());
            }
        }
        catch (IOException iox) {
            LOGGER.info("Cannot determine storage type for '{}' because {}", _path, Log.d(iox));
        }
        _mustRelocate = (isTemp || isRO);

        // A non-existing path keeps _fele 0, no peek or type, and the placeholder statistics
        // message; mustRelocate is already set.
        if (require_exist && !_status.exists()) {
            LOGGER.warn("EWFile '{}' failed existence test:  status {}",
                    _path, _status.ordinal());
            return;
        }

        if (isFile()) {
            _peek = packed.peek;
            _type = packed.type;
        }

        // index of the first path element that belongs to the stored name
        Integer new_fele = null;

        if (base != null) {

            try {
                base = base.toAbsolutePath();
                // The assignment inside the condition replaces base with its real path only when
                // base_is_parent is set and base exists. A toRealPath failure lands in the
                // IOException handler.
                if (base_is_parent && Files.exists(base) && !Files.isDirectory(base = base.toRealPath())) {
                    LOGGER.error("Base path '{}' is not a directory!",
                            base);
                    new_fele = null;
                }
                else if (_path.startsWith(base)) {
                    // Example: base /home/u (2 elements) and path /home/u/docs/a.txt give 2, so
                    // the stored name is docs/a.txt.
                    new_fele = base.getNameCount();
                }
                else {
                    LOGGER.debug("Base path '{}' not a prefix of '{}' so defaulting to full element.",
                            base, _path);
                    new_fele = 0;
                }
            }
            catch (IOException iox) {
                LOGGER.error("Base path '{}' could not be converted to an absolute path:  {}",
                        base, Log.d(iox));
                new_fele = null;
                // will do the rest of the processing in the block below
            }
        }

        // Reached with no base, or when the base was rejected or couldn't be resolved.
        if (new_fele == null) {
            if (full_base) {
                new_fele = 0;
            }
            else {
                // Keeps just the file name, e.g. /home/u/a.txt (3 elements) gives 2 and stores
                // a.txt.
                new_fele = _path.getNameCount() - 1;
            }
        }

        // Clamps the -1 produced for a root path, which has no name elements.
        _fele = (new_fele > 0) ? new_fele : 0;

        // Flags are held as ints and cast back to char for %c in the statistics line.
        int flag_file = (int)'-';

        if (isDir()) {
            flag_file = (int)'d';
        }
        else if (isTemp) {
            flag_file = (int)'t';
        }
        else if (mustRelocate()) {
            flag_file = (int)'T';
        }

        int flag_encr = (int)'-';

        // Only key sizes 128, 192 and 256 get a flag ('1', '9', '2'); any other value, including
        // 0, leaves '-'.
        int AESsz = (_peek != null) ? _peek.keysize : 0;
        switch (AESsz) {
            case 128: {
                flag_encr = '1';
                break;
            }
            case 192: {
                flag_encr = '9';
                break;
            }
            case 256: {
                flag_encr = '2';
                break;
            }

            case 0:
            default:
        }

        int flag_meta = (_peek != null && _peek.meta != null) ? (int)'m' : (int) '-';

        // Arguments are positional: the type ordinal (%9) prints before the element index (%6),
        // and %7$,d groups the size digits per the default locale.
        _statisticsMsg = String.format("EWF [%1$d,%2$c,%3$c,%4$c] %5$s [%9$s>%6$d] %7$,d %8$s",
                _status.ordinal(),
                (char)flag_file, (char)flag_encr, (char)flag_meta,
                _path.toString(), _fele,
                getFileSize(),
                (_peek != null) ? _peek.toString() : "-WIF", (_type != null) ? Integer.toString(_type.ordinal()) : "-");

        LOGGER.debug(_statisticsMsg);
    }

    // helps manage the satellite data returned from tests

    private static class StatusPack {
        public Path path = null;
        public Status status = Status.UNKNOWN;
        public BasicFileAttributes attrs = null;
        public WzdInputFact peek = null;
        public FileType type = null;
    }

    /**
     * Returns null only for a relative path. Otherwise every failure is logged and reported as
     * status UNKNOWN, and rv.path is always set.
     */
    private StatusPack determineStatus(Path toread) {

        if (!toread.isAbsolute()) {
            LOGGER.error("dS: Call to determine status for '{}' fails preconditions!", toread);
            return null;
        }

        StatusPack rv = new StatusPack();

        try {
            rv.status = Status.SANEPATH;
            // Both checks must agree. When existence can't be decided, both return false and the
            // path is treated as absent, with status SANEPATH.
            if (!Files.notExists(toread) && Files.exists(toread)) {

                try {

                    rv.status = Status.EXISTS_NOTFILE;
                    // Reading without following links lets isOther() judge the entry itself; a
                    // symbolic link isn't "other" and is followed below.
                    rv.attrs = Files.readAttributes(toread, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);

                    // don't accept many kinds of oddball filesystem objects,
                    // e.g. "OneDrive" unless they supply regular, readable file features
                    if (rv.attrs.isOther()) {
                        LOGGER.error("dS: File '{}' does not register as a regular file!  {}",
                                toread, (DESKTOP.osFamily().equals("windows"))
                                    ? "If is in a OneDrive location, please copy it elsewhere and try again."
                                    : "Please check the filesystem type."
                        );

                        // Falls back to SANEPATH but keeps the attributes, which
                        // isMaybeOneDriveProblematic relies on.
                        rv.status = Status.SANEPATH;
                    }
                    else {
                        if (rv.attrs.isSymbolicLink()) {
                            LOGGER.warn("dS: File '{}' is a symbolic link; following it to its real location.", toread);
                        }
                        // From here toread is the resolved target; the finally block stores it, so
                        // the instance wraps the real path.
                        toread = toread.toRealPath();
                        rv.attrs = Files.readAttributes(toread, BasicFileAttributes.class);

                        // by here toread is real
                        if (rv.attrs.isRegularFile() && Files.isReadable(toread)) {
                            rv.status = Status.EXISTS_NORMAL;
                        }
                        else if (rv.attrs.isDirectory()) {
                            rv.status = Status.EXISTS_DIRECTORY;
                        }
                        else {
                            // Status stays EXISTS_NOTFILE: either a regular file that isn't
                            // readable, or something that is neither a file nor a directory.
                            LOGGER.error("dS: File '{}' exists but failed attribute tests!",
                                    toread);
                        }
                    }
                }

                catch (IOException iox) { // either readAttributes() or toRealPath() may fail
                    LOGGER.error("dS: File '{}' exists but could not be examined:  {}",
                            toread, Log.d(iox));
                    rv.status = Status.UNKNOWN;
                }
            }
            else {
                LOGGER.trace("dS: File '{}' doesn't seem to exist.",
                        toread);
            }
        }
        catch (Throwable t) {
            // Unexpected errors are absorbed here too, so construction proceeds with UNKNOWN.
            LOGGER.error("dS: File '{}' could not be examined:  {}",
                    toread, Log.d(t));
            rv.status = Status.UNKNOWN;
        }
        finally {
                rv.path = toread;
        }

        if (rv.status == Status.EXISTS_NORMAL) {

            try {
                // An extension FileType doesn't know leaves the type null.
                rv.type = FileType.lookupByExt(FileUtils.getNormalizedExtension(toread));
            }
            catch (IllegalArgumentException iax) {
                rv.type = null;
            }

            try {
                // Any positive format version marks the file as encrypted. A read failure
                // downgrades the status to UNKNOWN even though the file exists.
                rv.peek = WzdInputStreamV3.getFacts(toread);
                if ((rv.peek != null && rv.peek.fver > 0)) {
                    rv.status = Status.EXISTS_ENCRYPTED;
                }
            } catch (IOException iox) {
                LOGGER.warn("dS: Unable to access {}:  {}",
                        toread, Log.d(iox));
                rv.status = Status.UNKNOWN;
            }
        }
        else if (rv.status == Status.SANEPATH) {
            // Roots whose existence checks didn't pass still count as directories.
            if (FileUtils.roots().contains(toread)) {
                LOGGER.trace("dS: File '{}' detected as root, forcing directory", toread);
                rv.status = Status.EXISTS_DIRECTORY;
            }
        }

        return rv;
    }

    public Path getFullPath() {
        return _path; // should be absolute
    }

    // populate path base and stored name fields when requested

    private void determinePathPieces() {
        // After the first call that gets past the status check, both fields are set and never
        // recomputed.
        if (_base != null || _stored != null) {
            return;
        }
        // For UNKNOWN status both fields stay null, so getBasePath and getStoredPath return null.
        if (_status.compareTo(Status.SANEPATH) < 0) {
            return;
        }

        // These defaults are stored when a later step fails: the desktop path as base and the
        // whole absolute path as stored name.
        Path real_base = SAFE_FALLBACK_LOCATION;
        Path real_stored = _path;

        try {

            final Path root_unreal = _path.getRoot();
            if (root_unreal == null) {
                LOGGER.error("Cannot extract a filesystem root!  Path was '{}'", _path);
                return;
            }

            final int cnt_elements = _path.getNameCount();

            if (cnt_elements == 0) { // can only be the root itself
                // A zero-element path other than an existing root keeps the defaults.
                if (!_status.exists() || !_path.equals(root_unreal)) {
                    LOGGER.error("Path '{}' unequal to root '{}' yet has a zero element count?",
                            _path, root_unreal);
                    return;
                }

                LOGGER.warn("...did you choose a root directory as input?  Egad.");
                // Must be this exact instance, since newResolvePathsAgainstBase tests it by
                // identity.
                real_stored = STORED_FOR_ROOT;
            }
            else {
                try {
                    // Throws when _fele isn't below the element count, e.g. /home/u with base
                    // /home/u gives 2 and 2; the stored name then keeps the default full path.
                    real_stored = _path.subpath(_fele, cnt_elements);
                    if (real_stored.isAbsolute()) {
                        LOGGER.warn("Request for stored name calculated '{}' but still tested as absolute.",
                                real_stored);
                        real_stored = root_unreal.relativize(real_stored);
                    }
                }
                catch (IllegalArgumentException iax) { // sounds like this happens on root entries
                                                       // as when passing just "/" (or "C:\") on the command line
                    LOGGER.error("Request for stored name of a root directory?  {}", Log.d(iax));
                }
            }

            try {
                // Root plus the first _fele elements, e.g. /home/u/docs/a.txt with _fele 2 gives
                // /home/u.
                real_base = (_fele > 0) ? root_unreal.resolve(_path.subpath(0, _fele)) : root_unreal;
            }
            catch (IllegalArgumentException iax) {
                LOGGER.error("Request for unbuildable base name?  {}", Log.d(iax));
            }

        }
        finally {
            // always store whatever was computed, even on early return
            synchronized(this) {
                _base = real_base;
                _stored = real_stored;
            }
        }
    }

    /** Get the (supposed) base path that forms a prefix of the actual filename in this instance. */
    public Path getBasePath() {
        this.determinePathPieces();
        return _base;
    }

    /** Get the path relative to the base path, which forms the rest of the actual name in this instance. */
    public Path getStoredPath() {
        this.determinePathPieces();
        return _stored;
    }

    /** Get the shortened file name, which is what gets stored in filesystem layout metadata.
     * <p>Calls String.valueOf() on {@link #getStoredPath()}. */
    public String getStoredName() {
        return String.valueOf(this.getStoredPath());
    }

    /** Get the generally-preferred string for externalizing names on the GUI, which is delegated to getStoredName(). */
    public String getDisplayedName() {
        return this.getStoredName();
    }

    public long getFileSize() {
        // Zero for directories and for anything that isn't an existing file.
        return (isFile()) ? _attrs.size() : 0L;
    }

    public boolean isDir() {
        return _status == Status.EXISTS_DIRECTORY;
    }

    public boolean isFile() {
        return _status == Status.EXISTS_NORMAL || _status == Status.EXISTS_ENCRYPTED;
    }

    public boolean isEncrypted() {
        return _status == Status.EXISTS_ENCRYPTED;
    }

    public boolean is(boolean f) {

        // With f true the path is examined again; otherwise the status from construction or the
        // last refresh is reported. The statistics message and mustRelocate aren't recomputed
        // either.
        if (f) {
            StatusPack p2 = this.determineStatus(_path);
            if (p2 == null) {
                return false;
            }
            _status = p2.status; // XXX does not update the peek/type fields!
            _attrs = p2.attrs;
        }

        return (_status.exists());
    }

    /** Tests whether the file registered as neither a regular file nor a directory (e.g. OneDrive). */
    public boolean isMaybeOneDriveProblematic() {
        // True only for entries that existed but were rejected as "other"; their attributes remain
        // from the no-follow read.
        return ((_status == Status.SANEPATH)
                && (_attrs != null)
                && (_attrs.isOther()));
    }

    /** Returns the internal identifier of this file's status.
     * 
     * <p>The values are:
     * SANEPATH(?) = 1:  passed sanity tests
     * <p>
     * EXISTS_NOTFILE = 2:  there is some sort of problem obtaining file standard file attributes,
     *  and we don't know what it is
     * <p>
     * EXISTS_NORMAL = 3:  file contents should be readable (they may still not prove to be)
     * <p>
     * EXISTS_DIRECTORY = 4:  a directory (file contents obviously cannot be read)
     */
    public int getStatusCode() {
        return _status.ordinal();
    }


    /** Does not check relocation status of destination drive. */
    public boolean mustRelocate() {
        return _mustRelocate;
    }


    public String getStatistics() {
        return _statisticsMsg;
    }

    public WzdInputFact peekdata() {
        return _peek;
    }

    public FileType getFileType() {
        return _type;
    }

    public FileTime getLastModified() {
        // Needs attributes, which exist only if the path existed when it was last examined.
        return _attrs.lastModifiedTime();
    }

    public int getAESKeySize() {
        // Format versions up to 2 always report 128, whatever keysize holds. The statistics flag
        // uses keysize directly, so the two can disagree.
        return (_peek != null) ?
            ((_peek.fver > 2) ? _peek.keysize : 128)
            : 0;
    }

    public WzdMeta metadata() {
        return (_peek != null) ? _peek.meta : null;
    }


    // Path delegations

    @Override
    public int hashCode() {
        // Equality, hashing and order ignore base, status and stored name, so two instances of one
        // path with different bases are equal.
        return _path.hashCode();
    }

    @Override
    /** Delegates to the Path being wrapped. */
    public int compareTo(EWFile other) {
        return _path.compareTo(other._path);
    }

    @Override
    public boolean equals(Object other) {
        return (other == this)
                ? true
                : (other instanceof EWFile)
                    ? this.equalPaths( ((EWFile)other)._path )
                    : false;
    }

    public final boolean equalPaths(final Path p2) {
        return _path.equals(p2);
    }

    @Override
    public String toString() {
        return _path.toString();
    }

    // safe for direct adding, deferred relocation, etc

    public Path safeTransform(Function<String,String> f_name_gen) {
        // The stored name keeps its directories under the new base, e.g. a relocating file stored
        // as docs/a.txt goes to docs/a.txt under the desktop path, after f_name_gen.
        return ((this.mustRelocate())
                ? DESKTOP.getDesktopPath()
                : this.getBasePath()
                )
                .resolve(f_name_gen.apply(this.getStoredName()));
    }


    /* * * * */

    /** Fetches rendered name and stashes it in case it's requested again. */
    public static interface VisualRepresentation {
        /** Retrieve complete HTML including tag markup. */
        public String getHTML();

        /** Strips HTML encoding from internal representation, preserving the
         * literal composition of the object's textual components (as well, it
         * won't add or rupture entitification).
         */
        public default String getText() {
            return StringUtils.stripHTML(getHTML());
        }

        public default String getTooltip() {
            return getHTML();
        }
    }

    private static String[] RENDER_FORMATS;

    /** Register HTML format strings from config data. */
    public static void initRenderingFormats(String[] arr) {
        // Indexed by FileDisplayStyle ordinal; it must be set, with one entry per style, before
        // renderVisual is first used.
        RENDER_FORMATS = arr;
    }

    public VisualRepresentation renderVisual(final FileDisplayStyle dst) {

        // Only the most recent style is cached, so alternating styles rebuilds the representation
        // each time.
        if (dst.equals(_visual_key)) {
            return _visual_cached;
        }

        _visual_key = dst;
        _visual_cached = this.createRenderVisual(dst, RENDER_FORMATS[dst.ordinal()]);

        return _visual_cached;
    }

    /* DON'T FORGET TO RESET CACHE PROPERLY, I.E. TO NON-NULL,
     * IF A SUBCLASS WANTS TO PACK ONE IN!
     */
    protected VisualRepresentation _visual_cached = null;
    protected Object _visual_key = null;


    // ORDERINGS
    static {
        // Sorts encrypted files first and ties everything else, so it is meant to be chained with
        // another comparator.
        ENCRYPTED_PARTIAL_ORDER = (f, ff) -> {
            boolean m = f.isEncrypted();
            boolean n = ff.isEncrypted();
            if (m == n) { // both encrypted, or both unencrypted
                return 0;
            }
            else if (m) { // here, f is encrypted, and ff is not
                return -1; // sort f before ff
            }
            else if (n) { // here, ff is encrypted, and f is not
                return 1; // sort ff before f
            }
            return 0; // tie
        };


        // Case-insensitive on the displayed name, so names differing only in case compare equal.
        DISPLAYED_NAME_PARTIAL_ORDER =
                Comparator.comparing(
                        EWFile::getDisplayedName,
                        String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * A blank final assigned in the static block above; Java allows that assignment because it
     * uses the simple name.
     */
    public static final Comparator<EWFile> ENCRYPTED_PARTIAL_ORDER;

    public static final Comparator<EWFile> DISPLAYED_NAME_PARTIAL_ORDER;


    protected VisualRepresentation createRenderVisual(FileDisplayStyle dst, final String fmtstr) {

        final String pre, post;

        switch (dst) {
        case FULL_PATH: {
            String basestr = this.getBasePath()
                    .toString();
            // Ensures exactly one separator between base and stored name; a root such as "/"
            // already ends with one.
            pre = (basestr.charAt(basestr.length() - 1) != File.separatorChar)
                    ? basestr + File.separatorChar
                    : basestr;
            post = this.getStoredName();
            break;
        }
        case RELATIVE_PATH: {
            pre = "";
            post = this.getDisplayedName();
            break;
        }
        case NAME: {
            pre = "";
            post = this.getFullPath().getFileName().toString();
            break;
        }
        default: {
            pre = null;
            post = null;
            break;
        }
        }

        String pre_esc = StringUtils.encodeHTML(pre, true);
        String post_esc = StringUtils.encodeHTML(post, true);
        // fmtstr receives the escaped base as %1$s and the escaped name as %2$s; NAME and
        // RELATIVE_PATH pass an empty base.
        String html_tagged = String.format(fmtstr, pre_esc, post_esc);

        // The tooltip always shows the full path, whatever style was chosen.
        final String html_full_path = "<html>"
                + StringUtils.encodeHTML(this.getFullPath().toString(), true)
                + "</html>";

        return new VisualRepresentation() {
            @Override
            public String getHTML() {
                return html_tagged;
            }

            @Override
            public String getText() {
                return StringUtils.stripHTML(html_tagged);
            }

            @Override
            public String getTooltip() {
                return html_full_path;
            }
        };
    }


    /* * * * * * * */

    /** Creates an instance for the Java home directory, for use in GUI prototyping. */
    public static EWFile getFakeForGUIPrototype() {
        Path dir = Paths.get(System.getProperty("java.home"));
        // With full_base true and no base, _fele is 0 and the stored name is the whole path below
        // the root.
        return new EWFile(dir,null,true,false,true);
    }


}
