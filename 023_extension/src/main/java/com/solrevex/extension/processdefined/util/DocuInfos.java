/*
 * Holds the documentation data for a custom operator: descriptions of input and output ports,
 * tutorial entries and tags, all fixed at construction and exposed only through getters.
 */
package com.solrevex.extension.processdefined.util;

import java.util.List;

public class DocuInfos {

	private final List<PortInfo> inputPortInfos;
	private final List<PortInfo> outputPortInfos;
	private final List<TutorialInfo> tutorialInfos;
	private final List<String> tags;

	/**
	 * Keeps the given lists themselves rather than copies, so changes the caller later makes
	 * through its own references show up in the getters.
	 */
	public DocuInfos(List<PortInfo> inputPortInfos,
					 List<PortInfo> outputPortInfos,
					 List<TutorialInfo> tutorialInfos,
					 List<String> tags) {
		this.inputPortInfos = inputPortInfos;
		this.outputPortInfos = outputPortInfos;
		this.tutorialInfos = tutorialInfos;
		this.tags = tags;
	}

	public List<PortInfo> getInputPortInfos() {
		return inputPortInfos;
	}

	public List<PortInfo> getOutputPortInfos() {
		return outputPortInfos;
	}

	public List<TutorialInfo> getTutorialInfos() {
		return tutorialInfos;
	}

	public List<String> getTags() {
		return tags;
	}

}
