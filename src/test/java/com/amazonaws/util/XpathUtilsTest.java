/*
 * Checks that XpathUtils answers an unprefixed path in a default-namespace document, trims
 * whitespace around the text, and gives null for a missing element.
 */
package com.amazonaws.util;

import static org.junit.Assert.*;

import org.junit.Test;
import org.w3c.dom.Document;

public class XpathUtilsTest {

    @Test
    public void queriesADefaultNamespaceDocumentWithoutPrefixesTrimmedOrNull() throws Exception {
        Document document = XpathUtils.documentFrom("<shop xmlns=\"urn:demo\"><video><name>  loop.mp4 </name></video></shop>");
        assertEquals("loop.mp4", XpathUtils.asString("shop/video/name", document));
        assertNull(XpathUtils.asString("shop/video/size", document));
    }
}
