// Stand-in for the SolreVex Studio core: an IOObject that a repository stores as a JSON document.
package com.solrevex.repository.versioned;

import com.solrevex.operator.IOObject;

public interface JsonStorableIOObject extends IOObject {
}
