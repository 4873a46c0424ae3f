/*
 * Metadata for a Gaussian mixture model, used to predict which attributes applying the model adds
 * to an example set. The operator sets the cluster count and the score flags, then applyEffects
 * adds a cluster attribute, one confidence attribute per cluster and, if enabled, score
 * attributes. A cluster count of 0 means the count is not known yet, and a "?" placeholder
 * attribute is added for it.
 */
package com.solrevex.extension.operator.clustering;

import com.solrevex.operator.Model;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.ModelMetaData;

public class GaussianMixtureModelMetaData extends ModelMetaData {
	
	private static final long serialVersionUID = 9149636727518082277L;
	
	/**
	 * 0 stands for an unknown count; the operator sets a value only when BIC optimization is off.
	 */
	private int numberOfClusters = 0;
	private boolean addScore = false;
	private boolean addIndividualScores = false;
	
	public GaussianMixtureModelMetaData() {
	}

	public GaussianMixtureModelMetaData(PredictionModel model, boolean shortend) {
		super(model, shortend);
	}

	public GaussianMixtureModelMetaData(Class<? extends Model> mclass, ExampleSetMetaData trainingSetMetaData) {
		super(mclass, trainingSetMetaData);
	}
	
	@Override
	protected ExampleSetMetaData applyEffects(ExampleSetMetaData emd, InputPort inputPort) {
		emd.addAttribute(new AttributeMetaData("cluster", 4, "cluster"));
		
		// Math.max makes the loop run at least once. With 3 clusters it adds confidence(cluster_0)
		// to confidence(cluster_2). With 0 it adds confidence(cluster_0), then the placeholder
		// below.
		for(int i = 0; i < Math.max(numberOfClusters, 1); i++) {
			String confidenceName = "confidence(cluster_" + i + ")";
			String confidenceRole = "confidence" + "_" + "cluster" + "_" + i;
			emd.addAttribute(new AttributeMetaData(confidenceName, 4, confidenceRole));			
		}
		if(numberOfClusters == 0) {
			String confidenceName = "confidence(cluster_?)";
			String confidenceRole = "confidence" + "_" + "cluster" + "_?";
			emd.addAttribute(new AttributeMetaData(confidenceName, 4, confidenceRole));			
		}
		
		if(this.addScore) {
			emd.addAttribute(new AttributeMetaData("score", "score"));
			
			// Per-component scores are added only when the overall score is enabled too. The count
			// rule is the same as for confidences: with 0 components you get score(component_0)
			// and score(component_?).
			if(this.addIndividualScores) {
				for(int i = 0; i < Math.max(numberOfClusters, 1); i++) {
					String scoreName = "score(component_" + i + ")";
					String scoreRole = "score" + "component" + "_" + i;
					emd.addAttribute(new AttributeMetaData(scoreName, 4, scoreRole));			
				}
				if(numberOfClusters == 0) {
					String scoreName = "score(component_?)";
					String scoreRole = "score" + "component" + "_?";
					emd.addAttribute(new AttributeMetaData(scoreName, 4, scoreRole));			
				}
			}
		}
		
		return emd;
	}
	
	/**
	 * Sets the number of clusters
	 * @param numberOfClusters the numberOfClusters to set
	 */
	public void setNumberOfClusters(int numberOfClusters) {
		this.numberOfClusters = numberOfClusters;
	}
	
	/**
	 * sets a boolean whether an anomaly score will be added
	 * @param addScore the addScore to set
	 */
	public void setAddScore(boolean addScore) {
		this.addScore = addScore;
	}
	
	/**
	 * sets a boolean wheter an anmaly score for each component will be added
	 * @param addIndividualScores the addIndividualScores to set
	 */
	public void setAddIndividualScores(boolean addIndividualScores) {
		this.addIndividualScores = addIndividualScores;
	}

}
