package com.solrevex.extension.interactivity.gui.decisiontree.steps.html5;

import com.teamdev.jxbrowser.js.JsAccessible;

import java.util.List;

/**
 * Adapter between JS tree rendering component and Interactive Decision Tree backend.
 *
 */
@JsAccessible
@SuppressWarnings("unused")
public interface AdapterDecisionTree {

    /**
     * Delivers the JSON (tree.json) representation of the tree based on the training result.
     *
     * @return tree.json or null if failed
     */
    String getData();

    /**
     * Finds the best split for the node with the given ID and shows the result.
     *
     * @param nodeID
     * 		the node to analyze
     *
     * @return tree.json or null if failed
     */
    String findSplit(String nodeID);

    /**
     * Returns a list of available splits for a given node
     *
     * @param nodeID
     * 		the node to analyze
     *
     * @return an empty list if the node is no longer in the tree or has no splits available
     */
    List<AdapterSplit> getAvailableSplits(String nodeID);

    /**
     * Sets the split on the given nodeID using the given column as the split column. The split column should
     * be present as a splittable column for the node given.
     *
     * @param nodeID
     * 		the node to analyze
     * @param splitColumnID
     *      the ID of the column to use for the split
     * @return tree.json or null if failed
     */
    String setSplit(String nodeID, String splitColumnID);

    /**
     * Grows the tree from a node ID following automatic configurations and limitations.
     *
     * @param nodeID
     * 		the node to analyze
     * @param hasChildren
     * 		set to true if the selected node has children, so that additional user input is muted if children exist
     *
     * @return tree.json or null if failed
     */
    String autoGrowTree(String nodeID, boolean hasChildren);

    /**
     * Removes child nodes from a node ID and retrains the model on the node.
     *
     * @param nodeID
     * 		the node to analyze
     *
     * @return tree.json or null if failed
     */
    String removeChildNodes(String nodeID);

    /**
     * Displays a split report for the given node.
     *
     * @param nodeID
     * 		the node to analyze
     */
    void showSplitReport(String nodeID);

    /**
     * Logs the given string to the Log Service. Usually used for sending messages from the JS back into SolreVex.
     * Setting this to null will stop showing messages.
     *
     * @param text
     * 		the text to log
     */
    void log(String text);
}
