// Stand-in for the SolreVex Studio core: a connection handler whose connections are configurables of the type T.
package com.solrevex.connection.util;

import com.solrevex.connection.ConnectionHandler;

public interface GenericHandler<T> extends ConnectionHandler {
}
