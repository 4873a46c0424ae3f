// Stand-in for the SolreVex Studio core: where a process is stored (a file or a repository entry).
package com.solrevex;

public interface ProcessLocation {
}
