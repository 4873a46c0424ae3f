package com.solrevex.extension.datastructure.dataquality.backend.interfaces;

import com.solrevex.extension.datastructure.dataquality.backend.dto.FixConfigurationDto;
import com.solrevex.extension.datastructure.dataquality.backend.types.QualityFixType;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.ports.OutputPort;

/** A fix of a quality issue: it adds the operators that mend the data to a process. */
public interface FixCreator<C extends FixConfigurationDto> {

	QualityFixType getKey();

	String getName();

	String getDescription();

	/** The fix as text: its key, name, description and configuration. */
	String getResultInfos();

	/** Adds the fix's operators after the port and returns the port that delivers the mended data. */
	OutputPort updateProcess(ExecutionUnit process, OutputPort previousOutputPort) throws OperatorCreationException;

	void configureFix(C configuration);

	C getConfigurationDto();

	void useDefaultConfiguration();
}
