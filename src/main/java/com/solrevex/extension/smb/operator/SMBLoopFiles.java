/*
 * Walks a folder on an SMB share and hands each file that passes matchesFilter to the inherited
 * per-iteration step as a lazily loaded stream object. doWork stores the folder parameter in
 * filePath and creates the shared SMBFileBrowser before running the inherited iteration, so
 * iterate can start from filePath and list folders through that browser. When recursion is on,
 * subfolders are visited depth first, before the files of the current folder. The client is closed
 * and the browser cleared at the end of every run, and the connection is delivered only after the
 * walk succeeds.
 */
package com.solrevex.extension.smb.operator;

import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.smb.base.ConnectionUtil;
import com.solrevex.extension.smb.base.LazyLoadedBufferedFileObject;
import com.solrevex.extension.smb.base.LazyLoadedBufferedStreamObject;
import com.solrevex.extension.smb.connection.exception.InvalidConfigurationException;
import com.solrevex.extension.smb.constants.SmbConstants;
import com.solrevex.extension.smb.operator.fileBrowser.SMBFile;
import com.solrevex.extension.smb.operator.fileBrowser.SMBFileBrowser;
import com.solrevex.extension.smb.operator.fileBrowser.SMBFileSystemView;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.meta.AbstractFileIterator;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;

import javax.swing.JFileChooser;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Loops over all selected files on a remote drive. Can also traverse inner subfolders and select files
 * identified by a regular expression.
 *
 */
public class SMBLoopFiles extends AbstractFileIterator implements ConnectionSelectionProvider {

    private static final String PARAMETER_FOLDER = "folder";
    /**
     * Root folder of the current run, set by doWork and used when iterate gets no parent.
     */
    private String filePath;
    private ConnectionInformationSelector selector;
    /**
     * One client for the operator; it is closed at the end of each run by the try-with-resources
     * in doWork.
     */
    private final SmbClient smbClient;
    /**
     * Set only for the duration of doWork; iterate and executeSingleIteration rely on it being
     * non-null.
     */
    private SMBFileBrowser smbFileBrowser;

    public SMBLoopFiles(final OperatorDescription description) {
        super(description);
        selector = new ConnectionInformationSelector(this, SmbConstants.TYPE);
        ConnectionUtil.makePortTransformation(selector);
        getTransformer().addRule(ConnectionInformationSelector.makeConnectionCheckTransformation(this));
        smbClient = new SmbClient();
    }

    @Override
    public void doWork() throws OperatorException {
        filePath = getParameterAsString(PARAMETER_FOLDER);

        ConnectionInformation connInfo;
        // Closing through the try-with-resources happens even when the iteration fails.
        try (SmbClient smbClient = this.smbClient) {
            // The browser must exist before super.doWork, because the iteration lists and reads
            // files through it.
            if (smbFileBrowser == null) {
                smbFileBrowser = new SMBFileBrowser(this);
            }
            super.doWork();
            connInfo = smbFileBrowser.getConnection();
        } finally {
            // Cleared on success and failure alike, so the next run builds a fresh browser.
            smbFileBrowser = null;
        }
        ConnectionUtil.deliverConnection(selector, connInfo);
    }

    protected void iterate(Object currentParent, Pattern filter, boolean iterateSubDirs, boolean iterateFiles,
                           boolean recursive) throws OperatorException {
        // No parent means the top-level call, which starts at the folder parameter.
        if (currentParent == null) {
            currentParent = filePath;
        }
        String dir = (String) currentParent;
        // Connection values are resolved again for every folder visited.
        Map<String, String> connectionDetails = ValueProviderHandlerRegistry.getInstance().injectValues(
                selector.getConnection(), this, false);
        LazyLoadedBufferedFileObject.DownloadErrorSupplier downloadErrorSupplier = SMBErrorSupplier
                .getDefaultDownloadErrorSupplier(dir, this, null);

        try {
            // The share is used only to name it in per-file error messages.
            DiskShare share = smbClient.getShare(connectionDetails);
            List<SMBFile> response = smbFileBrowser.getFiles(dir);
            List<SMBFile> folders = response.stream().filter(entry -> entry.isDirectory()).collect(Collectors.toList());
            List<SMBFile> files = response.stream().filter(entry -> !entry.isDirectory()).collect(Collectors.toList());
            // Depth first: for /a holding folder /a/b and file /a/x, the files of /a/b are handled
            // before /a/x.
            if (recursive) {
                for (SMBFile folder : folders) {
                    iterate(folder.getPath(), filter, iterateSubDirs, iterateFiles, true);
                }
            }
            for (SMBFile x : files) {
                // Name, path and parent are all passed, so the inherited filter decides which of
                // them it tests.
                if (matchesFilter(filter, x.getName(), x.getPath(), x.getParent())) {
                    executeSingleIteration(share, x);
                }
            }

        } catch (UserError | IOException | InvalidConfigurationException e) {
            // Failures while listing this folder or reading one of its files are turned into the
            // error built for this folder.
            throw downloadErrorSupplier.get(e);
        }
    }

    private void executeSingleIteration(DiskShare share, SMBFile file) throws OperatorException, IOException,
            InvalidConfigurationException {
        // Opens the remote file, then reads it into a lazily loaded stream object whose errors
        // name the file path and share.
        File readFile = smbFileBrowser.openFile(file.getPath());
        LazyLoadedBufferedFileObject.DownloadErrorSupplier downloadErrorSupplier = SMBErrorSupplier.getDefaultDownloadErrorSupplier(file.getPath(),
                this, share.getSmbPath().getShareName());
        LazyLoadedBufferedStreamObject object = smbFileBrowser.readFile(readFile,
                downloadErrorSupplier);
        // Hands name, path, parent and content to the inherited per-iteration step.
        doWorkForSingleIterationStep(
                file.getName(),
                file.getPath(),
                file.getParent(),
                object
        );
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // Copied into a new list so the folder parameter and the inherited parameters can be
        // appended.
        List<ParameterType> types = new ArrayList<>(ConnectionInformationSelector.createParameterTypes(selector));
        ParameterTypeRemoteFile type = new ParameterTypeRemoteFile(PARAMETER_FOLDER,
                "The filename of the file to download from the remote server.", new SMBFileSystemView(this));
        type.setOptional(false);
        type.setExpert(false);
        type.setPrimary(true);
        // Both files and directories can be picked in the chooser.
        type.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);


        types.add(type);

        // Inherited parameters follow the connection and folder parameters, except the two removed
        // below.
        List<ParameterType> superTypes = super.getParameterTypes();
        Iterator<ParameterType> superTypeIterator = superTypes.iterator();
        while (superTypeIterator.hasNext()) {
            ParameterType superType = superTypeIterator.next();
            // Both keys are dropped, so users cannot set subdirectory or file iteration here; the
            // keys differ, so remove is called at most once per element.
            if ("iterate_over_subdirs".equals(superType.getKey())) {
                superTypeIterator.remove();
            }

            if ("iterate_over_files".equals(superType.getKey())) {
                superTypeIterator.remove();
            }
        }

        types.addAll(superTypes);
        return types;
    }

    @Override
    public ConnectionInformationSelector getConnectionSelector() {
        return selector;
    }

    @Override
    public void setConnectionSelector(ConnectionInformationSelector selector) {
        this.selector = selector;
    }
}
