// Stand-in for the SolreVex Studio core: a model made of inner models.
package com.solrevex.operator.learner.meta;

import java.util.List;

import com.solrevex.operator.Model;

public interface MetaModel extends Model {

	List<? extends Model> getModels();
}
