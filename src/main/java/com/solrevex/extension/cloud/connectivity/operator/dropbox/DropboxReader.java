/*
 * Downloads one Dropbox file into memory and delivers it at the output port. doWork makes the path
 * rooted, obtains the named connection through ConnectionAdapterHandler, reuses the connection's
 * client or creates one, and downloads the file's bytes into a buffer. getParameterTypes declares
 * the connection parameters plus a required remote-file parameter browsed through
 * DropboxFileSystemView.
 */
package com.solrevex.extension.cloud.connectivity.operator.dropbox;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.tools.I18N;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The Operator DropboxReader downloads a remote file, which is identified by {@link #PARAMETER_FILE},
 * from the Dropbox cloud with a connection identified by {@link #PARAMETER_CONNECTION}. The File is
 * buffered in the operator and provides as {@link FileObject} at the output port.
 *
 */
public class DropboxReader extends Operator {

  static {
    // Runs once at class load, so the installation check precedes any construction of the
    // operator.
    PluginInitCloudConnectivity.verifyInstallation();
  }

  public static final String PARAMETER_CONNECTION = "connection";
  public static final String PARAMETER_FILE = "file";

  private OutputPort fileOutputPort = getOutputPorts().createPort("file");

  /**
   * Default ctor for {@link DropboxReader}
   *
   * @param description
   */
  public DropboxReader(final OperatorDescription description) {
    super(description);
    // The output is described as a new FileObject because the operator has no input it could
    // derive the file from.
    getTransformer().addRule(new GenerateNewMDRule(fileOutputPort, FileObject.class));
  }

  @Override
  public void doWork() throws OperatorException {
    DropboxConnection connection = null;
    String file = getParameterAsString(PARAMETER_FILE);

    // Dropbox paths must be rooted; for example, "reports/a.csv" becomes "/reports/a.csv", while
    // "/reports/a.csv" stays as it is.
    if(!file.startsWith(DropboxConnection.DROPBOX_FILE_SEPARATOR)){
      file = DropboxConnection.DROPBOX_FILE_SEPARATOR + file;
    }

    try {
      // The connection is fetched with its type "cloud-dropbox"; a configuration failure becomes a
      // user error before any client work.
      connection = ConnectionAdapterHandler.getAdapter(this, PARAMETER_CONNECTION, "cloud-dropbox");

    } catch (final ConfigurationException e) {
      throw new UserError(this, e, "cloud.dropbox.configuration_error");
    }
    try {
      final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      // A client kept by an earlier createClient call, for instance from the connection test, is
      // reused as it is.
      DbxClientV2 client = connection.getClientInstance();
      if (client == null) {
        // createClient builds a client from the access token and checks it by fetching the current
        // account, throwing DbxException if that fails.
        client = connection.createClient();
      }
      // The file content is written into the buffer; the returned metadata is only checked for
      // null.
      FileMetadata fileMD = client.files().downloadBuilder(file).download(buffer);
      if (fileMD == null) {
        throw new UserError(this, "cloud.dropbox.file_not_found");
      }

      final FileObject result = new BufferedFileObject(buffer.toByteArray());
      fileOutputPort.deliver(result);
    } catch (DbxException dbe) {
      // Errors from the Dropbox API, including a failed client creation, are reported as
      // connection failures with their message.
      throw new UserError(this, "cloud.dropbox.connection_failed", dbe.getMessage());
    } catch (IOException e) {
      // I/O errors raised while writing the download into the buffer are reported as download
      // failures.
      throw new UserError(this, "cloud.dropbox.download_failed", e.getMessage());
    }
  }

  @Override
  public List<ParameterType> getParameterTypes() {
    List<ParameterType> parameterTypes = super.getParameterTypes();

    // The connection parameters come from ConnectionAdapterHandler for the cloud-dropbox type,
    // built around a configurable parameter named connection, and all of them are appended.
    parameterTypes.addAll(ConnectionAdapterHandler.getConnectionParameters(this, "cloud-dropbox", new ParameterTypeConfigurable(
        PARAMETER_CONNECTION, I18N.getMessage(I18N.getGUIBundle(), "gui.parameter.cloud.dropbox.connection.message"), "cloud-dropbox")));

    ParameterType type;

    // The description text is read from the GUI message bundle, and the view built on this
    // operator lets the user browse Dropbox paths.
    type = new ParameterTypeRemoteFile(PARAMETER_FILE,
        I18N.getMessage(I18N.getGUIBundle(), "gui.parameter.cloud.dropbox.folderpath_read.message"),
        new DropboxFileSystemView(this));
    type.setExpert(false);
    type.setOptional(false);
    parameterTypes.add(type);

    return parameterTypes;
  }

}
