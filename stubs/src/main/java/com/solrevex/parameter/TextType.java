// Stand-in for the SolreVex Studio core: the kind of text a text parameter holds (for its editor).
package com.solrevex.parameter;

public enum TextType {
	PLAIN, XML, HTML, SQL, JAVA, GROOVY, PYTHON, R, JSON
}
