/*
 * Fetches an album feed with a GET request, parses it as XML and returns one Album per entry
 * element, sorted. fetchAlbums sends no headers, relies on executeWithRetry for up to five
 * attempts, then walks each entry's direct children and copies recognised fields into the Album.
 * No exception escapes: a failed fetch yields an empty Vector, and a parse error yields the albums
 * read so far.
 */
package org.alretor.android.yandexphotos.api;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Collections;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.alretor.android.yandexphotos.util2.FileUtils;
import org.alretor.android.yandexphotos.data.Album;
import org.alretor.android.yandexphotos.data.User;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public final class AlbumListRequest extends HttpGetRequest {

    /**
     * Only its name is used, as the owner passed to each new Album.
     */
    private User account;

    public AlbumListRequest(final User account, final String url) {
        super(url);
        this.account = account;
    }

    public final Vector fetchAlbums() {
        final Vector albums = new Vector();
        String data = "";
        try {
            // With null headers applyHeaders returns at once, so the request carries no
            // Authorization. A DataException (404) or HttpStatusException (401/403) is caught here
            // too, leaving data empty.
            data = executeWithRetry(null);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        // executeWithRetry returns an empty string when all five attempts fail, and an empty body
        // is never parsed.
        if (data == null || data.equals("")) {
            return albums;
        }
        final DocumentBuilderFactory factory = DocumentBuilderFactory
                .newInstance();
        try {
            final DocumentBuilder builder = factory.newDocumentBuilder();
            // Any external entity, such as a DOCTYPE's DTD, resolves to empty input, so the parser
            // never opens another URL or file.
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
            // getElementsByTagName matches all descendants by their literal tag name, so an entry
            // nested at any depth is read as an album too.
            final NodeList entries = ele.getElementsByTagName("entry");

            for (int i = 0; i < entries.getLength(); i++) {
                final Node entry = entries.item(i);
                // Child nodes include text nodes (whitespace between elements); their names match
                // no branch and they are skipped.
                final NodeList fields = entry.getChildNodes();
                final Album album = new Album(account.getName());
                for (int j = 0; j < fields.getLength(); j++) {
                    final Node f = fields.item(j);
                    final String fieldName = f.getNodeName();
                    // Element names are compared ignoring case, but the prefix is part of the
                    // name, so "app:edited" and "f:protected" match only with those exact
                    // prefixes.
                    if (fieldName.equalsIgnoreCase("id")) {
                        album.setId(FileUtils.getNodeText(f));
                    } else if (fieldName.equalsIgnoreCase("author")) {
                        // the author is ignored
                    } else if (fieldName.equalsIgnoreCase("title")) {
                        album.setName(FileUtils.getNodeText(f));
                    } else if (fieldName.equalsIgnoreCase("link")) {
                        // A link without rel is alternate, as the feed format says. One without href
                        // throws, and the outer catch then returns the albums read so far, unsorted
                        // and without the current one.
                        final Node rel = f.getAttributes().getNamedItem("rel");
                        final String attributeName = rel == null ? "alternate" : rel.getNodeValue();
                        // rel values are compared case-sensitively, and a rel not listed here
                        // leaves the album unchanged.
                        if (attributeName.equals("self")) {
                            album.setSelfUrl(f.getAttributes().getNamedItem("href").getNodeValue());
                        } else if (attributeName.equals("edit")) {
                            album.setEditUrl(f.getAttributes().getNamedItem("href").getNodeValue());
                        } else if (attributeName.equals("photos")) {
                            album.setUrl(f.getAttributes().getNamedItem("href").getNodeValue());
                        } else if (attributeName.equals("ymapsml")) {
                            album.setYmapsmlUrl(f.getAttributes().getNamedItem("href").getNodeValue());
                        } else if (attributeName.equals("alternate")) {
                            album.setAlternateUrl(f.getAttributes().getNamedItem("href").getNodeValue());
                        }
                    } else if (fieldName.equalsIgnoreCase("published")) {
                        album.setPublished(FileUtils.getNodeText(f));
                    } else if (fieldName.equalsIgnoreCase("app:edited")) {
                        album.setEdited(FileUtils.getNodeText(f));
                    } else if (fieldName.equalsIgnoreCase("f:protected")) {
                        // Protected is true only when the value attribute reads "true" in any
                        // case. A missing value attribute throws, and the outer catch then ends
                        // parsing.
                        album.setProtected(f.getAttributes().getNamedItem("value").getNodeValue().toLowerCase().equals("true"));
                    } else if (fieldName.equalsIgnoreCase("f:image-count")) {
                        // An unparsable count is only logged: the album keeps its default count
                        // and is still added.
                        try {
                            album.setImageCount(Integer.parseInt(f.getAttributes().getNamedItem("value").getNodeValue()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Each entry is added whether or not an id or title was found.
                albums.add(album);
            }
            // The sort uses Album's natural ordering. It is skipped when any earlier step throws,
            // so partial results come back in document order.
            Collections.sort(albums);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return albums;
    }
}
