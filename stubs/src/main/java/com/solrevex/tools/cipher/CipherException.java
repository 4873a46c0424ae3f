// Stand-in for the SolreVex Studio core: a value could not be encrypted or decrypted.
package com.solrevex.tools.cipher;

public class CipherException extends Exception {

	private static final long serialVersionUID = 1L;

	public CipherException(String message) {
		super(message);
	}
}
