/*
 * Opens a URI in the user's browser for the Keycloak installed-app login, falling back step by
 * step. On Linux without Desktop browse support it first tries xdg-open. Otherwise, or when that
 * does not succeed, it calls the inherited browse, and on IOException it opens a temporary HTML
 * redirect page. The listener gets the URI when an exception escapes these attempts, and on every
 * call from the third until resetClickCount.
 */
package com.solrevex.extension.saas_migration.migrationgui.cards.provider;

import com.solrevex.tools.TempFileTools;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.lang3.SystemUtils;
import org.keycloak.adapters.installed.KeycloakInstalled;

/**
 * A {@link KeycloakInstalled.DesktopProvider} with a fallback solution when Desktop.browse(...) is not working.
 */
public class SolreVexDesktopProvider extends KeycloakInstalled.DesktopProvider {
    private final Consumer<URI> browseFailedListener;
    private int browseCalledCount = 0;

    public SolreVexDesktopProvider(final Consumer<URI> browseFailedListener) {
        this.browseFailedListener = Objects.requireNonNull(browseFailedListener);
    }

    @Override
    public void browse(final URI uri) throws IOException {
        ++browseCalledCount;
        // From the third call on (count 3, 4, ...) the listener is told first, but the browse
        // attempts still run.
        if (browseCalledCount >= 3) {
            browseFailedListener.accept(uri);
        }

        try {
            try {
                // Exceptions caught below fall through to super.browse; an IOException from the
                // command line path is not caught there and reaches the outer catch.
                if (SystemUtils.IS_OS_LINUX && (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))) {
                    if (openInBrowserWithCommandLine(uri)) {
                        return;
                    }
                }
            } catch (final InterruptedException | IllegalThreadStateException | SecurityException | IndexOutOfBoundsException exception) {
                // we will try with the super call again.
            }

            try {
                super.browse(uri);
            } catch (final IOException exception) {
                openInBrowserWithTempFile(uri);
            }
        } catch (final Exception exception) {
            // Any exception escaping the attempts, including an IOException from the temp-file
            // page, hands the URI to the listener instead of propagating.
            browseFailedListener.accept(uri);
        }
    }

    public void resetClickCount() {
        browseCalledCount = 0;
    }


    private static void openInBrowserWithTempFile(final URI uri) throws IOException {
        File tempFile = TempFileTools.createTempFile("rmredirect", ".html").toFile();
        Files.writeString(
                tempFile.toPath(),
                String.format(
                        """
                                <!DOCTYPE html>
                                <html><meta http-equiv="refresh" content="0; URL=%s"><body>You are redirected to %s</body></html>""",
                        uri.toString(), uri.toString()
                ));
        Desktop.getDesktop().browse(tempFile.toURI());
    }

    private static boolean openInBrowserWithCommandLine(final URI uri) throws InterruptedException, IOException {
        // If the output of which lacks xdg-open, it is not installed, and returning false sends
        // the caller on to super.browse.
        final Process detectXDG = new ProcessBuilder("which", "xdg-open").start();
        try (InputStream in = detectXDG.getInputStream()) {
            String response = new String(in.readAllBytes());
            detectXDG.destroy();
            if (!response.contains("xdg-open")) {
                return false;
            }

            // open the uri in the default browser
            final Process openBrowser = new ProcessBuilder("xdg-open", uri.toString()).start();
            // Blocks until xdg-open exits; only exit code 0 counts as success.
            return openBrowser.waitFor() == 0;
        }
    }
}
