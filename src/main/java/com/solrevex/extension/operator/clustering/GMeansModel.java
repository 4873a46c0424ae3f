/*
 * Wraps a smile G-Means fit as a cluster model. The constructor collects the names of the
 * numerical attributes in their iteration order and copies those columns into a double matrix. It
 * then fits the wrapper and registers one Cluster per cluster found. getClusterAssignments looks
 * those names up again in whatever example set it receives, so scoring data must carry the same
 * attribute names.
 */
package com.solrevex.extension.operator.clustering;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.utility.SmileHelper;
import com.solrevex.operator.clustering.Cluster;
import com.solrevex.operator.clustering.ClusterModel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import smile.clustering.GMeans;

/**
 * This model contains the clustering algorithm
 *
 */
public class GMeansModel extends ClusterModel {
	private static final long serialVersionUID = 1569661072681391907L;
	private GMeansWrapper gmeans;
	private List <String> attributeNames;
	
	public GMeansModel(ExampleSet exampleSet, int maxK, boolean addClusterAsLabel, boolean removeUnknown) {
		super(exampleSet, maxK, addClusterAsLabel, removeUnknown);
		
		Attributes attributes = exampleSet.getAttributes();
		attributeNames = new ArrayList<>();
		List<Attribute> attributeList = new ArrayList<>();
		for(Attribute attribute : attributes) {
			if(attribute.isNumerical()) {
				attributeNames.add(attribute.getName());
				attributeList.add(attribute);
			}
		}
		
		double[][] data = SmileHelper.exampleSetToDoubleArray(exampleSet, attributeList);
		
		gmeans = new GMeansWrapper(data, maxK);
		
		Collection<Cluster> oldClusters = getClusters();
		// Cluster ids run from 0 to getNumClusters()-1; if the fit finds 3 clusters, ids 0, 1 and
		// 2 are added to the collection returned by getClusters().
		for(int i = 0; i < gmeans.getNumClusters(); i++) {
			oldClusters.add(new Cluster(i));
		}
	}
	
	@Override
	public int[] getClusterAssignments(ExampleSet exampleSet) {
		Attributes attributes = exampleSet.getAttributes();
		int[] clusterIds = new int[exampleSet.size()];
		int exampleCounter = 0;
		for(Example example : exampleSet) {
			// There is one slot per training attribute, filled in the training order: with
			// training attributes [a, b], rowData is [value of a, value of b].
			double[] rowData = new double[attributeNames.size()];
			int attributeCounter = 0;
			for(String attributeName : attributeNames) {
				rowData[attributeCounter] = example.getValue(attributes.get(attributeName));
				attributeCounter++;
			}
			clusterIds[exampleCounter] = gmeans.predict(rowData);
			exampleCounter++;
		}
		return clusterIds;
	}
	
	@Override
	public String toString() {
		return gmeans.toString();
	}
	
	/**
	 * Serializable wrapper that persists the fitted cluster state of the smile model.
	 */
	private static class GMeansWrapper extends GMeans {
		private static final long serialVersionUID = 1L;

		public GMeansWrapper(double[][] data, int kmax) {
			super(data, kmax);
		}

		/**
		 * Writes the inherited fields k, y and size after the default fields; readObject must read
		 * them back in exactly this order.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.defaultWriteObject();
		    out.writeInt(k);
		    out.writeObject(y);
		    out.writeObject(size);
		  }

		  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		    in.defaultReadObject();
		    k = in.readInt();
		    y = (int[]) in.readObject();
		    size = (int[]) in.readObject();
		  }
	}
}
