// Stand-in for the SolreVex Studio core: base class of result objects, copied by serialization.
package com.solrevex.operator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public abstract class ResultObjectAdapter implements ResultObject {

	private static final long serialVersionUID = 1L;

	private Annotations annotations = new Annotations();

	private String source;

	@Override
	public String getSource() {
		return source;
	}

	@Override
	public void setSource(String source) {
		this.source = source;
	}

	@Override
	public Annotations getAnnotations() {
		return annotations;
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	/** Prepares the object before it is written (the stand-in's objects need nothing). */
	public void initWriting() {}

	@Override
	public String toResultString() {
		return toString();
	}

	@Override
	public IOObject copy() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(this);
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
				return (IOObject) in.readObject();
			}
		} catch (IOException | ClassNotFoundException e) {
			return this;
		}
	}

	/** The object's log: messages go to the root logger under the object's name. */
	public com.solrevex.tools.LoggingHandler getLog() {
		return new com.solrevex.tools.LoggingHandler() {

			@Override
			public void log(String message) {
				com.solrevex.tools.LogService.getRoot().info(getName() + ": " + message);
			}

			@Override
			public void log(String message, int level) {
				com.solrevex.tools.LogService.getRoot().log(java.util.logging.Level.parse(String.valueOf(level)), getName() + ": " + message);
			}
		};
	}

	/** Logs the message at the java.util.logging level of that number. */
	public void log(String message, int level) {
		com.solrevex.tools.LogService.getRoot().log(java.util.logging.Level.parse(String.valueOf(level)), message);
	}
}
