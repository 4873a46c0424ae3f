/*
 * Client for a Mozenda REST service that builds query URLs with the API key, reads the XML reply
 * and turns it into collection, view and item objects. Every request goes through getRootNode,
 * which parses the stream and raises MozendaException when the reply reports an error. Collection
 * and view lists are cached in static maps keyed by API key; these maps are shared by all
 * instances and dropped only through clearCache. Item pages are never cached.
 */
package com.solrevex.extension.mozenda.operator.mozenda;

import com.solrevex.io.process.XMLTools;
import com.solrevex.tools.LogService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class MozendaClient {

    private String apiKey;

    private static final String BASE_URL = "https://api.mozenda.com/rest?Service=Mozenda10";
    private static final String OPERATION_GET_LIST = "Collection.GetList";
    private static final String OPERATION_GET_VIEWS = "Collection.GetViews";
    private static final String OPERATION_GET_ITEMS = "View.GetItems";

    private static final String SUCCESS = "Success";
    private static final String ERROR = "Error";

    /**
     * Keyed per API key; getCollections only uses an entry that is non-empty, so an empty reply is
     * fetched again next time.
     */
    private static Map<String, List<MozendaCollectionMetaData>> collectionCache = new HashMap<String, List<MozendaCollectionMetaData>>();
    /**
     * Maps API key to collection ID to views; unlike collections, an empty view list is cached and
     * returned.
     */
    private static Map<String, Map<String, List<MozendaViewMetaData>>> viewCache = new HashMap<String, Map<String, List<MozendaViewMetaData>>>();

    public MozendaClient(String apiKey) {
        this.apiKey = apiKey;

    }

    /**
     * True only when the reply's Result child reads Success. Network and parse errors are logged
     * and give false, while an error reply surfaces as MozendaException from checkResult.
     */
    public boolean testConnection() throws MozendaException {
        Element root = null;
        try {
            // Uses the same Collection.GetList request as getCollections, but neither reads nor
            // fills the cache.
            root = getRootNode(BASE_URL + "&WebServiceKey=" + apiKey + "&Operation=" + OPERATION_GET_LIST);
        } catch (IOException | SAXException e) {
            LogService.getRoot().log(Level.WARNING, "Unable to retrieve information from Mozenda: " + e, e);
        }
        if (root != null) {

            Node resultNode = getChildElementByTagName(root, "Result");
            if (resultNode != null) {
                if (resultNode.getTextContent().equals(SUCCESS)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Drops both cached lists for the key, so the next getCollections and getViews calls query the
     * service again.
     */
    public static void clearCache(final String apiKey) {
        collectionCache.remove(apiKey);
        viewCache.remove(apiKey);
    }

    /**
     * Returns the cached list when present and non-empty. Otherwise it queries the service, and
     * returns null after any failure, after an error reply (logged) or when the reply has no
     * CollectionList.
     */
    public List<MozendaCollectionMetaData> getCollections() {
        if (collectionCache.containsKey(apiKey) && !collectionCache.get(apiKey).isEmpty()) {
            return collectionCache.get(apiKey);
        }
        Element root = null;
        try {
            root = getRootNode(BASE_URL + "&WebServiceKey=" + apiKey + "&Operation=" + OPERATION_GET_LIST);
        } catch (IOException | SAXException | MozendaException e) {
            LogService.getRoot().log(Level.WARNING, "Unable to retrieve information from Mozenda: " + e, e);
        }
        if (root != null) {

            Element collectionListNode = getChildElementByTagName(root, "CollectionList");

            if (collectionListNode != null) {
                List<MozendaCollectionMetaData> collectionList = new LinkedList<MozendaCollectionMetaData>();
                for (Node child = collectionListNode.getFirstChild(); child != null; child = child.getNextSibling()) {
                    // Only direct Collection children are read; a missing field becomes null in
                    // the metadata, and each entry keeps this client for later view lookups.
                    if (child instanceof Element && child.getNodeName().equals("Collection")) {
                        Element collectionElem = (Element) child;

                        MozendaCollectionMetaData collection = new MozendaCollectionMetaData(getChildElementTextByTagName(collectionElem,
                                "CollectionID"), getChildElementTextByTagName(collectionElem, "Name"), getChildElementTextByTagName(
                                collectionElem, "Description"), getChildElementTextByTagName(collectionElem, "DefaultViewID"),
                                getChildElementTextByTagName(collectionElem, "AgentID"), this);

                        collectionList.add(collection);

                    }
                }

                if (!collectionCache.containsKey(apiKey)) {
                    collectionCache.put(apiKey, new LinkedList<MozendaCollectionMetaData>());
                }
                collectionCache.put(apiKey, collectionList);

                return collectionList;

            }
        }
        return null;
    }

    /**
     * Served from cache once fetched for this key and collection, even if empty; failures are
     * logged and give null, which is not cached.
     */
    public List<MozendaViewMetaData> getViews(String collectionID) {
        if (viewCache.containsKey(apiKey) && viewCache.get(apiKey).containsKey(collectionID)) {
            return viewCache.get(apiKey).get(collectionID);
        }
        Element root = null;
        try {
            root = getRootNode(BASE_URL + "&WebServiceKey=" + apiKey + "&Operation=" + OPERATION_GET_VIEWS + "&CollectionID="
                    + collectionID);
        } catch (IOException | SAXException | MozendaException e) {
            LogService.getRoot().log(Level.WARNING, "Unable to retrieve information from Mozenda: " + e, e);
        }
        if (root != null) {
            Element viewListNode = getChildElementByTagName(root, "ViewList");
            if (viewListNode != null) {
                List<MozendaViewMetaData> viewList = new LinkedList<MozendaViewMetaData>();
                for (Node child = viewListNode.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child instanceof Element && child.getNodeName().equals("View")) {
                        Element viewElem = (Element) child;

                        MozendaViewMetaData view = new MozendaViewMetaData(getChildElementTextByTagName(viewElem, "ViewID"),
                                getChildElementTextByTagName(viewElem, "CollectionID"), getChildElementTextByTagName(viewElem, "Name"),
                                getChildElementTextByTagName(viewElem, "Description"));
                        viewList.add(view);

                    }
                }
                if (!viewCache.containsKey(apiKey)) {
                    viewCache.put(apiKey, new HashMap<String, List<MozendaViewMetaData>>());
                }
                // Views are stored under the collection ID inside the key's map, which is created
                // on first use.
                viewCache.get(apiKey).put(collectionID, viewList);

                return viewList;

            }
        }
        return null;
    }

    /**
     * Unlike the list methods, this one passes network, parse and error-reply exceptions to the
     * caller and caches nothing. A negative page or itemCount leaves that parameter out: page 2
     * with itemCount 50 adds &PageNumber=2&PageItemCount=50, while -1 for both sends neither.
     */
    public List<MozendaItem> getViewItems(final String viewID, final int page, final int itemCount) throws IOException, SAXException,
            MozendaException {
        String URL = BASE_URL + "&WebServiceKey=" + apiKey + "&Operation=" + OPERATION_GET_ITEMS + "&ViewID=" + viewID;

        if (page >= 0) {
            URL += "&PageNumber=" + page;
        }

        if (itemCount >= 0) {
            URL += "&PageItemCount=" + itemCount;
        }

        Element root = getRootNode(URL);
        if (root != null) {
            Element itemListNode = getChildElementByTagName(root, "ItemList");
            if (itemListNode != null) {
                List<MozendaItem> itemList = new LinkedList<MozendaItem>();
                for (Node child = itemListNode.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child instanceof Element && child.getNodeName().equals("Item")) {
                        Element itemElem = (Element) child;

                        MozendaItem item = new MozendaItem();
                        // Each child element of an Item becomes one entry, keyed by the element
                        // name with its text as the value.
                        for (Node field = itemElem.getFirstChild(); field != null; field = field.getNextSibling()) {
                            if (field instanceof Element) {
                                Element fieldElem = (Element) field;
                                item.addData(fieldElem.getNodeName(), fieldElem.getTextContent());
                            }
                        }
                        itemList.add(item);

                    }
                }

                return itemList;

            }
        }
        return null;
    }

    /**
     * Returns the document's first child when it is an element, after checkResult has checked it;
     * if that first node is not an element, null is returned without any check.
     */
    private Element getRootNode(String url) throws IOException, SAXException, MozendaException {
        Document doc = null;
        // The stream is closed by try-with-resources even when parsing fails.
        try (InputStream xmlStream = new URL(url).openStream()) {
            doc = XMLTools.parse(xmlStream);
        } catch (IOException | SAXException e) {
            throw e;
        }
        if (doc != null) {
            Node root = doc.getFirstChild();
            if (root instanceof Element) {
                checkResult((Element) doc.getFirstChild());
                return (Element) doc.getFirstChild();
            }
        }
        return null;
    }

    /**
     * Null when the child is absent; otherwise the text of the first matching direct child.
     */
    private String getChildElementTextByTagName(Element parent, String name) {
        if (getChildElementByTagName(parent, name) == null) {
            return null;
        }
        return getChildElementByTagName(parent, name).getTextContent();
    }

    /**
     * Searches direct children only and returns the first match by node name.
     */
    private Element getChildElementByTagName(Element parent, String name) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                if (name.equals(child.getNodeName())) {
                    return (Element) child;
                }
            }
        }
        return null;
    }

    /**
     * Throws only when Result reads Error and an ErrorMessage child exists; an Error reply without
     * a message passes.
     */
    private void checkResult(Element root) throws MozendaException {
        if (root != null) {
            Element resultNode = getChildElementByTagName(root, "Result");
            if (resultNode != null && resultNode.getTextContent().equals(ERROR)) {
                Element errorMessageNode = getChildElementByTagName(root, "ErrorMessage");
                if (errorMessageNode != null) {
                    throw new MozendaException(errorMessageNode.getTextContent());
                }
            }
        }
    }

    public String getAPIKey() {
        return apiKey;
    }
}
