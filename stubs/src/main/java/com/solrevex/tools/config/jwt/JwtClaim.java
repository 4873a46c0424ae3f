// Stand-in for the SolreVex Studio core: the claims of a sign-in token that the studio reads.
package com.solrevex.tools.config.jwt;

import java.util.List;

public interface JwtClaim {

	/** The signed-in user's name. */
	String getSub();

	/** The user's groups. */
	List<String> getGrp();

	boolean isAdmin();
}
