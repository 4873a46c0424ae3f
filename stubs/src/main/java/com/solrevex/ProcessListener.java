// Stand-in for the SolreVex Studio core: told when a process run starts and ends, and around each operator.
package com.solrevex;

import com.solrevex.operator.Operator;

public interface ProcessListener {

	void processStarts(Process process);

	void processStartedOperator(Process process, Operator operator);

	void processFinishedOperator(Process process, Operator operator);

	void processEnded(Process process);
}
