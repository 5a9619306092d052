/*
 * Parses a JSON print layout into TextDocumentBlock objects. In the top-level object, the "bloks"
 * array holds block objects whose alignment, text, font and format keys fill one block each, and
 * other keys are skipped. Each load replaces the previous result, and a parse error keeps the
 * blocks completed before it.
 */
package org.quaralix.java;

import android.util.JsonReader;
import android.util.Log;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class TextDocument {
    private List<TextDocumentBlock> docBlocks = new ArrayList<>();

    /**
     * An empty string leaves the list empty, and a null input throws before the try. A malformed
     * document is only logged, e.g. a failure inside the third block leaves the first two in the
     * list.
     */
    public void loadFromJson(String inputString) {
        docBlocks.clear();
        if(inputString.length()==0) return;

        try {
            JsonReader reader = new JsonReader(new StringReader(inputString));

            reader.beginObject();
            while (reader.hasNext()) {
                String item = reader.nextName();
                // Only the exact key "bloks" is read; a document without it yields no blocks.
                if (item.equals("bloks")) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginObject();
                        TextDocumentBlock newBlock  = new TextDocumentBlock();
                        while (reader.hasNext()) {
                            String blockItem = reader.nextName();
                            if (blockItem.equals("alignment")) {
                                newBlock.setAlignment(reader.nextInt());
                            }
                            else if (blockItem.equals("text")) {
                                // text, font and format are appended as separate arrays in
                                // document order, and nothing checks that their lengths match.
                                reader.beginArray();
                                while (reader.hasNext()) {
                                    newBlock.addText(reader.nextString());
                                }
                                reader.endArray();
                            }
                            else  if (blockItem.equals("font")) {
                                reader.beginArray();
                                while (reader.hasNext()) {
                                    newBlock.addFont(reader.nextInt());
                                }
                                reader.endArray();
                            }
                            else if (blockItem.equals("format")) {
                                reader.beginArray();
                                while (reader.hasNext()) {
                                    newBlock.addFormat(reader.nextInt());
                                }
                                reader.endArray();
                            }
                            else {
                                reader.skipValue();
                            }
                        }
                        docBlocks.add(newBlock);
                        reader.endObject();
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        }
        catch(Exception e)
        {
            Log.v("PRINT_PARCE_ERROR", e.toString());
        }
        Log.v("PRINT_PARCE_RESULT", String.format("%d", docBlocks.size()));

    }

    /**
     * Returns the live list rather than a copy, so caller changes affect this document and the
     * next load clears them.
     */
    public List<TextDocumentBlock> getBlocks() {
        return docBlocks;
    }

    /**
     * Keeps the caller's list itself, so a later loadFromJson clears that same list.
     */
    public void setBlocks(List<TextDocumentBlock> docBlocks) {
        this.docBlocks = docBlocks;
    }
}
