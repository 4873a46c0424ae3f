package com.solrevex.extension.operator.simulation;

import Jama.Matrix;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Statistics;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.table.NumericRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.Writers;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.visualization.dependencies.NumericalMatrix;
import com.solrevex.tools.RandomGenerator;

import java.util.Arrays;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.CholeskyDecomposition;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.NonPositiveDefiniteMatrixException;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.correlation.Covariance;

/**
 * Can be learned from data or to generate data. Uses an correlated normal
 * distribution of the numerical attributes for learning and data generation.
 *
 */

public class CorrelatedNormalDistributionModel extends SimulationModel implements SimulationModelJsonStorable {

	/**
	 * Version
	 */
	private static final long serialVersionUID = -579489501264970612L;

	// The mean of the gaussian distribution
	private double[] mu;

	// The choleski decomposition
	private double[][] storedL;
	// The choleski decomposition, inverted
	private double[][] storedInveseL;
	// the covariance Matrix
	private double[][] storedCovariancematrix;

	// values that have been converted for the target function
	private double[] Z_target;
	
	// needed for serializable
	protected CorrelatedNormalDistributionModel() {}

	// use this
	public CorrelatedNormalDistributionModel(Context context, IOTable iotable) {
		super(context, iotable);
	}

	@Override
	public void learn(Table table) throws OperatorException {
		setRegulars(table);
		// Constants change the learned state, because only the constants path stores the inverse
		// of L. generateData has to see the same constant set as learn did, or storedInveseL is
		// still null.
		if (mapOfConstants.isEmpty()) {
			learnWithOutConstants(table);
		} else {
			learnWithConstants(table);
		}
	}

	@Override
	public IOTable generateData(int sampleSize, RandomGenerator random) throws OperatorException {
		if (mapOfConstants.isEmpty()) {
			return generateDataWithoOutConstants(sampleSize, random);
		} else {
			return generateDataWithConstants(sampleSize, random);
		}
	}

	/**
	 * Calculates the mean, the covariance matrix and its Cholesky decomposition
	 * of the attributes in the table.
	 */
	private void learnWithOutConstants(Table table) throws OperatorException {

		mu = this.getStatistics(table, Statistics.Statistic.MEAN);
		double[][] data = getData(table);

		// calculate the covariance
		Covariance covariance = new Covariance(data);
		// Rows are taken as observations and columns as variables, with the n-1 divisor. Fewer
		// than two rows makes Covariance throw.
		RealMatrix covarianceMatrix = covariance.getCovarianceMatrix();

		// Calculate the cholesky-decomposition.
		RealMatrix L;

		try {
			// Cholesky needs a positive definite matrix. A column with zero variance makes it
			// throw here.
			CholeskyDecomposition choleskyDecomposition = new CholeskyDecomposition(covarianceMatrix);
			L = choleskyDecomposition.getL();
		} catch (NonPositiveDefiniteMatrixException npdm) {
			throw new OperatorException(
					"Tried to decompose the covariance matrix. Failed because the Matrix was not positive definite. ");
		}

		// store the matrices inside the class
		storedL = L.getData();
		storedCovariancematrix = covarianceMatrix.getData();

	}

	private void learnWithConstants(Table table) throws OperatorException {

		double[][] data = getData(table);

		mu = getStatistics(table, Statistics.Statistic.MEAN);

		// calculate the covariance
		Covariance covariance = new Covariance(data);
		RealMatrix covarianceMatrix = covariance.getCovarianceMatrix();

		RealMatrix L;

		// Calculate the cholesky-decomposition.
		try {
			CholeskyDecomposition choleskyDecomposition = new CholeskyDecomposition(covarianceMatrix);
			L = choleskyDecomposition.getL();
		} catch (NonPositiveDefiniteMatrixException npdm) {
			throw new OperatorException(
					"Tried to decompose the covariance matrix. Failed because the Matrix was not positive definite. ");
		}
		// L is lower triangular with a positive diagonal, so it is invertible. Its inverse maps
		// x-mu back to standard normal Z.
		RealMatrix inverseL = new LUDecomposition(L).getSolver().getInverse();

		// store the matrices inside the class
		this.storedInveseL = inverseL.getData();
		this.storedL = L.getData();
		this.storedCovariancematrix = covarianceMatrix.getData();
	}

	private IOTable generateDataWithConstants(int sampleSize, RandomGenerator random) {

		NumericRowWriter nrw = Writers.realRowWriter(getRegularNames(), false);

		// Calculate the Z_target vector
		int i = 0;
		// Entries follow getRegularNames order, which matches mu. Free attributes get a delta of
		// 0.
		double[] delta = new double[mu.length];
		for (String regularName : getRegularNames()) {
			if (mapOfConstants.containsKey(regularName)) {
				delta[i] = mapOfConstants.get(regularName) - mu[i];
			} else {
				delta[i] = 0;
			}
			i++;
		}

		RealMatrix inverseL = new Array2DRowRealMatrix(storedInveseL);

		// Z_target = inverse(L)*(x_target-mu)
		this.Z_target = inverseL.operate(delta);

		for (double h : Z_target) {
			log(Double.toString(h), 5);
		}

		// make a copy of the matrix L;

		RealMatrix L = new Array2DRowRealMatrix(storedL);

		// generate for each variable with an N(0,1) distribution
		// and generate the actual rows

		for (int exampleId = 0; exampleId < sampleSize; exampleId++) {
			nrw.move();
			// modify Z with the target vector.
			double[] Z = Arrays.copyOf(Z_target, Z_target.length);
			int attributeCounter = 0;
			for (String regular : getRegularNames()) {
				// Constant positions keep Z_target and free positions get fresh N(0,1) values.
				// This only holds the constants fixed because setRegulars puts them first. L is
				// lower triangular, so those rows of L*Z read only constant Z entries. For
				// example, with L=[[a,0],[b,d]] and the constant c first, Z0=(c-mu0)/a gives
				// x0=a*Z0+mu0=c.
				if (!mapOfConstants.containsKey(regular)) {
					// get a random Gaussian Value
					Z[attributeCounter] = random.nextGaussian();
				}
				attributeCounter++;
			}

			// x=L*Z+mu --> x = L * Z_target + mu
			double[] Lz = L.operate(Z);
			for (int regularId = 0; regularId < nrw.width(); regularId++) {
				nrw.set(regularId, mu[regularId] + Lz[regularId]);
			}
		}
		return new IOTable(nrw.create());
	}

	/**
	 * With independent standard normal z, x=L*z+mu has mean mu and covariance L*L^T, which is the
	 * learned covariance matrix.
	 */
	private IOTable generateDataWithoOutConstants(int sampleSize, RandomGenerator random) {

		// make a new row writer
		NumericRowWriter nrw = Writers.realRowWriter(getRegularNames(), false);

		// make a copy of the matrix L;
		RealMatrix L = new Array2DRowRealMatrix(storedL);

		// generate for each variable with an N(0,1) distribution
		// and generate the actual rows

		for (int exampleId = 0; exampleId < sampleSize; exampleId++) {
			nrw.move();
			// setup vector with gaussian values
			double[] x = new double[nrw.width()];

			for (int i = 0; i < nrw.width(); i++) {
				// get a random Gaussian Value (mean=0, variance=1)
				x[i] = random.nextGaussian();
			}

			// x=L*x+mu
			double[] Lx = L.operate(x);
			for (int i = 0; i < nrw.width(); i++) {
				nrw.set(i, mu[i] + Lx[i]);
			}
		}
		return new IOTable(nrw.create());
	}

	/**
	 * Rows and columns follow the regular order. They are labelled by index, not by attribute
	 * name.
	 */
	public NumericalMatrix getL() {

		RealMatrix l = new Array2DRowRealMatrix(storedL);
		Matrix m = new Matrix(l.getData());

		String[] names = new String[getRegularNames().size()];

		for (int i = 0; i < names.length; i++) {
			names[i] = String.valueOf(i);
		}
		return new NumericalMatrix("L", names, m, false);

	}

	public NumericalMatrix getCovariance() {

		RealMatrix covarianceMatrix = new Array2DRowRealMatrix(storedCovariancematrix);
		Matrix m = new Matrix(covarianceMatrix.getData());

		String[] names = new String[getRegularNames().size()];

		for (int i = 0; i < names.length; i++) {
			names[i] = String.valueOf(i);
		}
		return new NumericalMatrix("Covariance Matrix", names, m, false);

	}

	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();

		sb.append("Simulation Builder using a correlated normal distribution \n");

		sb.append("Parameters (Name, Mean): \n");

		int i = 0;
		for (String attName : getRegularNames()) {
			// mu is indexed in the same order as getRegularNames.
			sb.append(attName).append("\t").append(mu[i]).append("\n");
			i++;
		}

		return sb.toString();
	}
}
