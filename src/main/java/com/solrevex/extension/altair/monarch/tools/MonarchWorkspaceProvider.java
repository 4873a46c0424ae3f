/*
 * Implemented by operators that hold a Monarch workspace. Found by walking an operator's parents,
 * it supplies the executable, the workspace file, the password connection, metadata and an
 * updating flag.
 */
package com.solrevex.extension.altair.monarch.tools;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.extension.altair.monarch.metadata.MonarchWorkspaceMetaData;
import com.solrevex.operator.OperatorException;

import java.io.File;

public interface MonarchWorkspaceProvider {

	File monarchExe() throws OperatorException;
	File monarchWorkSpace() throws OperatorException;
	ConnectionInformation monarchWorkSpacePW() throws OperatorException;
	MonarchWorkspaceMetaData monarchWorkSpaceMD();

	boolean updating();
}
