// Stand-in for the SolreVex Studio core: building small HTML snippets.
package com.solrevex.tools;

import com.solrevex.tools.container.Pair;

public final class HTMLStringUtils {

	private HTMLStringUtils() {}

	public static String open(String tag) {
		return "<" + tag + ">";
	}

	public static String close(String tag) {
		return "</" + tag + ">";
	}

	public static String brTag() {
		return "<br/>";
	}

	public static String bold(String text) {
		return encloseInTag("b", text);
	}

	public static String italic(String text) {
		return encloseInTag("i", text);
	}

	public static String paragraph(String text) {
		return encloseInTag("p", text);
	}

	public static String encloseInHtml(String text) {
		return encloseInTag("html", text);
	}

	@SafeVarargs
	public static String encloseInSpan(String text, Pair<String, String>... styles) {
		return encloseInTag("span", text, styles);
	}

	/** The text in the tag; each pair becomes one entry of the tag's style attribute. */
	@SafeVarargs
	public static String encloseInTag(String tag, String text, Pair<String, String>... styles) {
		StringBuilder builder = new StringBuilder("<").append(tag);
		if (styles.length > 0) {
			builder.append(" style=\"");
			for (Pair<String, String> style : styles) {
				builder.append(style.getFirst()).append(": ").append(style.getSecond()).append(";");
			}
			builder.append("\"");
		}
		return builder.append(">").append(text).append(close(tag)).toString();
	}
}
