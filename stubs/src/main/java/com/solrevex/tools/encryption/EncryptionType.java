// Stand-in for the SolreVex Studio core: the kinds of encryption keysets the studio keeps per context.
package com.solrevex.tools.encryption;

public enum EncryptionType {
	SYMMETRIC
}
