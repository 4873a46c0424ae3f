// Stand-in for the SolreVex Studio core: the syntax a text parameter's editor highlights.
package com.solrevex.parameter;

public enum TextType {
	PLAIN, XML, HTML, SQL, JAVA, GROOVY, PYTHON, R, JSON
}
