// Stand-in for the SolreVex Studio core: a repository entry that holds data (a process or a stored object), not a folder.
package com.solrevex.repository;

public interface DataEntry extends Entry {
}
