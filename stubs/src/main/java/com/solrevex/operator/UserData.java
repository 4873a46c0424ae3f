// Stand-in for the SolreVex Studio core: data attached to an operator or process, copied with it.
package com.solrevex.operator;

public interface UserData<T> {

	UserData<T> copyUserData(T newParent);
}
