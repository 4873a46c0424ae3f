// Stand-in for the SolreVex Studio core: the condition on an edge of a decision tree.
package com.solrevex.operator.learner.tree;

import java.io.Serializable;

import com.solrevex.example.Example;

public interface SplitCondition extends Serializable {

	String getAttributeName();

	boolean test(Example example);
}
