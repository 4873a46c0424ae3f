// Stand-in for the SolreVex Studio core: decides whether an example is kept in a conditioned example set.
package com.solrevex.example.set;

import java.io.Serializable;

import com.solrevex.example.Example;

public interface Condition extends Serializable {

	boolean conditionOk(Example example);
}
