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

/**
 * Generic Operator class for all Operators with temporary definition.
 *
 */
public class TempProcessDefinedOperator extends AbstractProcessDefinedOperator {

	private final BinaryEntry repoEntry;

	/**
	 * Creates a new Object. Used by SolreVex.
	 *
	 * @param description
	 * 		the operator description, not {@code null}
	 */
	public TempProcessDefinedOperator(OperatorDescription description) {
		super(description);
		// The repository entry is only available from a TempCustomOperatorDescription.
		if (!(description instanceof TempCustomOperatorDescription)) {
			throw new IllegalArgumentException("not custom operator description");
		}
		repoEntry = ((TempCustomOperatorDescription) description).getRepoEntry();
		start();
	}

	@Override
	public String getPathForError() {
		return repoEntry.getName();
	}

	/**
	 * Reads the template from the repo entry.
	 *
	 * @return the template
	 * @throws IOException
	 * 		if the resource could not be found or the template could not be created
	 */
	@Override
	public CustomOperatorTemplate loadTemplate() throws IOException {
		if (repoEntry != null) {
			// The entry is read again on each call, so changes to it show up in the next loaded
			// template.
			try (InputStream resourceInputStream = repoEntry.openInputStream()) {
				return new CustomOperatorTemplate(resourceInputStream);
			} catch (SAXException e) {
				throw new IOException("Cannot parse defining xml': " + e, e);
			} catch (RepositoryException e) {
				throw new IOException(e.getMessage());
			}
		}
		return null;
	}


	/**
	 * Creates a temporary {@link OperatorDescription} for the given entry and registers it. This allows to
	 * register custom operators without restart of the application.
	 *
	 * @param customOpEntry
	 *         The folder entry of the custom operator
	 * @throws OperatorCreationException
	 *         if an error occurs
	 */
	public static void register(BinaryEntry customOpEntry) throws OperatorCreationException, IOException, SAXException, RepositoryException {
		Plugin cusopPlugin = Plugin.getPluginByExtensionId("rmx_process_defined_operators");
		String shortName = customOpEntry.getName();
		// For example, "My Operator.cusop" becomes "My Operator" before snake-casing.
		String nameWithoutExtension = shortName.replace(".cusop", "");
		// Entries whose names map to the same key replace each other's registration.
		String key = ProcessDefinedOperators.toSnakeCase(nameWithoutExtension);
		CustomOperatorTemplate template;
		try (InputStream inputStream = customOpEntry.openInputStream()) {
			template = new CustomOperatorTemplate(inputStream);
		}
		ProcessDefinedOperatorDocBundle bundle = new ProcessDefinedOperatorDocBundle(key, template);
		// The default icon is used when the template names none.
		String iconName = template.getIcon() == null ? "painters_palette.png" : template.getIcon();
		String fullyQualifiedGroupKey = "extensions." + cusopPlugin.getName() + ".temporary_operators";
		TempCustomOperatorDescription description = new TempCustomOperatorDescription(fullyQualifiedGroupKey,
				key,
				template.getSubprocessInfos().isEmpty() ? TempProcessDefinedOperator.class : TempSubProcessDefinedOperator.class,
				null, iconName, cusopPlugin, bundle, customOpEntry);
		// Cached under the key before the description is registered.
		CustomOperatorCache.TEMPLATE_CACHE.put(description.getKey(), template);
		// reset the cached process if the operator is already registered
		if (OperatorService.getOperatorKeys().contains(description.getKey())) {
			CustomOperatorCache.PROCESS_CACHE.put(description.getKey(), null);
		}
		// Unregistering first lets the same key be registered again when the entry is updated.
		OperatorService.unregisterOperator(description);
		OperatorService.registerOperator(description, null);
	}
}
