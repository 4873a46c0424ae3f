/*
 * Wraps the scikit-learn GaussianMixture estimator as an unsupervised operator by handing a JSON
 * description and a Python script to the PythonLearner base. The JSON declares the accepted
 * inputs, the tunable parameters with their defaults and a single table output. The script's
 * rm_train fits the mixture and reports its BIC, and rm_apply scores new rows with the fitted
 * model.
 */
package com.solrevex.extension.solrevex_sklearn;

import com.solrevex.extension.pythonscripting.operator.PythonLearner;
import com.solrevex.operator.OperatorDescription;

/**
 * Holds no state of its own; all behaviour comes from the description and script passed up in the
 * constructor.
 */
public class GaussianMixtureModel extends PythonLearner {

	public GaussianMixtureModel(OperatorDescription description) {
		// The parameter names match GaussianMixture keyword arguments, which rm_train unpacks with
		// **params, so renaming one or adding one the estimator lacks would make fitting fail. The
		// Performance table holds one row, at index 1, with the model's BIC on the training data,
		// where lower means a better fit. rm_apply returns score_samples, the per-row
		// log-likelihood under the mixture, as column Anomaly_Score, so lower values mark less
		// typical rows.
		super(description, "{\r\n" + 
				"  \"name\" : \"Gaussian Mixture Model \",\r\n" + 
				"  \"dropSpecial\" : true,\r\n" + 
				"  \"capabilities\" : [ \"numerical attributes\", \"unlabeled\" ],\r\n" + 
				"  \"parameters\" : [ {\r\n" + 
				"    \"name\" : \"n_components\",\r\n" + 
				"    \"type\" : \"integer\",\r\n" + 
				"    \"description\" : \"The number of mixture components.\",\r\n" + 
				"    \"value\" : 2\r\n" + 
				"  }, {\r\n" + 
				"    \"name\" : \"covariance_type\",\r\n" + 
				"    \"type\" : \"category\",\r\n" + 
				"    \"description\" : \"Describing the type of covariance parameters to use\",\r\n" + 
				"    \"categories\" : [ \"full\", \"tied\", \"diag\", \"spherical\" ],\r\n" + 
				"    \"value\" : \"full\"\r\n" + 
				"  }, {\r\n" + 
				"    \"name\" : \"tol\",\r\n" + 
				"    \"type\" : \"real\",\r\n" + 
				"    \"description\" : \"The convergence threshold. EM iterations will stop when the lower bound average gain is below this threshold.\",\r\n" + 
				"    \"value\" : 0.001\r\n" + 
				"  }, {\r\n" + 
				"    \"name\" : \"reg_covar\",\r\n" + 
				"    \"type\" : \"real\",\r\n" + 
				"    \"description\" : \"Non-negative regularization added to the diagonal of covariance. Allows to assure that the covariance matrices are all positive.\",\r\n" + 
				"    \"value\" : 0.2\r\n" + 
				"  }, {\r\n" + 
				"    \"name\" : \"max_iter\",\r\n" + 
				"    \"type\" : \"integer\",\r\n" + 
				"    \"description\" : \"The number of EM iterations to perform.\",\r\n" + 
				"    \"value\" : 100\r\n" + 
				"  }, {\r\n" + 
				"    \"name\" : \"n_init\",\r\n" + 
				"    \"type\" : \"integer\",\r\n" + 
				"    \"description\" : \"The number of initializations to perform. The best results are kept.\",\r\n" + 
				"    \"value\" : 1\r\n" + 
				"  }, {\r\n" + 
				"    \"name\" : \"init_params\",\r\n" + 
				"    \"type\" : \"category\",\r\n" + 
				"    \"description\" : \"The method used to initialize the weights, the means and the precisions.\",\r\n" + 
				"    \"categories\" : [ \"kmeans\", \"random\" ],\r\n" + 
				"    \"value\" : \"kmeans\"\r\n" + 
				"  }, {\r\n" + 
				"    \"name\" : \"random_state\",\r\n" + 
				"    \"type\" : \"integer\",\r\n" + 
				"    \"description\" : \"The number of base estimators in the ensemble.\",\r\n" + 
				"    \"value\" : 100\r\n" + 
				"  } ],\r\n" + 
				"  \"outputs\" : [ {\r\n" + 
				"    \"name\" : \"Performance\",\r\n" + 
				"    \"type\" : \"table\"\r\n" + 
				"  } ]\r\n" + 
				"}", "import pandas as pd\n" + 
				"from sklearn.mixture import GaussianMixture\n" + 
				"\n" + 
				"\n" + 
				"def rm_train(X, params):\n" + 
				"    print(params)\n" + 
				"    model = GaussianMixture(**params).fit(X)\n" + 
				"    bic_score = model.bic(X)\n" + 
				"    return model, pd.DataFrame({\"BIC\": bic_score},index=[1])\n" + 
				"\n" + 
				"\n" + 
				"def rm_apply(X, model):\n" + 
				"    prediction = pd.DataFrame(model.score_samples(X))\n" + 
				"    prediction.columns = ['Anomaly_Score']\n" + 
				"    return prediction\n" + 
				"");
	}

}
