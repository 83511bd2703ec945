/*
 * Loads one page of a photo feed and records it in a PhotoCollection. fetchPhotos can add an OAuth
 * header, fetches with executeWithRetry and parses the XML. It then sets the collection's image
 * count and converts each entry with AtomEntryXml.fromNodes. The page is stored under this
 * request's url, and each "next" link url is registered with a null page. Only HttpStatusException
 * escapes; any other failure leaves the collection partly updated or not updated at all.
 */
package org.alretor.android.yandexphotos.api;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.alretor.android.yandexphotos.xml.AtomEntryXml;
import org.alretor.android.yandexphotos.data.HttpStatusException;
import org.alretor.android.yandexphotos.data.PhotoCollection;
import org.alretor.android.yandexphotos.data.PhotoData;
import org.alretor.android.yandexphotos.data.User;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public final class PhotoPageRequest extends HttpGetRequest {

    protected User account;

    public PhotoPageRequest(final String url, final User account) {
        super(url);
        this.account = account;
    }

    public final void fetchPhotos(final PhotoCollection collection,
            final boolean useOAuth) throws HttpStatusException {
        final Vector thisPage = new Vector();
        final Hashtable ht = new Hashtable();
        // The header is added only when OAuth is asked for and the password field is non-empty;
        // that field's value is sent as the token.
        if (useOAuth && account.getPassword() != null && !account.getPassword().equals("")) {
            ht.put("Authorization", "OAuth " + account.getPassword());
        }
        // When fetching fails, data stays empty and parsing it throws, so the catch at the bottom
        // returns with the collection unchanged.
        String data = "";
        try {
            data = executeWithRetry(ht);
        } catch (HttpStatusException hse) {
            throw hse;
        } catch (final Exception e) {
            e.printStackTrace();
        }

        final DocumentBuilderFactory factory = DocumentBuilderFactory
                .newInstance();
        try {
            final DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(final String publicId,
                        final String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            final ByteArrayInputStream bais = new ByteArrayInputStream(data
                    .getBytes("UTF-8"));
            final Document doc = builder.parse(bais);
            final Element ele = doc.getDocumentElement();
            // The last f:image-count found anywhere in the document wins, including any inside
            // entries. An unparsable value keeps the previous one, and with none at all the count
            // is 0.
            final NodeList attrs = ele.getElementsByTagName("f:image-count");
            int imageCount = 0;
            for (int i = 0; i < attrs.getLength(); i++) {
                final Node s = attrs.item(i);
                try {
                    imageCount =  Integer.parseInt(s.getAttributes().getNamedItem("value").getNodeValue());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            collection.setImageCount(imageCount);
            final NodeList entries = ele.getElementsByTagName("entry");
            for (int i = 0; i < entries.getLength(); i++) {
                final Node entry = entries.item(i);
                final NodeList atts = entry.getChildNodes();
                final PhotoData photo = AtomEntryXml.fromNodes(atts);
                thisPage.add(photo);
            }
            // The page is stored before the next link is looked for, so a failure after this point
            // keeps this page stored.
            collection.updatePage(getUrl(), thisPage);

            // Find the next page
            final NodeList links = ele.getElementsByTagName("link");
            // Every link in the document is checked, entry links included, and each one with rel
            // "next" registers its href. A "next" link with no href throws and stops the scan.
            for (int i = 0; i < links.getLength(); i++) {
            	Node rel = links.item(i).getAttributes().getNamedItem("rel");
            	if (rel != null && rel.getNodeValue().equals("next")) {
            		final String url = links.item(i).getAttributes().getNamedItem("href").getNodeValue();
            		collection.updatePage(url, null);
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

}
