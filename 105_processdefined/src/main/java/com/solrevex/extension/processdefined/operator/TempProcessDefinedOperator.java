/*
 * Defines an operator whose definition is read from a repository binary entry. The static register
 * method parses the entry into a CustomOperatorTemplate, builds a TempCustomOperatorDescription
 * that carries the entry, and registers it in a temporary-operators group of the plugin with
 * extension id rmx_process_defined_operators. When the operator is instantiated from that
 * description, the constructor takes the entry back out of it, and loadTemplate re-reads the same
 * entry.
 */
package com.solrevex.extension.processdefined.operator;

import com.solrevex.extension.processdefined.CustomOperatorTemplate;
import com.solrevex.extension.processdefined.ProcessDefinedOperators;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.repository.BinaryEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.plugin.Plugin;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

public class TempProcessDefinedOperator extends AbstractProcessDefinedOperator {

    private final BinaryEntry repoEntry;

    public TempProcessDefinedOperator(OperatorDescription description) {
        super(description);

        // Only descriptions made by register carry the repository entry, so any other description
        // type is rejected here.
        if (!(description instanceof TempCustomOperatorDescription)) {
            throw new IllegalArgumentException("not custom operator description");
        }
        this.repoEntry = ((TempCustomOperatorDescription) description).getRepoEntry();
        start();
    }

    @Override
    protected String getPathForError() {
        return repoEntry.getName();
    }

    @Override
    protected CustomOperatorTemplate loadTemplate() throws IOException {
        // A null entry yields a null template. Parse errors are rethrown as IOException with their
        // cause kept, while repository errors keep only their message.
        if (repoEntry != null) {
            try (InputStream in = repoEntry.openInputStream()) {
                return new CustomOperatorTemplate(in);
            } catch (SAXException e) {
                throw new IOException("Cannot parse defining xml': " + e, e);
            } catch (RepositoryException e) {
                throw new IOException(e.getMessage());
            }
        }
        return null;
    }

    public static void register(BinaryEntry customOpEntry)
            throws OperatorCreationException, IOException, SAXException, RepositoryException {

        Plugin cusopPlugin = Plugin.getPluginByExtensionId("rmx_process_defined_operators");

        String shortName;
        String operatorKey = customOpEntry.getName();

        // String.replace strips every occurrence of ".cusop", not only the suffix. For example,
        // "Scale.cusop" becomes "Scale" before snake-casing.
        shortName = operatorKey.replace(".cusop", "");

        String key = ProcessDefinedOperators.toSnakeCase(shortName);
        CustomOperatorTemplate template;
        try (InputStream in = customOpEntry.openInputStream()) {
            template = new CustomOperatorTemplate(in);
        }

        ProcessDefinedOperatorDocBundle bundle = new ProcessDefinedOperatorDocBundle(key, template);

        String iconName = template.getIcon() == null ? "painters_palette.png" : template.getIcon();

        // For a plugin named "Tools", this gives "extensions.Tools.temporary_operators".
        String fullyQualifiedGroupKey = "extensions." + cusopPlugin.getName() + ".temporary_operators";

        TempCustomOperatorDescription description =
                new TempCustomOperatorDescription(fullyQualifiedGroupKey, key, TempProcessDefinedOperator.class, null, iconName,
                        cusopPlugin, bundle, customOpEntry);

        // remove any previous registration before registering again
        OperatorService.unregisterOperator(description);
        OperatorService.registerOperator(description, null);
    }
}
