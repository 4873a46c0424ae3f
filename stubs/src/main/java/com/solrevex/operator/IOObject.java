// Stand-in for the SolreVex Studio core: an object that travels between operator ports.
package com.solrevex.operator;

import java.io.Serializable;

public interface IOObject extends Serializable {

	String getSource();

	void setSource(String source);

	IOObject copy();

	Annotations getAnnotations();
}
