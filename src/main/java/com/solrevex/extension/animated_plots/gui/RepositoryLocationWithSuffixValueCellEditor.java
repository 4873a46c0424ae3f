/*
 * Narrows the repository chooser of the standard location editor to the entries a
 * suffix-restricted parameter may point at, using the suffix of the parameter type it was built
 * with.
 */
package com.solrevex.extension.animated_plots.gui;

import com.solrevex.extension.animated_plots.parameter.ParameterTypeRepositoryLocationWithSuffix;
import com.solrevex.gui.properties.celleditors.value.RepositoryLocationValueCellEditor;
import com.solrevex.repository.BinaryEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.versioned.NewFilesystemRepository;

import java.util.Locale;
import java.util.function.Predicate;

public class RepositoryLocationWithSuffixValueCellEditor extends RepositoryLocationValueCellEditor {
    private final ParameterTypeRepositoryLocationWithSuffix param;

    public RepositoryLocationWithSuffixValueCellEditor(ParameterTypeRepositoryLocationWithSuffix type) {
        super(type);
        this.param = type;
    }

    @Override
    protected Predicate<Entry> getRepositoryFilter() {
        // With a suffix set, an entry passes if it is a folder that is not a special connections
        // folder and lives in a NewFilesystemRepository, or a binary entry whose name, lowercased
        // in English, ends with the suffix. In both cases its repository must also support binary
        // entries. Example: with gif, Anim.GIF becomes anim.gif and passes. A RepositoryException
        // while checking rejects the entry.
        String fileSuffix = param.getAllowedSuffix();
        if (fileSuffix != null) {
            return e -> {
                try {
                    return ((e instanceof Folder && !((Folder) e).isSpecialConnectionsFolder()
                                && e.getLocation().getRepository() instanceof NewFilesystemRepository)
                            || (e instanceof BinaryEntry && e.getName().toLowerCase(Locale.ENGLISH).endsWith(fileSuffix)))
                            && e.getLocation().getRepository().isSupportingBinaryEntries();
                } catch (RepositoryException ex) {
                    return false;
                }
            };
        } else {
            return null;
        }
    }
}
