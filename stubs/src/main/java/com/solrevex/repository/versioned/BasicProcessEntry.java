// Stand-in for the SolreVex Studio core: a process stored as a file of a repository on disk.
package com.solrevex.repository.versioned;

import com.solrevex.repository.ProcessEntry;

public interface BasicProcessEntry extends ProcessEntry {
}
