/*
 * Converts between a PhotoData object and an Atom entry XML string that carries photo-service
 * extension elements under the f: prefix. toXml writes the fields, links and image variants as
 * text, passing each value through escapeXml. parse builds a DOM from the string and hands the
 * root element's children to fromNodes. fromNodes matches elements by their prefixed names and
 * fills a new PhotoData through its setters, using getText and getAttribute to read element text
 * and optional attributes.
 */
package org.alretor.android.yandexphotos.xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.alretor.android.yandexphotos.data.PhotoData;
import org.alretor.android.yandexphotos.data.PhotoVariant;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class AtomEntryXml {
	/**
	 * Builds the entry by string concatenation; values pass through escapeXml, which turns a null
	 * into the text "null". Links appear in the Hashtable's enumeration order, which is
	 * unspecified.
	 */
	public static String toXml(final PhotoData photoData) {
		String xml = "<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:app=\"http://www.w3.org/2007/app\" xmlns:f=\"yandex:fotki\">\n"
		+ "<id>" + escapeXml(photoData.getId()) + "</id>\n"
		+ "<author>\n"
		+ "    <name>" + escapeXml(photoData.getAuthor()) + "</name>\n"
		+ "</author>\n"
		+ "<title>" + escapeXml(photoData.getTitle()) + "</title>\n";
		Hashtable attrs = photoData.getLinks();
		Enumeration keys = attrs.keys();
		while (keys.hasMoreElements()) {
			String rel = (String) keys.nextElement();
			xml += "<link href=\"" + escapeXml((String) attrs.get(rel)) + "\" rel=\"" + escapeXml(rel) + "\" />\n";
		}
		xml += "<published>" + escapeXml(photoData.getPublished()) + "</published>\n"
		+ "<app:edited>" + escapeXml(photoData.getEdited()) + "</app:edited>\n"
		+ "<updated>" + escapeXml(photoData.getUpdated()) + "</updated>\n"
		+ "<f:access value=\"" + escapeXml(photoData.getAccess()) + "\" />\n"
		+ "<f:xxx value=\"" + escapeXml(photoData.getAdult()) + "\" />\n"
		+ "<f:hide_original value=\"" + escapeXml(photoData.getHideOriginal()) + "\" />\n"
		+ "<f:disable_comments value=\"" + escapeXml(photoData.getDisableComments()) + "\" />\n";
		// Each variant becomes one f:img element with its dimensions, URL and size label.
		Vector photos = photoData.getVariants();
		for (int i=0; i<photos.size(); i++) {
			PhotoVariant photoVariant = (PhotoVariant)photos.elementAt(i);
			// The bytesize attribute is left out entirely when the variant's byte size is null.
			xml += (photoVariant.getByteSize() == null ? "<f:img " : "<f:img bytesize=\"" + escapeXml(photoVariant.getByteSize()) + "\" ") 
				+ "height=\"" + escapeXml(photoVariant.getHeight()) + "\" "
				+ "href=\"" + escapeXml(photoVariant.getUrl()) + "\" "
				+ "size=\"" + escapeXml(photoVariant.getLabel()) + "\" "
				+ "width=\"" + escapeXml(photoVariant.getWidth()) + "\" />\n";
		}
		xml += "<content src=\"" + escapeXml(photoData.getContentUrl()) + "\" type=\"image/*\" />\n"
		+ "</entry>";
    	return xml;
    }

	// Escapes markup characters so values can be placed in element text or attributes.
	private static String escapeXml(final Object value) {
		// The ampersand must be replaced first, or the entities added by the later replacements
		// would be escaped again. For example, a<"b" becomes a&lt;&quot;b&quot;.
		return String.valueOf(value)
			.replace("&", "&amp;")
			.replace("<", "&lt;")
			.replace(">", "&gt;")
			.replace("\"", "&quot;");
	}
	
	/**
	 * Returns the named attribute's value, or null when the map or the attribute is absent, so
	 * callers can tell a missing value apart.
	 */
	private static String getAttribute(final NamedNodeMap attrs, final String name) {
		String value = null;
		if (attrs != null) {
			Node valueAttr = attrs.getNamedItem(name);
			if (valueAttr != null) {
				value = valueAttr.getNodeValue();
			}
		}
		return value;
	}
	
	/**
	 * Concatenates the values of the node's direct children, which for an element holding only
	 * text is that text; an element with no children gives an empty string.
	 */
	private static String getText(final Node domNode) {
		String result = ""; 
		if (domNode.hasChildNodes()) {
			NodeList nodes = domNode.getChildNodes();
			for (int i=0; i<nodes.getLength(); i++) {
				result += nodes.item(i).getNodeValue();
			}
		}
		return result;
	}
	
	/**
	 * Returns null if the string cannot be encoded or parsed; any error is printed and swallowed.
	 */
	public static PhotoData parse(final String xml) {
        PhotoData photoData = null;
		DocumentBuilderFactory db = DocumentBuilderFactory.newInstance();
		// Rejecting DOCTYPE declarations keeps entity declarations out of the parse; parsers
		// without this feature parse as before.
		try {
			db.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (Exception ignored) {
			// the parser does not support this feature
		}
        try {
        	InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
        	// The factory is not namespace-aware by default, so node names keep their prefixes,
        	// such as app:edited, which is the form fromNodes matches against.
        	NodeList n = db.newDocumentBuilder().parse(is).getDocumentElement().getChildNodes();
       		photoData = fromNodes(n);
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
        return photoData;
    }
	
	/**
	 * Walks one level of nodes; names are compared case-insensitively, and unmatched nodes,
	 * including whitespace text between elements, are skipped.
	 */
	public static PhotoData fromNodes(final NodeList n) {
        PhotoData photoData = new PhotoData();
   		for (int j=0; j<n.getLength(); j++) {
   			Node rnode = n.item(j);   			
   			String rname = rnode.getNodeName();
   			if (rname.equalsIgnoreCase("id")) {
   				photoData.setId(AtomEntryXml.getText(rnode));
   			} else if (rname.equalsIgnoreCase("author")) {
   				NodeList nodes = rnode.getChildNodes();
   				for (int i=0; i<nodes.getLength(); i++) {
   					Node node = nodes.item(i);
   	   				// Inside author, only an element named exactly name, compared
   	   				// case-sensitively, is read.
   	   				if (node.getNodeName().equals("name")) {
   	   					photoData.setAuthor(AtomEntryXml.getText(node));
   	   				}
   				}
   			} else if (rname.equalsIgnoreCase("title")) {
   				photoData.setTitle(AtomEntryXml.getText(rnode));
   			} else if (rname.equalsIgnoreCase("published")) {
   				photoData.setPublished(AtomEntryXml.getText(rnode));
   			} else if (rname.equalsIgnoreCase("app:edited")) {
   				photoData.setEdited(AtomEntryXml.getText(rnode));
   			} else if (rname.equalsIgnoreCase("updated")) {
   				photoData.setUpdated(AtomEntryXml.getText(rnode));
   			} else if (rname.equalsIgnoreCase("f:access")) {
   				// These flags come from the value attribute; if it is missing the lookup throws,
   				// and parse turns that into a null result.
   				photoData.setAccess(rnode.getAttributes().getNamedItem("value").getNodeValue());
   			} else if (rname.equalsIgnoreCase("f:xxx")) {
   				photoData.setAdult(rnode.getAttributes().getNamedItem("value").getNodeValue());
   			} else if (rname.equalsIgnoreCase("f:hide_original")) {
   				photoData.setHideOriginal(rnode.getAttributes().getNamedItem("value").getNodeValue());
   			} else if (rname.equalsIgnoreCase("f:disable_comments")) {
   				photoData.setDisableComments(rnode.getAttributes().getNamedItem("value").getNodeValue());
   			} else if (rname.equalsIgnoreCase("link")) {
   				// Both rel and href must be present, or the lookup throws like the flag attributes
   				// above.
   				photoData.putLink(rnode.getAttributes().getNamedItem("rel").getNodeValue(), rnode.getAttributes().getNamedItem("href").getNodeValue());
   			} else if (rname.equalsIgnoreCase("f:img")) {
				// Errors are caught per variant, so an f:img with a missing or non-numeric width
				// or height is logged and skipped while the others are kept; a missing bytesize is
				// passed on as null.
				try {
					NamedNodeMap attrs = rnode.getAttributes();
					String width = AtomEntryXml.getAttribute(attrs, "width");
					String height = AtomEntryXml.getAttribute(attrs, "height");
					String label = AtomEntryXml.getAttribute(attrs, "size");
					String href = AtomEntryXml.getAttribute(attrs, "href");
					String byteSize = AtomEntryXml.getAttribute(attrs, "bytesize");
					photoData.addVariant(
						new PhotoVariant(Integer.parseInt(width), Integer.parseInt(height), label, href, byteSize)
					);
				} catch (Exception e) {
					e.printStackTrace();
				}
       		} else if (rname.equalsIgnoreCase("content")) {
       			// The src attribute of content becomes the content URL and, like the other
       			// required attributes, throws when absent.
       			photoData.setContentUrl(rnode.getAttributes().getNamedItem("src").getNodeValue());
	   		}
   		}
        return photoData;
    }
}
