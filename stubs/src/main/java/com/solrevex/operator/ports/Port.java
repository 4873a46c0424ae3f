// Stand-in for the SolreVex Studio core: a named connection point of an operator.
package com.solrevex.operator.ports;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.belt.table.BeltConverter;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.MetaData;

public abstract class Port<T extends Port<T, C>, C extends Port<C, T>> {

	private final Ports<? extends Port> ports;
	private String name;
	private IOObject data;
	private MetaData metaData;
	private boolean locked;
	private final List<ProcessSetupError> errors = new ArrayList<>();

	protected Port(Ports<? extends Port> ports, String name) {
		this.ports = ports;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	public Ports<? extends Port> getPorts() {
		return ports;
	}

	/** Operator name and port name, as used in messages. */
	public String getSpec() {
		PortOwner owner = ports.getOwner();
		return (owner == null ? "" : owner.getName() + ".") + name;
	}

	public abstract boolean isConnected();

	protected void setData(IOObject data) {
		this.data = data;
		changes.changed(this);
	}

	/** Observers are told when the port gets other data. */
	public void addObserver(com.solrevex.tools.Observer<Port> observer, boolean onEDT) {
		changes.addObserver(observer, onEDT);
	}

	public void removeObserver(com.solrevex.tools.Observer<Port> observer) {
		changes.removeObserver(observer);
	}

	private final Changes changes = new Changes();

	private static final class Changes extends com.solrevex.tools.AbstractObservable<Port> {

		void changed(Port port) {
			fireUpdate(port);
		}
	}

	public IOObject getRawData() {
		return data;
	}

	public IOObject getAnyDataOrNull() {
		return data;
	}

	@SuppressWarnings("unchecked")
	public <T extends IOObject> T getData(Class<T> desiredClass) throws UserError {
		if (data == null) {
			throw new UserError(ports.getOwner().getOperator(), 149, getSpec());
		}
		if (!desiredClass.isInstance(data)) {
			IOObject converted = BeltConverter.convertIfPossible(data, desiredClass);
			if (converted != null) {
				return (T) converted;
			}
			throw new UserError(ports.getOwner().getOperator(), 156, data.getClass().getSimpleName(), getName(),
					desiredClass.getSimpleName());
		}
		return (T) data;
	}

	@SuppressWarnings("unchecked")
	public <T extends IOObject> T getDataOrNull(Class<T> desiredClass) throws UserError {
		if (data == null) {
			return null;
		}
		return getData(desiredClass);
	}

	/** The data as the class, or null where the port holds none or data of another class. */
	public <T extends IOObject> T getDataAsOrNull(Class<T> desiredClass) {
		return desiredClass.isInstance(data) ? desiredClass.cast(data) : null;
	}

	public MetaData getMetaData() {
		return metaData;
	}

	@SuppressWarnings("unchecked")
	public <T extends MetaData> T getMetaData(Class<T> desiredClass) throws IncompatibleMDClassException {
		if (metaData == null) {
			return null;
		}
		if (!desiredClass.isInstance(metaData)) {
			throw new IncompatibleMDClassException(this, desiredClass);
		}
		return (T) metaData;
	}

	@SuppressWarnings("unchecked")
	public <T extends MetaData> T getMetaDataAsOrNull(Class<T> desiredClass) {
		return desiredClass.isInstance(metaData) ? (T) metaData : null;
	}

	protected void setMetaData(MetaData metaData) {
		this.metaData = metaData;
	}

	public void clear(int clearFlags) {
		data = null;
		if ((clearFlags & CLEAR_META_DATA) != 0) {
			metaData = null;
		}
		errors.clear();
	}

	public static final int CLEAR_DATA = 1;
	public static final int CLEAR_META_DATA = 2;
	public static final int CLEAR_METADATA_ERRORS = 4;
	public static final int CLEAR_ALL = CLEAR_DATA | CLEAR_META_DATA | CLEAR_METADATA_ERRORS;

	public void freeMemory() {
		data = null;
	}

	public void addError(ProcessSetupError error) {
		errors.add(error);
	}

	public List<ProcessSetupError> getErrors() {
		return errors;
	}

	public void lock() {
		locked = true;
	}

	public void unlock() {
		locked = false;
	}

	public boolean isLocked() {
		return locked;
	}

	@Override
	public String toString() {
		return getSpec();
	}

	/** Rethrows a failure as an operator exception: a helper for the process runner. */
	protected static OperatorException wrap(Exception e) {
		return e instanceof OperatorException ? (OperatorException) e : new OperatorException(e.getMessage(), e);
	}

	/** The meta data as received, without checks. */
	public MetaData getRawMetaData() {
		return metaData;
	}
}
