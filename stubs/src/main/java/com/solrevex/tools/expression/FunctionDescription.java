// Stand-in for the SolreVex Studio core: the description of an expression function (its text from the GUI texts).
package com.solrevex.tools.expression;

public class FunctionDescription {

	private final String i18nKey;
	private final int numberOfArguments;
	private final int returnType;
	private String groupName = "functions";

	public FunctionDescription(String i18nKey, int numberOfArguments, int returnType) {
		this.i18nKey = i18nKey;
		this.numberOfArguments = numberOfArguments;
		this.returnType = returnType;
	}

	/** A description in the named group of functions. */
	public FunctionDescription(String i18nKey, int numberOfArguments, int returnType, String groupName) {
		this(i18nKey, numberOfArguments, returnType);
		this.groupName = groupName;
	}

	public String getGroupName() {
		return groupName;
	}

	/** The function's name with its arguments, as the GUI texts give it. */
	public String getDisplayName() {
		String name = com.solrevex.tools.I18N.getGUIMessageOrNull("gui.dialog.function." + i18nKey + ".name");
		return name != null ? name : i18nKey + "()";
	}

	public String getI18nKey() {
		return i18nKey;
	}

	/** The number of arguments, -1 for any. */
	public int getNumberOfArguments() {
		return numberOfArguments;
	}

	public int getReturnType() {
		return returnType;
	}
}
