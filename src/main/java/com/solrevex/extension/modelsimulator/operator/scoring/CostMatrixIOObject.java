package com.solrevex.extension.modelsimulator.operator.scoring;

import com.solrevex.extension.modelsimulator.tools.CostMatrix;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.repository.versioned.JsonStorableIOObject;

/**
 * The IOObject for a {@link CostMatrix}.
 */
public class CostMatrixIOObject extends ResultObjectAdapter implements JsonStorableIOObject {

	/**
	 * Populated by the public constructor, or left unset by the protected no-arg constructor until
	 * JSON restore fills it.
	 */
	private static final long serialVersionUID = 487755683678209529L;
	private CostMatrix costMatrix;


	/**
	 * Instantiates a new Cost Matrix IO object.
	 *
	 * @param costMatrix
	 * 		the cost matrix
	 */
	public CostMatrixIOObject(CostMatrix costMatrix) {
		this.costMatrix = costMatrix;
	}

	/**
	 * Instantiates a new Cost Matrix IO object for json serialization
	 */
	protected CostMatrixIOObject() {

	}

	/**
	 * Gets the cost matrix.
	 *
	 * @return the cost matrix
	 */
	public CostMatrix getCostMatrix() {
		return costMatrix;
	}

	@Override
	public String toString() {
		// Delegates to the matrix, so the object must hold one before it is displayed.
		return costMatrix.toString();
	}

}
