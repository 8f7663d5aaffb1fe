/*
 * Refactors the files under one base directory through handlers registered per kind of work, with
 * a path-keyed repository recording which files use which needle. A token becomes a path through
 * the first token function that accepts it. index walks files and hands each one to every index
 * handler; find reads the repository; replace rewrites the files that use the old needle, moves
 * the needle's own file and reindexes what changed; delete runs the delete handlers and then
 * removes the index entry and the file. Handlers have to be registered before these calls, and
 * each list keeps registration order.
 */
package io.toro.martini.ide;

import static java.util.Objects.requireNonNull;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * {@link RefactoringService} of a directory whose usages are kept in a {@link UsageIndexRepository}.
 */
final class IndexedDirectoryRefactoringService implements RefactoringService {

    private final Path baseDir;
    private final UsageIndexRepository<Path> repository;
    private final List<Function<Token<?>, PathToken>> tokenFunctions = new ArrayList<>();
    private final List<Consumer<Path>> indexHandlers = new ArrayList<>();
    private final List<FileRefactoringHandler<Path>> refactoringHandlers = new ArrayList<>();
    private final List<DeleteHandler<Path>> deleteHandlers = new ArrayList<>();
    private final List<FileWriteHandler<?>> writeHandlers = new ArrayList<>();

    IndexedDirectoryRefactoringService(final Path baseDir, final UsageIndexRepository<Path> repository) {
        this.baseDir = requireNonNull(baseDir, "baseDir is null");
        this.repository = requireNonNull(repository, "repository is null");
    }

    /**
     * The overloads differ by handler kind, and registration order is the order in which the
     * handlers are tried.
     */
    void register(final Function<Token<?>, PathToken> tokenFunction) {
        tokenFunctions.add(tokenFunction);
    }

    void register(final Consumer<Path> indexHandler) {
        indexHandlers.add(indexHandler);
    }

    void register(final FileRefactoringHandler<Path> refactoringHandler) {
        refactoringHandlers.add(refactoringHandler);
    }

    void register(final DeleteHandler<Path> deleteHandler) {
        deleteHandlers.add(deleteHandler);
    }

    void register(final FileWriteHandler<?> writeHandler) {
        writeHandlers.add(writeHandler);
    }

    @Override
    public void index(final Path path) throws IOException {
        // resolve returns an absolute path unchanged, so relative and absolute paths both work,
        // and walking a single regular file yields just that file.
        try (Stream<Path> files = java.nio.file.Files.walk(baseDir.resolve(path))) {
            for (final Path file : (Iterable<Path>) files.filter(java.nio.file.Files::isRegularFile)::iterator) {
                // Every index handler sees every file; handlers such as FileIndexHandler skip
                // files of other extensions themselves.
                indexHandlers.forEach(handler -> handler.accept(file));
            }
        }
    }

    @Override
    public Set<Usage> find(final Token<?> needle) {
        return roots(toPath(needle));
    }

    @Override
    public void replace(final Token<?> oldToken, final Token<?> newToken) throws IOException {
        // Both tokens have to map to paths, otherwise IllegalArgumentException is thrown before
        // anything changes.
        final Path oldNeedle = toPath(oldToken);
        final Path newNeedle = toPath(newToken);
        final Set<Path> haystacks = new LinkedHashSet<>();
        // Root locations are file paths, and the set drops duplicate haystacks.
        roots(oldNeedle).forEach(root -> haystacks.add(Paths.get(root.location())));
        // its own file comes last; every file is read before any is written, so all still compile as they were
        haystacks.remove(oldNeedle);
        // oldNeedle is added even when no root named it, so the needle's own file always reaches
        // the handlers.
        haystacks.add(oldNeedle);
        final List<Cursor<Path>> cursors = new ArrayList<>();
        for (final Path haystack : haystacks) {
            for (final FileRefactoringHandler<Path> handler : refactoringHandlers) {
                // Several handlers may each return a cursor for the same haystack.
                handler.replace(oldNeedle, newNeedle, haystack).ifPresent(cursors::add);
            }
        }
        final Set<Path> changed = new LinkedHashSet<>();
        for (final Cursor<Path> cursor : cursors) {
            // All cursors are gathered before the first write, and each cursor's haystack is then
            // counted as changed for reindexing.
            write(cursor);
            changed.add(cursor.haystack());
        }
        // Files.move without options fails when newNeedle already exists; the parent directories
        // are created first, so moving com/foo/Bar.groovy to com/baz/Qux.groovy creates com/baz.
        if (java.nio.file.Files.exists(oldNeedle)) {
            java.nio.file.Files.createDirectories(newNeedle.getParent());
            java.nio.file.Files.move(oldNeedle, newNeedle);
            // The old path no longer exists and walking it would fail, so the new path is
            // reindexed in its place.
            changed.remove(oldNeedle);
            changed.add(newNeedle);
        }
        // Entries under the old needle are dropped, and reindexing the changed files saves their
        // usages under whatever needles they use now.
        repository.delete(oldNeedle);
        for (final Path file : changed) {
            index(file);
        }
    }

    @Override
    public void delete(final Token<?> needle) throws IOException {
        // The delete handlers run while the file and its index entry still exist; deleteIfExists
        // means a missing file raises no error.
        final Path path = toPath(needle);
        deleteHandlers.forEach(handler -> handler.delete(path));
        repository.delete(path);
        java.nio.file.Files.deleteIfExists(path);
    }

    /**
     * @return the root usages of the files that use the needle; a file that has moved since it was indexed is left out
     */
    private Set<Usage> roots(final Path needle) {
        return repository.find(needle).stream()
                .map(UsageIndex::root)
                .filter(root -> java.nio.file.Files.exists(Paths.get(root.location())))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Only the first write handler that supports the cursor writes it.
     */
    private void write(final Cursor<Path> cursor) throws IOException {
        for (final FileWriteHandler<?> handler : writeHandlers) {
            if (handler.supports(cursor)) {
                handler.write(cursor);
                return;
            }
        }
    }

    private Path toPath(final Token<?> token) {
        // Functions are tried in registration order, and the first non-null PathToken wins.
        for (final Function<Token<?>, PathToken> tokenFunction : tokenFunctions) {
            final PathToken path = tokenFunction.apply(token);
            if (path != null) {
                return path.value();
            }
        }
        throw new IllegalArgumentException("Unsupported token " + token);
    }
}
