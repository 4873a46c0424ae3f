package com.solrevex.extension.modelsimulator.modelwizard;

import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.gui.tools.ExtendedJFileChooser;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.gui.actions.AbstractRepositoryAction;
import com.solrevex.tools.DirectoryService;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * This action asks for a local Git folder into which the model templates are transferred.
 *
 */
public class CopyTemplatesToGitAction extends AbstractRepositoryAction<Repository> {

    private static final long serialVersionUID = -5995376451197655542L;

    /**
     * user config where Git target folder is written to
     */
    private static final String GIT_TARGET_FOLDER_PATH = "am_templates_git_path";

    /**
     * Create a new copy action.
     *
     * @param tree
     *         the tree
     */
    public CopyTemplatesToGitAction( RepositoryTree tree ) {
        super(tree, Repository.class, false, "repository_am_templates_copy");
    }

    @Override
    public void actionPerformed( Repository entry ) {
        if (entry == null) {
            return;
        }

        File gitFolder = null;

        // check user config
        File knownFolderPath = DirectoryService.resolveWorkingDir(GIT_TARGET_FOLDER_PATH).toFile();
        // Only the first line of the config file is used. An empty file or a read error leaves
        // gitFolder null, which ends in the no-target dialog below. In that case the config file
        // is kept.
        if (knownFolderPath.exists()) {
            // folder already exists in user config -> read contents

            BufferedReader in = null;
            try (FileReader fr = new FileReader(knownFolderPath)) {
                in = new BufferedReader(fr);

                String line = in.readLine();
                if (line != null) {
                    File fileFromUserConfig = new File(line);
                    // A stored path that no longer exists is deleted from the config, so the next
                    // run shows the chooser again. Nothing is copied in this run.
                    if (!fileFromUserConfig.exists()) {
                        // user config file contains target that does not exist anymore
                        JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(),
                                I18N.getGUIMessage("gui.dialog.error.model_explorer.folder_vanished.message"),
                                I18N.getGUIMessage("gui.dialog.error.model_explorer.folder_vanished.title"),
                                JOptionPane.ERROR_MESSAGE);

                        // delete corrupted file
                        if (!knownFolderPath.delete()) {
                            LogService.getRoot().log(Level.WARNING, "Failed to delete user config file with Git target.");
                        }

                        return;
                    } else {
                        if (fileFromUserConfig.isDirectory()) {
                            // folder is as expected
                            gitFolder = fileFromUserConfig;
                        } else {
                            // target is not a folder anymore -> wrong config
                            JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(),
                                    I18N.getGUIMessage("gui.dialog.error.model_explorer.folder_now_file.message"),
                                    I18N.getGUIMessage("gui.dialog.error.model_explorer.folder_now_file.title"),
                                    JOptionPane.ERROR_MESSAGE);

                            // delete corrupted file
                            if (!knownFolderPath.delete()) {
                                LogService.getRoot().log(Level.WARNING, "Failed to delete user config file with Git target.");
                            }

                            return;
                        }
                    }
                }
            } catch (IOException e) {
                LogService.getRoot().log(Level.WARNING, "Cannot read user config file: " + e.getMessage(), e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        LogService.getRoot().log(Level.WARNING,
                                "Problem during closing of user config file reading stream: " + e.getMessage(), e);
                    }
                }
            }

        } else {
            // folder not part of user config -> folder select dialog
            ExtendedJFileChooser fileChooser = new ExtendedJFileChooser(null);
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

            // Only an explicit cancel aborts here; any other result goes on to the selected file.
            int result = fileChooser.showSaveDialog(PluginInitModelSimulator.getMainApplicationFrame());
            if (JFileChooser.CANCEL_OPTION == result) {
                return;
            }

            File selectedFile = fileChooser.getSelectedFile();

            // check whether file exists
            if (!selectedFile.exists()) {
                // A save dialog also accepts a typed name that does not exist. Such a folder is
                // not created; the action stops instead.
                JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(),
                        I18N.getGUIMessage("gui.dialog.error.model_explorer.folder_not_exist.message"),
                        I18N.getGUIMessage("gui.dialog.error.model_explorer.folder_not_exist.title"),
                        JOptionPane.ERROR_MESSAGE);
                return;
            }

            // can only be a directory as configured above
            if (!selectedFile.isDirectory()) {
                JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(),
                        I18N.getGUIMessage("gui.dialog.error.model_explorer.not_a_folder.message"),
                        I18N.getGUIMessage("gui.dialog.error.model_explorer.not_a_folder.title"),
                        JOptionPane.ERROR_MESSAGE);
                return;
            }

            // OK
            gitFolder = selectedFile;
        }

        // check whether an existing target folder has been successfully determined
        if (gitFolder == null) {
            JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(),
                    I18N.getGUIMessage("gui.dialog.error.model_explorer.no_target.message"),
                    I18N.getGUIMessage("gui.dialog.error.model_explorer.no_target.title"),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // write target folder path to user config
        writeTemplateFolderIntoUserConfig(gitFolder);

        // copy items from repository starting at action entry
        try {
            // The path was stored before this call, so it is kept even if the copy fails.
            copyContents(entry, gitFolder);

            JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(),
                    I18N.getGUIMessage("gui.dialog.message.model_explorer.copy_done.message"),
                    I18N.getGUIMessage("gui.dialog.message.model_explorer.copy_done.title"),
                    JOptionPane.INFORMATION_MESSAGE);
        } catch (RepositoryException | IOException e) {
            JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(),
                    I18N.getGUIMessage("gui.dialog.error.model_explorer.copy_failed.message", e.getMessage()),
                    I18N.getGUIMessage("gui.dialog.error.model_explorer.copy_failed.title"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Copy all process entries one level under the given repository, skipping the "Connections" folder.
     *
     * @param repository
     *         top-level entry of the repository to copy contents from, will itself not be copied
     * @param gitFolder
     *         local folder into which the process XML files are written
     * @throws RepositoryException
     *         if the repository contents cannot be read
     * @throws IOException
     *         if a process file cannot be written
     */
    private void copyContents( Repository repository, File gitFolder ) throws RepositoryException, IOException {
        // Only direct subfolders of the repository are visited. Entries at the repository root and
        // folders nested deeper are not copied. Each process becomes <gitFolder>/<folder
        // name>/<process name>.xml, so a process "Churn" in folder "Models" is written to
        // Models/Churn.xml.
        List<Folder> folders = repository.getSubfolders();
        for (Folder folder : folders) {
            // The folder is matched by its exact, case-sensitive name.
            if ("Connections".equals(folder.getName())) {
                continue;
            }

            // create target folder on disk
            File targetFolder = new File(gitFolder.getAbsolutePath(), folder.getName());
            if (!targetFolder.exists()) {
                // mkdir creates a single level, which is enough because gitFolder is known to
                // exist. A failure is only logged; the first write into this folder then fails and
                // aborts the copy.
                if (!targetFolder.mkdir()) {
                    LogService.getRoot().log(Level.WARNING, "Cannot create target folder");
                }
            }

            // write process entries
            List<DataEntry> dataEntries = folder.getDataEntries();
            for (DataEntry dataEntry : dataEntries) {
                // Data entries of any other type are ignored.
                if (dataEntry instanceof ProcessEntry) {
                    ProcessEntry processEntry = (ProcessEntry) dataEntry;
                    String xml = processEntry.retrieveXML();

                    // write to git location folder using target folder
                    File processTargetFile = new File(targetFolder.getAbsolutePath(), processEntry.getName() + ".xml");

                    // An existing file of the same name is overwritten, not appended to. println
                    // adds a trailing line separator after the XML.
                    try (FileWriter fw = new FileWriter(processTargetFile);
                         PrintWriter out = new PrintWriter(fw)) {
                        out.println(xml);
                    } catch (IOException e) {
                        LogService.getRoot().log(Level.WARNING, "Cannot write process XML to target file", e);
                        // Rethrown so that the first failed write aborts the whole copy and the
                        // caller shows the failure dialog. Files written before it stay on disk.
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Writes the given template folder target into the user config.
     *
     * @param gitFolder
     *         the target folder whose absolute path is stored
     */
    private void writeTemplateFolderIntoUserConfig( File gitFolder ) {
        // This is the same file that actionPerformed reads. Its first line must be the absolute
        // path of the target folder.
        File file = DirectoryService.resolveWorkingDir(GIT_TARGET_FOLDER_PATH).toFile();

        try (FileWriter fw = new FileWriter(file);
             PrintWriter out = new PrintWriter(fw)) {
            out.println(gitFolder.getAbsolutePath());
        } catch (IOException e) {
            // A write failure is only shown to the user; the copy still goes ahead with the chosen
            // folder.
            SwingTools.showSimpleErrorMessage("cannot_write_history_file", e);
        }
    }

}
