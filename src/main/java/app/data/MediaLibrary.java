/*
 * Reads an XML list of online radio categories and stations into lists of MediaItem. Both public
 * loaders parse the document again through parseRadioList. loadCategories turns each category
 * element into an item whose source holds the id that loadStations later takes. loadStations finds
 * that element by id, follows each item child to the station element it names, and collects that
 * element's ref hrefs. Checked parse and I/O errors are caught, and the list gathered so far is
 * returned, possibly empty.
 */
package app.data;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.device.MediaItem;

public class MediaLibrary {
    /** The kept list in the files dir, or the one the app ships when none is kept. */
    private static Document parseRadioList(Context context)
            throws IOException, SAXException, ParserConfigurationException {
        // A new builder and a full parse happen on every call, and no document is cached between
        // the two loaders.
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        File xmlSource = new File(context.getFilesDir(), "online_radio.xml");
        InputStream is = xmlSource.exists() ? new FileInputStream(xmlSource) :
                context.getResources().getAssets().open("online_radio.xml");
        try {
            return builder.parse(is);
        } finally {
            // Closing in finally releases the stream whether parsing returns or throws.
            is.close();
        }
    }

    public static ArrayList<MediaItem> loadCategories(Context context) {
        ArrayList<MediaItem> list = new ArrayList<>();
        try {
            Document doc = parseRadioList(context);
            Element root = doc.getDocumentElement();
            NodeList nodes = root.getElementsByTagName("category");
            // getElementsByTagName searches all descendants in document order, so category
            // elements at any depth are included.
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);

                MediaItem item = new MediaItem();
                NamedNodeMap attributes = node.getAttributes();
                // The name attribute goes into url and the id into title. A missing attribute
                // makes getNamedItem return null, and the resulting unchecked exception is not
                // among those caught.
                item.url = attributes.getNamedItem("name").getNodeValue();
                item.title = attributes.getNamedItem("id").getNodeValue();
                // The key that loadStations takes.
                item.source = item.title;
                // Categories get size 1, state 2 and are preselected. Stations get state 3 in
                // loadStations.
                item.size = 1;
                item.state = 2;
                item.selected = true;
                list.add(item);
            }
        } catch (IOException ioe) {
        } catch (SAXException see) {
            see.printStackTrace();
        } catch (ParserConfigurationException pce) {
            Log.e("llllll", "length tt ");
        }
        return list;
    }

    public static ArrayList<MediaItem> loadStations(Context context, final String category) {
        ArrayList<MediaItem> list = new ArrayList<>();
        try {
            Document doc = parseRadioList(context);
            // Standard DOM getElementById finds only attributes the parser knows as ID-typed, for
            // example through a DTD. Otherwise elem is null and an empty list is returned.
            Element elem = doc.getElementById(category);
            if (elem != null) {
                NodeList nodes = elem.getChildNodes();
                int size = nodes.getLength();
                for (int i = 0; i < size; i++) {
                    Node node = nodes.item(i);
                    // Only direct children named item are used. Whitespace text nodes between them
                    // fail this name check and are skipped.
                    if ("item".equals(node.getNodeName())) {
                        Node ref = node.getFirstChild();
                        // The first child's text names the station element's id. An element as
                        // first child has a null value and the entry is skipped.
                        final String nodeValue = ref.getNodeValue();
                        if (nodeValue != null) {
                            MediaItem item = new MediaItem();
                            item.title = nodeValue;
                            Element sub = doc.getElementById(nodeValue);
                            if (null != sub) {
                                // The title attribute goes into url and image into subtitle.
                                // getAttribute returns an empty string rather than null when an
                                // attribute is absent.
                                item.url = sub.getAttribute("title");
                                item.subtitle = sub.getAttribute("image");
                                item.state = 3;
                                item.size = 1;

                                NodeList subs = sub.getChildNodes();
                                int subSize = subs.getLength();
                                for (int j = 0; j < subSize; j++) {
                                    Node subNode = subs.item(j);
                                    if (("ref".equals(subNode.getNodeName()))) {
                                        final String subStr = subNode.getAttributes().getNamedItem("href").getNodeValue();
                                        // The first ref href becomes iconUrl and later ones go
                                        // into tags in order. For example, three refs give one
                                        // iconUrl and a two-entry tags list.
                                        if (item.iconUrl == null) {
                                            item.iconUrl = subStr;
                                        } else {
                                            if (item.tags == null) {
                                                item.tags = new ArrayList<>();
                                            }
                                            item.tags.add(subStr);
                                        }
                                    }
                                }

                                // A station with no ref child is left out of the result.
                                if (item.iconUrl != null) {
                                    list.add(item);
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException | SAXException | ParserConfigurationException e) {
            e.printStackTrace();
        }
        return list;
    }
}
