// Stand-in for the SolreVex Studio core: the repository of a legacy database connection (none is held here).
package com.solrevex.repository.internal.db;

import com.solrevex.repository.Repository;

public interface DBRepository extends Repository {
}
