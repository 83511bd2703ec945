/*
 * Round-trips a photo through AtomEntryXml: toXml writes it and parse reads it back. The test
 * checks that the variant's width and height, a title holding an ampersand and double quotes, and
 * the "edit" link all survive the trip.
 */
package org.alretor.android.yandexphotos.xml;

import static org.junit.Assert.assertEquals;

import org.alretor.android.yandexphotos.data.PhotoData;
import org.alretor.android.yandexphotos.data.PhotoVariant;
import org.junit.Test;

public class AtomEntryXmlTest {

    @Test
    public void entryWrittenForAnUpdateReadsBackWithItsVariantsAndEscapedTitle() {
        PhotoData photo = new PhotoData();
        photo.setTitle("Sea & \"sky\"");
        photo.putLink("edit", "http://127.0.0.1/photo/1/");
        photo.addVariant(new PhotoVariant(300, 225, "M", "http://127.0.0.1/img/1/M", "1200"));
        PhotoData parsed = AtomEntryXml.parse(AtomEntryXml.toXml(photo));
        PhotoVariant variant = (PhotoVariant) parsed.getVariants().get(0);
        assertEquals(300, variant.getWidth());
        assertEquals(225, variant.getHeight());
        assertEquals("Sea & \"sky\"", parsed.getTitle());
        assertEquals("http://127.0.0.1/photo/1/", parsed.getLink("edit"));
    }
}
