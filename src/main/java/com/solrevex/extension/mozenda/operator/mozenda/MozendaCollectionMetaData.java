/*
 * Holds one collection's fields as read by MozendaClient, plus a list of its views that stays
 * empty until updateViews fetches it through the stored client. getViewByID searches that loaded
 * list, so it finds nothing before updateViews has succeeded.
 */
package com.solrevex.extension.mozenda.operator.mozenda;

import com.solrevex.tools.LogService;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

public class MozendaCollectionMetaData {

    private String ID;
    private String name;
    private String desciption;
    private String defaultViewID;
    private String agentID;
    private List<MozendaViewMetaData> views = new LinkedList<MozendaViewMetaData>();
    private MozendaClient client;

    public MozendaCollectionMetaData(String ID, String name, String desciption, String defaultViewID, String agentID,
            MozendaClient client) {
        this.ID = ID;
        this.name = name;
        this.desciption = desciption;
        this.defaultViewID = defaultViewID;
        this.agentID = agentID;
        this.client = client;
    }

    public String getID() {
        return ID;
    }

    public String getName() {
        return name;
    }

    public String getDesciption() {
        return desciption;
    }

    public String getDefaultViewID() {
        return defaultViewID;
    }

    public String getAgentID() {
        return agentID;
    }

    @Override
    public String toString() {
        // The collection name is its display text, and may be null if the reply had no Name.
        return getName();
    }

    /**
     * Replaces the list with the client's result, which can come from the client's cache; a null
     * result is logged and the previous list is kept.
     */
    public void updateViews() {
        List<MozendaViewMetaData> viewList = client.getViews(getID());
        if (viewList == null) {
            LogService.getRoot().log(Level.WARNING, "Error while trying to get a list of Mozenda collections.");
        } else {
            views = viewList;
        }
    }

    public List<MozendaViewMetaData> getViews() {
        return views;
    }

    /**
     * Tries to return the view object with the specified view ID.
     * 
     * @param id the ID of the view
     * @return The {@link MozendaViewMetaData} object with this ID, or {@code null} if not found.
     */
    public MozendaViewMetaData getViewByID(String id) {
        // Linear scan comparing each view's ID with equals; the first match wins.
        for (MozendaViewMetaData view : views) {
            if (view.getID().equals(id)) {
                return view;
            }
        }
        return null;
    }

}
