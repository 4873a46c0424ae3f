package com.solrevex.extension.processdefined.browser;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.tools.LogService;
import com.teamdev.jxbrowser.js.JsAccessible;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.logging.Level;

/**
 *  Callback adapter used to update values of content panel
 *
 */
@JsAccessible
public class CallbackAdapter {


	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Stays null until update() or initialGet() sets it, so getValues() may return null before
	 * then.
	 */
	private List<Object[]> values;

	private Supplier<List<Object[]>> valuesSupplier;

	public CallbackAdapter(List<Object[]> values) {
		this.values = values;
	}

	/**
	 * Initiate the adapter with a supplier of data accessed on first "initialGet" request by frontend.
	 *
	 * @param valuesSupplier
	 * 		the data supplier
	 */
	public CallbackAdapter(Supplier<List<Object[]>> valuesSupplier) {
		this.valuesSupplier = valuesSupplier;
	}

	public void update(String values) {
		try {
			// Expects a JSON array of arrays. On a parse error the previous values are kept.
			Object[][] strings = MAPPER.readValue(values, Object[][].class);
			this.values = Arrays.asList(strings);
		} catch (IOException e) {
			LogService.getRoot().log(Level.WARNING, "Failed to update values coming from react component", e);
		}
	}

	public String initialGet() {
		// initialize values with supplier if there is one and no values were set before
		if (values == null && valuesSupplier != null) {
			values = valuesSupplier.get();
		}
		// make sure it never returns null
		if (values == null) {
			values = Collections.emptyList();
		}

		try {
			return MAPPER.writeValueAsString(values);
		} catch (JsonProcessingException e) {
			LogService.getRoot().log(Level.WARNING, "Failed to map values for react component to String", e);
			// Falls back to an empty JSON array so the frontend always receives valid JSON.
			return "[]";
		}
	}

	public List<Object[]> getValues() {
		return values;
	}

	/**
	 * Only the supplier is dropped; values stay readable.
	 */
	void destroy() {
		valuesSupplier = null;
	}
}
