/*
 * A child-first class loader that keeps, per thread, a stack of registered database handlers and
 * resolves native libraries against the library paths of the handler on top. Registering a handler
 * returns a callback that removes it again and drops the thread's stack once it is empty. An
 * optional supplier decides whether UCP updates are prevented, and jar cache files come from the
 * connection file utilities.
 */
package com.solrevex.extension.jdbc.connection;

import com.solrevex.connection.ConnectionInformationFileUtils;
import com.solrevex.extension.jdbc.tools.jdbc.DatabaseHandler;
import com.solrevex.tools.classloader.DynamicChildFirstURLClassLoader;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.Stack;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.jar.JarFile;

public class ConnectionIsolationClassLoader extends DynamicChildFirstURLClassLoader {

    /**
     * Each thread has its own stack, created lazily on first registration, so handlers registered
     * on one thread never affect library lookup on another.
     */
    private final ThreadLocal<Stack<DatabaseHandler>> connectedStack = new ThreadLocal<>();
    private BooleanSupplier checkUCPPrevention;

    public ConnectionIsolationClassLoader(URL[] urls) {
        super(urls);
    }

    public ConnectionIsolationClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    public ConnectionIsolationClassLoader(URL[] urls, ClassLoader parent, URLClassLoader buildupLoader) {
        this(urls, parent, buildupLoader, null);
    }

    public ConnectionIsolationClassLoader(final URL[] urls, ClassLoader parent, final URLClassLoader buildupLoader, BooleanSupplier checkUCPPrevention) {
        super(urls, parent, buildupLoader);
        this.checkUCPPrevention = checkUCPPrevention;
    }

    public Consumer<DatabaseHandler> registerDBHandler(DatabaseHandler dbHandler) {
        Stack<DatabaseHandler> stackedHandlers = connectedStack.get();
        if (stackedHandlers == null) {
            stackedHandlers = new Stack<>();
            connectedStack.set(stackedHandlers);
        }
        stackedHandlers.push(dbHandler);
        // indexOf uses equals and returns the first match, so this is the pushed position unless
        // an equal handler is already lower in the stack; pushing b onto [a] gives index 1.
        int index = stackedHandlers.indexOf(dbHandler);
        return (DatabaseHandler handler) -> {
            Stack<DatabaseHandler> currentHandlers = connectedStack.get();
            if (currentHandlers == null) {
                return;
            }
            if (index >= currentHandlers.size()) {
                return;
            }
            DatabaseHandler dbhAtIndex = currentHandlers.get(index);
            // Removal needs the same instance at the captured index: after pushing a (0) and b
            // (1), removing a shifts b to 0, so b's callback sees index 1 ≥ size 1 and leaves b in
            // place.
            if (dbhAtIndex == handler) {
                currentHandlers.remove(index);
            }
            if (currentHandlers.isEmpty()) {
                connectedStack.remove();
            }
        };
    }

    protected boolean preventUCPUpdate(final String path, final ClassLoader classLoader) {
        // A null supplier means updates are never prevented; path and classLoader are not
        // consulted.
        return checkUCPPrevention != null && checkUCPPrevention.getAsBoolean();
    }

    @Override
    protected String findLibrary(final String libname) {
        // Only the most recently registered handler's paths are searched, and a thread without a
        // stack yields null.
        List<Path> libPaths = Optional.ofNullable(connectedStack.get()).map(Stack::peek).map(DatabaseHandler::getLibPaths).orElse(null);
        if (libPaths == null || libPaths.isEmpty()) {
            return null;
        }
        // "foo" maps to the platform file name, such as libfoo.so on Linux; the first existing
        // match in list order wins, and null leaves the JVM to its default search.
        String libraryFileName = System.mapLibraryName(libname);
        for (Path libPath : libPaths) {
            libPath = libPath.resolve(libraryFileName);
            if (Files.exists(libPath)) {
                return libPath.toAbsolutePath().toString();
            }
        }

        return null;
    }

    /**
     * Gets or creates the cache files for the given jar file.
     *
     * @throws IOException
     * 		The cache file could not be created
     */
    protected List<Path> getOrCreateCacheFiles(JarFile jarFile) throws IOException {
        Path driverPath = Paths.get(jarFile.getName());
        return ConnectionInformationFileUtils.getOrCreateCacheFiles(driverPath);
    }

}
