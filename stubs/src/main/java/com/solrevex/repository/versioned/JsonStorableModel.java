// Stand-in for the SolreVex Studio core: a model that a repository stores as a JSON document.
package com.solrevex.repository.versioned;

public interface JsonStorableModel extends JsonStorableIOObject {
}
