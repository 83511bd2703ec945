package org.alretor.android.yandexphotos.api;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.alretor.android.yandexphotos.data.DataException;
import org.alretor.android.yandexphotos.data.User;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Загрузчик коллекции.
 * Получает ссылки на списки альбомов, фотографий и тэгов пользователя.
 */
public final class CollectionLoader extends HttpGetRequest {
	/**
	 * Путь для загрузки списка альбомов
	 */
	private String albumListUrl = "";
	/**
	 * Путь для загрузки списка фотографий
	 */
	private String photoListUrl = "";
	/**
	 * Путь для загрузки списка тэгов
	 */
	private String tagListUrl = "";

	/**
	 * The base URL is the user's service document; the user name is inserted unescaped and must
	 * end up followed by the slash. The system property yandexphotos.api replaces the service's
	 * users address, e.g. to point the app at a stand-in on this machine.
	 */
	public CollectionLoader(final User user) {
		super(System.getProperty("yandexphotos.api", "http://api-fotki.yandex.ru/api/users/") + user.getName() + "/");
	}

	/**
	 * Загружает документ коллекций и возвращает ссылку на список альбомов.
	 */
	public String fetchAlbumListUrl() throws DataException {
		String data = "";
		try {
			data = executeWithRetry(null);
		} catch (DataException de) {
			// DataException is passed to the caller. Any other failure leaves data empty, so the
			// method returns "".
			throw de;
		} catch (final Exception e) {
			e.printStackTrace();
		}

		// On an empty response the stored list URLs are left unchanged.
		if (data != null && !data.equals("")) {
			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// Запрещаем DOCTYPE, чтобы внешние сущности не подгружались
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (final ParserConfigurationException pce) {
				// парсер не поддерживает эту настройку
			}

			try {
				final DocumentBuilder db = dbf.newDocumentBuilder();
				final InputSource inputSource = new InputSource(new ByteArrayInputStream(
						data.getBytes("UTF-8")));
				final Element rootElement = db.parse(inputSource).getDocumentElement();
				// The prefixed tag name is tried first. The bare name covers documents whose
				// collections use no prefix.
				NodeList collections = rootElement.getElementsByTagName("app:collection");
				if (collections == null || collections.getLength() == 0) {
					collections = rootElement.getElementsByTagName("collection");
				}
				for (int i = 0; i < collections.getLength(); i++) {
					final Node collectionNode = collections.item(i);
					// A collection without an id or href throws here, ending the loop. URLs
					// already read stay set.
					final String id = collectionNode.getAttributes().getNamedItem("id").getNodeValue();
					if (id.equals("album-list")) {
						albumListUrl = collectionNode.getAttributes().getNamedItem("href").getNodeValue();
					} else if (id.equals("photo-list")) {
						photoListUrl = collectionNode.getAttributes().getNamedItem("href").getNodeValue();
					} else if (id.equals("tag-list")) {
						tagListUrl = collectionNode.getAttributes().getNamedItem("href").getNodeValue();
					}
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		} else {
			return "";
		}

		// Only the album URL is returned; the photo and tag URLs are only stored. It stays "" if
		// no album-list entry was found.
		return albumListUrl;
	}
}
