// Stand-in for the SolreVex Studio core: writes objects to a stream and reads them back (Java serialization, as the repository's .ioo files hold them).
package com.solrevex.operator.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import com.solrevex.operator.IOObject;

public class IOObjectSerializer {

	private static final IOObjectSerializer INSTANCE = new IOObjectSerializer();

	public static IOObjectSerializer getInstance() {
		return INSTANCE;
	}

	public void serialize(OutputStream out, Object object) throws IOException {
		ObjectOutputStream objects = new ObjectOutputStream(out);
		objects.writeObject(object);
		objects.flush();
	}

	public void serialize(IOObject object, OutputStream out) throws IOException {
		ObjectOutputStream objects = new ObjectOutputStream(out);
		objects.writeObject(object);
		objects.flush();
	}

	/** The object the stream holds; an IOException where there is no stream or no object in it. */
	public Object deserialize(InputStream in) throws IOException {
		if (in == null) {
			throw new IOException("No stream to read an object from.");
		}
		try (ObjectInputStream objects = new ObjectInputStream(in)) {
			return objects.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException("Unknown class of the stored object: " + e.getMessage(), e);
		}
	}
}
