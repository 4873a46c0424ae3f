/*
 * Base for operators whose behaviour comes from a stored process. The loaded process, its template
 * and any setup error are kept as per-instance cache fields that the CustomOperator interface
 * reads and writes. Port metadata is recomputed through customOperatorPorts only when needed, and
 * execution is delegated to doCustomWork. A flag set on clones makes process cloning take the lock
 * of the shared process cache.
 */
package com.solrevex.extension.processdefined.operator;

import com.solrevex.extension.processdefined.CustomOperatorTemplate;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ports.InputPortExtender;
import com.solrevex.operator.ports.OutputPortExtender;
import com.solrevex.parameter.ParameterType;

import java.util.List;

/**
 * Superclass for all {@link CustomOperator CustomOperators} that are defined by a process.
 */
public abstract class AbstractProcessDefinedOperator extends Operator implements CustomOperator {

	/**
	 * Used to transform the metadata at the ports of the operator.
	 */
	protected final CustomOperatorPorts customOperatorPorts;

	private com.solrevex.Process cachedProcess;

	private CustomOperatorTemplate template;

	/**
	 * Null means no setup error has been recorded for this instance.
	 */
	private ProcessSetupError cachedError = null;

	/**
	 * Set only on clones made by cloneOperator; false for instances built directly from a
	 * description.
	 */
	private boolean parallelExecution = false;

	/**
	 * Create an instance of this operator.
	 *
	 * @param description
	 * 		the operator description
	 */
	AbstractProcessDefinedOperator(OperatorDescription description) {
		super(description);
		customOperatorPorts = new CustomOperatorPorts(this);
	}

	@Override
	public Operator asOperator() {
		return this;
	}

	@Override
	public InputPortExtender getInputExtender() {
		return customOperatorPorts.getInputExtender();
	}

	@Override
	public OutputPortExtender getOutputExtender() {
		return customOperatorPorts.getOutputExtender();
	}

	@Override
	public com.solrevex.Process getCachedProcess() {
		return cachedProcess;
	}

	@Override
	public void setCachedProcess(com.solrevex.Process process) {
		this.cachedProcess = process;
	}

	@Override
	public CustomOperatorTemplate getCachedTemplate() {
		return template;
	}

	@Override
	public void setCachedTemplate(CustomOperatorTemplate template) {
		this.template = template;
	}

	@Override
	public ProcessSetupError getCachedError() {
		return cachedError;
	}

	@Override
	public void setCachedError(ProcessSetupError cachedError) {
		this.cachedError = cachedError;
	}

	@Override
	public void handleMetaDataAndPorts() {
		// Metadata is transformed only when the operator is dirty or no metadata is present at the
		// ports yet; otherwise the previous result is kept.
		if (asOperator().isDirty() || !customOperatorPorts.isMetaDataAtPorts()) {
			customOperatorPorts.transform();
		}
	}

	@Override
	protected void performAdditionalChecks() {
		super.performAdditionalChecks();
		CustomOperatorUtils.performAdditionalChecks(this);
	}

	@Override
	public void doWork() throws OperatorException {
		doCustomWork();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Hands the inherited parameter types to the CustomOperator overload, which builds the
		// final list from them.
		return getParameterTypes(super.getParameterTypes());
	}

	@Override
	public com.solrevex.Process preprocessAfterLoading(com.solrevex.Process process) {
		// Clones made for parallel execution clone while holding the shared process cache lock, so
		// cloning does not overlap other code holding that lock; other instances clone without
		// locking.
		if (parallelExecution) {
			synchronized (CustomOperatorCache.PROCESS_CACHE) {
				return process.clone();
			}
		} else {
			return process.clone();
		}
	}

	@Override
	public Operator cloneOperator(String name, boolean forParallelExecution) {
		final AbstractProcessDefinedOperator clone = (AbstractProcessDefinedOperator) super.cloneOperator(name, forParallelExecution);
		// The flag is copied onto the clone so that its preprocessAfterLoading knows whether it
		// must lock.
		clone.parallelExecution = forParallelExecution;
		return clone;
	}

}
