// Stand-in for the SolreVex Studio core: writes objects to streams and reads them back (Java serialization).
package com.solrevex.operator.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class IOObjectSerializer {

	private static final IOObjectSerializer INSTANCE = new IOObjectSerializer();

	public static IOObjectSerializer getInstance() {
		return INSTANCE;
	}

	public void serialize(OutputStream out, Object object) throws IOException {
		ObjectOutputStream objectOut = new ObjectOutputStream(out);
		objectOut.writeObject(object);
		objectOut.flush();
	}

	public Object deserialize(InputStream in) throws IOException {
		try {
			return new ObjectInputStream(in).readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException("Unknown class of the stored object: " + e.getMessage(), e);
		}
	}
}
