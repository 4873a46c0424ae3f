// Stand-in for the SolreVex Studio core: the encoding parameter of operators that read or write text.
package com.solrevex.tools.io;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.UndefinedParameterError;

public final class Encoding {

	public static final String PARAMETER_ENCODING = "encoding";

	public static final String SYSTEM_ENCODING = "SYSTEM";

	private Encoding() {}

	/** The encoding the operator's parameter names; SYSTEM (the default) is the platform's. */
	public static Charset getEncoding(Operator operator) throws UndefinedParameterError {
		String name = operator.isParameterSet(PARAMETER_ENCODING) ? operator.getParameterAsString(PARAMETER_ENCODING) : SYSTEM_ENCODING;
		return SYSTEM_ENCODING.equals(name) ? Charset.defaultCharset() : Charset.forName(name);
	}

	public static List<ParameterType> getParameterTypes(ParameterHandler handler) {
		List<String> names = new ArrayList<>();
		names.add(SYSTEM_ENCODING);
		names.addAll(Charset.availableCharsets().keySet());
		List<ParameterType> types = new ArrayList<>();
		types.add(new ParameterTypeStringCategory(PARAMETER_ENCODING, "The encoding of the text.", names.toArray(new String[0]),
				SYSTEM_ENCODING));
		return types;
	}
}
