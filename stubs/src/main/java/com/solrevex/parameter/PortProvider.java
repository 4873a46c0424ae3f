// Stand-in for the SolreVex Studio core: gives the port a parameter condition looks at.
package com.solrevex.parameter;

import com.solrevex.operator.ports.Port;

public interface PortProvider {

	Port getPort();
}
