package com.solrevex.extension.remote.repository.remote;

import com.solrevex.adaption.belt.TableViewingTools;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.tools.IOObjectSerializer;
import com.solrevex.repository.internal.remote.model.EntryStreamType;

import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Function;

/**
 * Holds the information needed to transfer an object
 */
public class ObjectTransferInformation {

	/**
	 * Shared transfer setup for plain IO objects. Both constants are built once in static blocks;
	 * the fields are package-private, so only this package fills them.
	 */
	private static final ObjectTransferInformation IOOBJECT_TRANSFER_INFORMATION;

	static {
		ObjectTransferInformation iooTransferInfo = new ObjectTransferInformation();
		iooTransferInfo.contentType = RMContentType.IOOBJECT;
		// The reported class name goes through TableViewingTools.replaceTableClassName instead of
		// being the raw class name.
		iooTransferInfo.ioobjectClassNameProvider = TableViewingTools::replaceTableClassName;
		iooTransferInfo.streamType = EntryStreamType.IOOBJECT;
		iooTransferInfo.writer = IOObjectSerializer.getInstance()::serialize;
		IOOBJECT_TRANSFER_INFORMATION = iooTransferInfo;
	}

	private static final ObjectTransferInformation META_DATA_TRANSFER_INFORMATION;

	static {
		// Metadata transfers set no class name provider, so getIoobjectClassNameProvider returns
		// null here and callers must check for it.
		ObjectTransferInformation mdTransferInfo = new ObjectTransferInformation();
		mdTransferInfo.contentType = RMContentType.METADATA;
		mdTransferInfo.streamType = EntryStreamType.METADATA;
		// This uses the same serializer as IO object transfers; only the content type and stream
		// type differ.
		mdTransferInfo.writer = IOObjectSerializer.getInstance()::serialize;
		META_DATA_TRANSFER_INFORMATION = mdTransferInfo;
	}

	/**
	 * Content type of the transferred object
	 */
	RMContentType contentType;
	/**
	 * Provider for the class name from the given object
	 */
	Function<IOObject, String> ioobjectClassNameProvider;
	/**
	 * Stream type of the transferred object
	 */
	EntryStreamType streamType;

	/**
	 * Writer for the actual object
	 */
	TransferWriter writer;

	public RMContentType getContentType() {
		return contentType;
	}

	public Function<IOObject, String> getIoobjectClassNameProvider() {
		return ioobjectClassNameProvider;
	}

	public EntryStreamType getStreamType() {
		return streamType;
	}

	public TransferWriter getWriter() {
		return writer;
	}

	/**
	 * Writer which takes a stream and an object and does the transfer
	 */
	public interface TransferWriter {

		/**
		 * Transfers the given object with the given stream
		 *
		 * @param outputStream
		 * 		the output stream
		 * @param object
		 * 		the object to transfer
		 * @throws IOException
		 * 		if the transfer fails
		 */
		void transfer(OutputStream outputStream, Object object) throws IOException;

	}

}
