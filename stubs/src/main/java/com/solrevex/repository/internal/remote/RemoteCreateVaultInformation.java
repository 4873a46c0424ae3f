// Stand-in for the SolreVex Studio core: one value of a connection to be stored in a server project's vault.
package com.solrevex.repository.internal.remote;

public class RemoteCreateVaultInformation {
}
