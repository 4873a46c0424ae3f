package com.solrevex.extension.modelsimulator.tools;

/**
 * Text helpers of the model simulator's views.
 */
public final class StringTools {

	private StringTools() {
	}

	/** The text made safe to place inside HTML font markup (&amp;, &lt;, &gt; and quotes escaped). */
	public static String fontFix(String text) {
		return text == null ? null
				: text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
