// Stand-in for the SolreVex Studio core: a setup problem found at a port.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ports.Port;

public interface MetaDataError extends ProcessSetupError {

	Port getPort();
}
