package com.solrevex.extension.processdefined.operator;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.tools.documentation.OperatorDocBundle;
import com.solrevex.tools.plugin.Plugin;

/**
 * Custom {@link OperatorDescription} which has a resourcePath.
 */
public class CustomOperatorDescription extends OperatorDescription {

    /**
     * Only stored and returned here; it is not passed to the superclass.
     */
    private final String resourcePath;

    /**
     * Constructs a new operator description, initializing all fields. This constructor tries to
     * understand the operator meta data and initializes internal fields accordingly.
     *
     * @param groupName    the key/name of the group
     * @param key          the key/name of the operator description
     * @param clazz        the operator class
     * @param cl           the class loader used to load the icon. Must not be {@code null}
     * @param iconName     the icon for this operator
     * @param provider     the provider for this operator description (might be {@code null} in case
     *                     this operator description is loaded from a compound operator)
     * @param docBundle    the documentation bundle for this operator
     * @param resourcePath the resource path of this operator
     */
    public CustomOperatorDescription(String groupName, String key, Class<? extends Operator> clazz, ClassLoader cl, String
            iconName, Plugin provider, OperatorDocBundle docBundle, String resourcePath) {
        // cl must not be null, while provider may be null for descriptions loaded from a compound
        // operator.
        super(groupName, key, clazz, cl, iconName, provider, docBundle);
        this.resourcePath = resourcePath;
    }

    /**
     * Package-private, so only classes in this package can read the path.
     */
    String getResourcePath() {
        return resourcePath;
    }
}
