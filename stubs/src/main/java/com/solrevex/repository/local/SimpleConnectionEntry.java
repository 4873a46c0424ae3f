// Stand-in for the SolreVex Studio core: a connection stored in a local repository folder.
package com.solrevex.repository.local;

import com.solrevex.repository.ConnectionEntry;

public interface SimpleConnectionEntry extends ConnectionEntry {
}
