/*
 * Checks how TextDocument parses receipt JSON with a "bloks" array into TextDocumentBlock objects,
 * each holding an alignment, text lines and per-line font and format lists, and how it behaves on
 * empty or cut-off input.
 */
package org.quaralix.java;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TextDocumentTest {

    /**
     * Two blocks; the title and the second block's "color" key are present but not asserted.
     */
    private static final String RECEIPT = "{\"title\":\"receipt\",\"bloks\":["
            + "{\"alignment\":1,\"text\":[\"ЧЕК\",\"№ 42\"],\"font\":[2,1],\"format\":[0,3]},"
            + "{\"alignment\":2,\"text\":[\"ИТОГ 150.00\"],\"font\":[1],\"format\":[1],\"color\":\"red\"}]}";

    @Test
    public void loadFromJsonReadsEachBlock() {
        TextDocument doc = new TextDocument();
        doc.loadFromJson(RECEIPT);
        assertEquals(2, doc.getBlocks().size());
        TextDocumentBlock first = doc.getBlocks().get(0);
        assertEquals(1, first.getAlignment());
        assertEquals(asList("ЧЕК", "№ 42"), first.getText());
        assertEquals(asList(2, 1), first.getFont());
        assertEquals(asList(0, 3), first.getFormat());
        assertEquals(2, doc.getBlocks().get(1).getAlignment());
        assertEquals(asList("ИТОГ 150.00"), doc.getBlocks().get(1).getText());
    }

    @Test
    public void emptyInputGivesNoBlocksAndMalformedInputKeepsThoseReadBefore() {
        TextDocument doc = new TextDocument();
        doc.loadFromJson(RECEIPT);
        // Loading replaces the blocks rather than adding to them, so empty input leaves none of
        // the two read before.
        doc.loadFromJson("");
        assertEquals(0, doc.getBlocks().size());

        // The input breaks off inside the second block, so only the complete first block is kept,
        // and the failure is logged under PRINT_PARCE_ERROR.
        doc.loadFromJson("{\"bloks\":[{\"alignment\":1,\"text\":[\"ЧЕК\"]},{\"alignment\":");
        assertEquals(1, doc.getBlocks().size());
        assertEquals(asList("ЧЕК"), doc.getBlocks().get(0).getText());
        assertFalse(ShadowLog.getLogsForTag("PRINT_PARCE_ERROR").isEmpty());
    }
}
