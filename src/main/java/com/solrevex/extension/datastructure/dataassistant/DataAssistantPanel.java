/*
 * Embeds the Data Assistant web page in a Swing panel. The constructor builds an off-screen
 * browser, exposes a DataAssistantCallbackAdapter to the page's JavaScript under the name
 * "caller", places the browser component in the centre of the layout and loads the bundled index
 * page. The page reads the data and schema and pushes the edited mapping back through that
 * adapter, and getCurrentMapping returns whatever the adapter holds at that moment. dispose
 * releases the browser component and drops the references, so the mapping must be read before
 * dispose is called.
 */
package com.solrevex.extension.datastructure.dataassistant;

import com.solrevex.extension.browser.BrowserFactory;
import com.solrevex.extension.browser.gui.BrowserComponent;
import com.solrevex.extension.browser.gui.HTML5ComponentFactory;
import com.solrevex.extension.browser.util.BrowserUtilities;
import com.solrevex.extension.datastructure.operator.data_module.AdjustDataToSchemaOperator;
import com.solrevex.gui.tools.SwingTools;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.RenderingMode;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

public class DataAssistantPanel extends JPanel {
    private static final String INDEX_PATH =
            "com/solrevex/extension/resources/generated/data-assistant/js/index.html";
    private BrowserComponent browserComponent;
    private Browser browser;
    private DataAssistantCallbackAdapter callbackAdapter;
    private final transient AdjustDataToSchemaOperator adjustDataOperator;

    public DataAssistantPanel(AdjustDataToSchemaOperator adjustDataOperator) {
        this.adjustDataOperator = adjustDataOperator;
        setLayout(new BorderLayout());
        // createBrowser uses adjustDataOperator and fills callbackAdapter as a side effect, so it
        // must run after the operator field is set.
        browser = createBrowser();
        browserComponent = HTML5ComponentFactory.createBrowserComponent(browser);
        this.add(browserComponent.getComponent(),
                BorderLayout.CENTER);

        browser.mainFrame().ifPresent(frame -> frame.loadUrl("resources://" + INDEX_PATH));
    }


    private Browser createBrowser() {
        this.callbackAdapter = new DataAssistantCallbackAdapter(adjustDataOperator);
        Browser browser = BrowserFactory.createBrowser(RenderingMode.OFF_SCREEN);
        BrowserUtilities.registerJavaCallbackObject(browser, "caller", callbackAdapter);
        return browser;
    }

    public void dispose() {
        if (browserComponent != null) {
            browserComponent.close();
            browserComponent = null;
        }
        SwingTools.invokeLater(this::removeAll);
        callbackAdapter = null;
        browser = null;
    }

    /**
     * Method to get the {@link DataAssistantCallbackAdapter#getCurrentMapping() current mapping} from the callback adapter
     *
     */
    public Map<String, List<String>> getCurrentMapping(){
        // dispose sets callbackAdapter to null, so this call is only valid while the panel has not
        // been disposed.
        return this.callbackAdapter.getCurrentMapping();
    }
}
