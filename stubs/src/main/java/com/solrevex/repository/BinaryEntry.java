// Stand-in for the SolreVex Studio core: a repository entry holding a file's bytes.
package com.solrevex.repository;

public interface BinaryEntry extends BlobEntry {
}
