/*
 * Abstract Swing action holding four icon variants, each loaded once at construction from its
 * resource name through SwingTools.createIcon. WebButton reads them while painting to choose the
 * normal, hover, disabled or white-on-highlight icon. RESOURCE_PREFIX is a public path prefix that
 * this class itself does not apply.
 */
package com.solrevex.extension.interactivity.gui.wizard.action;

import com.solrevex.gui.tools.SwingTools;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public abstract class IconAction extends AbstractAction {

    public static final String RESOURCE_PREFIX = "interactivity/icon/";

    private final Icon normalIcon;
    private final Icon highlightIcon;
    private final Icon disabledIcon;
    private final Icon whiteIcon;

    public IconAction(final String name, final String normalName, final String highlightName, final String disabledName, final String whiteName) {
        super(name);

        this.normalIcon = SwingTools.createIcon(normalName);
        this.highlightIcon = SwingTools.createIcon(highlightName);
        this.disabledIcon = SwingTools.createIcon(disabledName);
        this.whiteIcon = SwingTools.createIcon(whiteName);
    }

    public Icon getNormalIcon() {
        return normalIcon;
    }

    public Icon getHighlightIcon() {
        return highlightIcon;
    }

    public Icon getDisabledIcon() {
        return disabledIcon;
    }

    public Icon getWhiteIcon() {
        return whiteIcon;
    }
}
