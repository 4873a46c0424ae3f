// Stand-in for the SolreVex Studio core: hands over the port that a parameter belongs to.
package com.solrevex.parameter;

import com.solrevex.operator.ports.Port;

public interface PortProvider {

	Port getPort();
}
