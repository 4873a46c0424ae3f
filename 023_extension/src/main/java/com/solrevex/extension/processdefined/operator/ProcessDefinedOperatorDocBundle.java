package com.solrevex.extension.processdefined.operator;

import com.solrevex.extension.processdefined.CustomOperatorTemplate;
import com.solrevex.tools.documentation.OperatorDocBundle;
import com.solrevex.tools.documentation.OperatorDocumentation;

import java.util.ArrayList;
import java.util.List;

/**
 * Operator doc bundle for the documentation and tags of process-defined operators.
 *
 */
public class ProcessDefinedOperatorDocBundle extends OperatorDocBundle {

	private final OperatorDocumentation documentation;

	/**
	 * Creates a new bundle for the given operator with given docu infos
	 *
	 * @param key
	 * 		the operator key, not {@code null}
	 * @param template
	 * 		the template with the meta infos, not {@code null}
	 */
	public ProcessDefinedOperatorDocBundle(String key, CustomOperatorTemplate template) {
		documentation = new OperatorDocumentation(key);
		documentation.setName(template.getName());
		documentation.setShortName(template.getName());
		List<String> tags = new ArrayList<>();
		// The fixed tag always comes first, then the template's own tags. Duplicates are not
		// removed.
		tags.add("process_defined");
		tags.addAll(template.getDocuInfos().getTags());
		documentation.setTags(tags);
		documentation.setDocumentation(template.getDescription());
		documentation.setSynopsis(template.getSynopsis());
	}

	@Override
	protected Object handleGetObject(String key) {
		// Every key returns the same documentation, since the bundle serves a single operator.
		return documentation;
	}
}
