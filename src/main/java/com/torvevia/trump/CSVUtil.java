package com.torvevia.trump;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Reads CSV fields one at a time and records each field's byte offset and length, so a value can
 * later be overwritten in place. readPos_ is the file offset just past the bytes in buf_, and
 * curPos_ is the real file pointer.
 */
public class CSVUtil {
    public static class FieldInfo {
        /**
         * position_ is the offset of the field's first byte, including any leading whitespace or
         * opening quote. length_ counts bytes up to the delimiter but not the delimiter itself.
         */
        public FieldInfo(String field, long position, long length) {
            this.field = field;
            position_ = position;
            length_ = length;
        }

        public String field;
        protected long position_;
        protected long length_;
    }

    private RandomAccessFile file_;
    private byte[] buf_;
    private long curPos_;
    private long readPos_;
    private int bufferPos_;
    private int dataAmount_;
    private boolean endOfRecord_;
    private boolean skipLineFeed_;

    private boolean allowUnescapedQuoteInQuotes_;

    private static final int DEFAULT_BUFFER_SIZE = 8192;
    private static final int CSV_STATE_OUTSIDE_FIELD = 0;
    private static final int CSV_STATE_INSIDE_FIELD = 1;
    private static final int CSV_STATE_INSIDE_QUOTES = 2;
    private static final int CSV_STATE_AFTER_QUOTES = 3;

    public CSVUtil(String filename) throws FileNotFoundException, IOException {
        curPos_ = 0;
        readPos_ = 0;
        bufferPos_ = 0;
        dataAmount_ = 0;
        endOfRecord_ = false;
        skipLineFeed_ = false;
        allowUnescapedQuoteInQuotes_ = true;

        // "rw" mode creates the file if it does not exist, and writeField needs write access.
        file_ = new RandomAccessFile(filename, "rw");
        buf_ = new byte[DEFAULT_BUFFER_SIZE];
        curPos_ = file_.getFilePointer();
        readPos_ = curPos_;
    }

    public void close() {
        try {
            if (null != file_)
                file_.close();
        } catch (IOException e) {
        }
    }

    public FieldInfo readField() throws IOException {
        if (null == file_)
            return null;
        // writeField moves the real file pointer. Seeking back to readPos_ makes the next buffer
        // fill continue right after the bytes already buffered.
        if (curPos_ != readPos_) { // Can happen after a write, for example
            file_.seek(readPos_);
            curPos_ = readPos_;
        }
        int state = CSV_STATE_OUTSIDE_FIELD;
        int fieldStart = -1;
        // File offset of the next unread byte. Example: after one full fill, readPos_ is 8192,
        // dataAmount_ is 8192 and bufferPos_ is 100, which gives 100.
        long startPos = readPos_ - dataAmount_ + bufferPos_;
        long pos = startPos;
        long fieldLen = 0;
        String fieldData = null;
        boolean foundQuote = false;
        boolean hitEOF = false;
        
        endOfRecord_ = false;
        while (true) {
            if (bufferPos_ >= dataAmount_) {
                // Need to read more data
                dataAmount_ = file_.read(buf_);
                if (-1 == dataAmount_) { // EOF
                    // We return end of record when we hit EOF and we haven't
                    // started looking for the record yet (i.e. return the whole
                    // record and then return null next time). The main loop
                    // will then need to detect that we've returned null.
                    if (startPos == pos)
                        return null;
                    hitEOF = true;
                    // The injected '\n' closes an unquoted or post-quote field that has no line
                    // break at the end of the file.
                    buf_[0] = '\n';
                    dataAmount_ = 1;
                }
                bufferPos_ = 0;
                readPos_ += dataAmount_;
                curPos_ = readPos_;
            }
            while (bufferPos_ < dataAmount_) {
                // The byte after a '\r' that ended the last field is skipped if it is the '\n' of
                // "\r\n", even when it starts the next buffer fill.
                if (skipLineFeed_) {
                    skipLineFeed_ = false;
                    if ('\n' == buf_[bufferPos_]) {
                        ++bufferPos_;
                        ++pos;
                        ++startPos;
                        continue;
                    }
                }
                switch (state) {
                case CSV_STATE_OUTSIDE_FIELD:
                    if ('"' == buf_[bufferPos_]) {
                        // Start of quoted field
                        state = CSV_STATE_INSIDE_QUOTES;
                        // If the quote is the last byte in the buffer, the content starts at index
                        // 0 of the next fill. Setting dataAmount_ to 0 makes the carry-over below
                        // copy nothing instead of the whole old buffer.
                        fieldStart = (bufferPos_ + 1) % dataAmount_;
                        if (0 == fieldStart)
                            dataAmount_ = 0;
                    } else if (',' == buf_[bufferPos_] || '\n' == buf_[bufferPos_]
                            || '\r' == buf_[bufferPos_]) {
                        // End of field
                        if ('\n' == buf_[bufferPos_] || '\r' == buf_[bufferPos_])
                            endOfRecord_ = true;
                        fieldLen = pos - startPos;
                        skipLineFeed_ = ('\r' == buf_[bufferPos_]);
                        ++bufferPos_;
                        ++pos;
                        return new FieldInfo("", startPos, fieldLen);
                    } else if (!Character.isWhitespace((char)buf_[bufferPos_])) {
                        // Start of unquoted field
                        state = CSV_STATE_INSIDE_FIELD;
                        fieldStart = bufferPos_;
                    }
                    break;
                case CSV_STATE_INSIDE_FIELD:
                    if (',' == buf_[bufferPos_] || '\n' == buf_[bufferPos_]
                            || '\r' == buf_[bufferPos_]) {
                        // End of field
                        String value;
                        // Each byte is read as one char, so buffer indexes are char indexes and a
                        // character split between two fills stays whole. decode turns the bytes
                        // into platform-charset text once the field is complete.
                        if (null != fieldData)
                            value = fieldData + new String(buf_, StandardCharsets.ISO_8859_1)
                                    .substring(fieldStart, bufferPos_);
                        else
                            value = new String(buf_, StandardCharsets.ISO_8859_1)
                                    .substring(fieldStart, bufferPos_);
                        // Leading whitespace was already skipped, and trim removes trailing
                        // whitespace. fieldLen still covers both.
                        value = value.trim();
                        if ('\n' == buf_[bufferPos_] || '\r' == buf_[bufferPos_])
                            endOfRecord_ = true;
                        // Example: " ab," starting at offset 10 gives position 10 and length 3,
                        // with the comma excluded, and the value "ab".
                        fieldLen = pos - startPos;
                        skipLineFeed_ = ('\r' == buf_[bufferPos_]);
                        ++bufferPos_;
                        ++pos;
                        return new FieldInfo(decode(value), startPos, fieldLen);
                    } else if ('"' == buf_[bufferPos_]) {
                        throw new IOException(
                                "CSV format error: Quote found inside unquoted field.");
                    }
                    break;
                case CSV_STATE_INSIDE_QUOTES:
                    if ('"' == buf_[bufferPos_]) {
                        // A second quote right after a quote is an escaped quote, and only one of
                        // the two is kept.
                        if (foundQuote) {
                            if (null != fieldData)
                                fieldData += new String(buf_, StandardCharsets.ISO_8859_1)
                                        .substring(fieldStart, bufferPos_);
                            else
                                fieldData = new String(buf_, StandardCharsets.ISO_8859_1)
                                        .substring(fieldStart, bufferPos_);
                            fieldStart = (bufferPos_ + 1) % dataAmount_;
                            if (0 == fieldStart)
                                dataAmount_ = 0;
                            foundQuote = false;
                        } else {
                            foundQuote = true;
                        }
                    } else {
                        if (foundQuote) {
                            // A quote followed by a comma or whitespace closes the field, and any
                            // other byte makes it part of the content. If the closing quote sat at
                            // index 0, fieldStart is 0 and there is nothing new to copy.
                            if (',' == buf_[bufferPos_]
                                    || Character.isWhitespace((char)buf_[bufferPos_])) {
                                // We found the ending quote - now check what's
                                // after the quote.
                                if (0 == bufferPos_) {
                                    // The ending quote was the last character of
                                    // the previous buffer and was already copied;
                                    // drop it.
                                    fieldData = fieldData.substring(0, fieldData.length() - 1);
                                } else if (1 != bufferPos_) {
                                    // Copy all of the data we have so far but
                                    // don't copy the '"' character at position
                                    // bufferPos_ - 1.
                                    if (null != fieldData)
                                        fieldData += new String(buf_, StandardCharsets.ISO_8859_1)
                                                .substring(fieldStart, bufferPos_ - 1);
                                    else
                                        fieldData = new String(buf_, StandardCharsets.ISO_8859_1)
                                                .substring(fieldStart, bufferPos_ - 1);
                                }
                                // Only a comma or a line end returns at once. Other whitespace
                                // moves to AFTER_QUOTES, which ignores every byte until a
                                // delimiter, and those bytes still count in fieldLen.
                                if ('\n' == buf_[bufferPos_] || '\r' == buf_[bufferPos_]
                                        || ',' == buf_[bufferPos_]) {
                                    if ('\n' == buf_[bufferPos_] || '\r' == buf_[bufferPos_])
                                        endOfRecord_ = true;
                                    fieldLen = pos - startPos;
                                    skipLineFeed_ = ('\r' == buf_[bufferPos_]);
                                    ++bufferPos_;
                                    ++pos;
                                    return new FieldInfo(decode(fieldData), startPos, fieldLen);
                                } else {
                                    state = CSV_STATE_AFTER_QUOTES;
                                    fieldStart = -1;
                                }
                            } else {
                                if (allowUnescapedQuoteInQuotes_) {
                                    foundQuote = false;
                                } else
                                    throw new IOException(
                                            "CSV format error: Non-whitespace found outside quoted field.");
                            }
                        }
                    }
                    break;
                case CSV_STATE_AFTER_QUOTES:
                    if (',' == buf_[bufferPos_] || '\n' == buf_[bufferPos_]
                            || '\r' == buf_[bufferPos_]) {
                        if ('\n' == buf_[bufferPos_] || '\r' == buf_[bufferPos_])
                            endOfRecord_ = true;
                        fieldLen = pos - startPos;
                        skipLineFeed_ = ('\r' == buf_[bufferPos_]);
                        ++bufferPos_;
                        ++pos;
                        return new FieldInfo(decode(fieldData), startPos, fieldLen);
                    }
                    break;
                }
                ++bufferPos_;
                ++pos;
            }
            // The injected '\n' ends every state except an open quoted field, so reaching this
            // point means the closing quote is missing.
            if (hitEOF) {
                throw new IOException(
                        "CSV format error: Ending quote not found for quoted field.");
            }
            // Carry the unfinished field over before the next fill overwrites buf_. The field then
            // resumes at index 0.
            if (-1 != fieldStart) {
                if (null == fieldData)
                    fieldData = "";
                fieldData += new String(buf_, StandardCharsets.ISO_8859_1).substring(fieldStart,
                        dataAmount_);
                fieldStart = 0;
            }
        }
    }

    /**
     * Turns a field read one char per byte into platform-charset text, as writeField writes it.
     */
    private static String decode(String bytes) {
        return new String(bytes.getBytes(StandardCharsets.ISO_8859_1));
    }

    public boolean endOfRecord() {
        return endOfRecord_;
    }

    /**
     * Overwrites the field in place from its first byte. The value is cut or padded with spaces to
     * length_ so the delimiter and the fields after it stay intact.
     */
    public void writeField(FieldInfo field, String value) throws IOException {
        if (null == file_)
            return;
        if (field.position_ != curPos_) { // Can happen after a read, for
                                          // example
            file_.seek(field.position_);
            curPos_ = field.position_;
        }
        // Generate the CSV text - format is:
        // "Field value" - With the quotes.
        // " is replaced by ""
        // If it has a ", then the whole thing must be quoted. If it doesn't
        // start or end with whitespace, doesn't have commas, and doesn't have
        // newlines, then we don't need to quote/escape it.
        boolean foundQuote = false;
        boolean needQuotes = false;
        if (0 != value.length()) {
            // Quotes are doubled, so a"b is written as "a""b".
            if (-1 != value.indexOf('"')) {
                foundQuote = true;
                needQuotes = true;
            } else if (Character.isWhitespace(value.charAt(0))
                    || Character.isWhitespace(value.charAt(value.length() - 1))
                    || -1 != value.indexOf(',') || -1 != value.indexOf('\n')
                    || -1 != value.indexOf('\r'))
                needQuotes = true;
        }
        String newvalue = null;
        if (!needQuotes)
            newvalue = value;
        else {
            newvalue = "\"";
            if (foundQuote) {
                int startPos = 0;
                int pos = -1;
                while ((pos = value.indexOf('"', startPos)) != -1) {
                    if (pos != startPos)
                        newvalue += value.substring(startPos, pos);
                    newvalue += "\"\"";
                    startPos = pos + 1;
                }
                newvalue += value.substring(startPos);
            } else
                newvalue += value;
            newvalue += "\"";
        }

        // We cannot assume that the field can fit the value we're writing out.
        // If the new value is bigger than the space we have left in this field,
        // then we need to truncate the new value. The cut counts the platform-charset bytes
        // that are written, and a quoted value keeps its closing quote and drops a doubled quote
        // whole. A field too short for two quotes gets no value.
        while (newvalue.getBytes().length > field.length_) {
            if (!needQuotes)
                newvalue = newvalue.substring(0, newvalue.length() - 1);
            else if (newvalue.length() > 2)
                newvalue = newvalue.substring(0, newvalue.length()
                        - (newvalue.endsWith("\"\"\"") ? 3 : 2)) + "\"";
            else
                newvalue = "";
        }
        // Spaces fill the rest of the field, so no old bytes stay after a shorter value.
        while (newvalue.getBytes().length < field.length_)
            newvalue += " ";
        byte[] buf = newvalue.getBytes();
        file_.write(buf);
        // Keeping curPos_ current lets readField see that the pointer moved and seek back.
        curPos_ += buf.length;
    }
}
