/*
 * Writes text to a temporary file, opens a CSVUtil on it and reads fields one by one, checking
 * each field's text and whether it ended its record. After writeField and close, it compares the
 * file's bytes. The cases cover quoting and line ends, fills that split a character or a CRLF, a
 * field that straddles a fill after a write, and how writeField fits values to a field's width.
 */
package com.torvevia.trump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CSVUtilTest {
    @Rule
    public TemporaryFolder folder_ = new TemporaryFolder();

    private File file_;

    private CSVUtil open(String text) throws IOException {
        file_ = folder_.newFile();
        Files.write(file_.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return new CSVUtil(file_.getPath());
    }

    private String read() throws IOException {
        return new String(Files.readAllBytes(file_.toPath()), StandardCharsets.UTF_8);
    }

    private static void assertField(CSVUtil csv, String value, boolean endOfRecord)
            throws IOException {
        // endOfRecord is asked after readField, so it tells about the field just read.
        assertEquals(value, csv.readField().field);
        assertEquals(endOfRecord, csv.endOfRecord());
    }

    @Test
    public void readsQuotedFieldsEscapedQuotesAndEachLineEnd() throws IOException {
        // Blanks around an unquoted field are dropped, so " d " gives d. A doubled quote inside
        // quotes gives one quote. CRLF and a lone CR each end a record.
        CSVUtil csv = open("a,\"b,c\", d \r\n\"e\"\"\",f\rg\r\n");
        assertField(csv, "a", false);
        assertField(csv, "b,c", false);
        assertField(csv, "d", true);
        assertField(csv, "e\"", false);
        assertField(csv, "f", true);
        assertField(csv, "g", true);
        assertNull(csv.readField());
        csv.close();
    }

    /**
     * The first fill ends inside the "é" and the second one ends with the '\r' of "\r\n".
     */
    @Test
    public void readsACharacterAndACrlfSplitBetweenFills() throws IOException {
        StringBuffer first = new StringBuffer();
        StringBuffer second = new StringBuffer();
        for (int i = 0; i < 8191; i++)
            first.append('x');
        for (int i = 0; i < 8189; i++)
            second.append('y');
        // The first 8191 bytes are x, so the é takes bytes 8191 and 8192 and an 8192-byte fill
        // ends after its first byte. The next fill, bytes 8192 to 16383, ends on the CR at 16383,
        // and the LF is at 16384.
        CSVUtil csv = open(first + "é," + second + "\r\nz\n");
        assertField(csv, first + "é", false);
        assertField(csv, second.toString(), true);
        CSVUtil.FieldInfo z = csv.readField();
        assertEquals("z", z.field);
        csv.writeField(z, "Y");
        assertNull(csv.readField());
        csv.close();
        assertEquals(first + "é," + second + "\r\nY\n", read());
    }

    /**
     * The write moves the file pointer before the buffer runs out, so the read that refills it
     * must seek back.
     */
    @Test
    public void readsAFieldThatStraddlesTheBufferAfterAWrite() throws IOException {
        StringBuffer filler = new StringBuffer();
        for (int i = 0; i < 8190; i++)
            filler.append('x');
        // The comma is byte 8190 and the opening quote is byte 8191, the last of an 8192-byte
        // fill, so the quoted field starts in one fill and ends in the next.
        CSVUtil csv = open(filler + ",\"ab,cd\",z\n");
        CSVUtil.FieldInfo first = csv.readField();
        assertEquals(filler.toString(), first.field);
        csv.writeField(first, "Yes");
        assertField(csv, "ab,cd", false);
        assertField(csv, "z", true);
        csv.close();
        // writeField pads Yes with blanks to the field's 8190 bytes: 3 plus 8187.
        assertEquals("Yes" + filler.substring(3).replace('x', ' ') + ",\"ab,cd\",z\n", read());
    }

    @Test
    public void writeFieldQuotesCutsAndPadsToTheFieldLength() throws IOException {
        CSVUtil csv = open("x,        ,   ,Yes,   ,y\n");
        csv.readField();
        CSVUtil.FieldInfo wide = csv.readField();
        CSVUtil.FieldInfo narrow = csv.readField();
        CSVUtil.FieldInfo longer = csv.readField();
        CSVUtil.FieldInfo bytes = csv.readField();
        csv.writeField(wide, "a\"b c");
        csv.writeField(narrow, " No");
        csv.writeField(longer, "No");
        csv.writeField(bytes, "éé");
        assertField(csv, "y", true);
        csv.close();
        // Traced: a"b c quotes to 8 characters, exactly the width. " No" comes out quoted, so its
        // two quote marks leave one byte, a blank. No is padded to 3. The width counts bytes, so é
        // takes 2, and the second é, which needs 2 more, gives way to a blank.
        assertEquals("x,\"a\"\"b c\",\" \",No ,é ,y\n", read());
    }
}
