/*
 * Runs DetectTrump.detectTrumping end to end over files in a temporary folder. A test writes a
 * repository as cms.txt and a CSV of objects, then calls run with the CSV path, a logon token, a
 * number and, optionally, a log path, and run catches what the call prints. The tests check the
 * exit code, the log's rows, the Result column that the call rewrites in the CSV, and the
 * repository file saved afterwards. The last test logs on with a TrumpingScanner itself and runs
 * its scan as a thread.
 */
package com.torvevia.trump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DetectTrumpTest {
    @Rule
    public TemporaryFolder folder_ = new TemporaryFolder();

    private String out_;

    /**
     * Writes the lines to a new file in the test's folder. A file named cms.txt becomes the
     * repository that the SDK stand-in reads.
     */
    File write(String name, String... lines) throws IOException {
        File file = new File(folder_.getRoot(), name);
        // Lines are joined by LF and the text ends with one, so each CSV record ends in LF, as the
        // expected texts assume.
        String text = String.join("\n", lines) + "\n";
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // The property is global to the JVM and outlives the test, so each test writes its own
        // cms.txt before it runs. Repository.logon reads the file named there at every logon.
        if ("cms.txt".equals(name))
            System.setProperty("cms.repository", file.getPath());
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Runs detectTrumping and keeps what it printed in out_.
     */
    int run(String... args) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is replaced for the whole JVM. The finally block puts it back and keeps the
        // output even when detectTrumping throws.
        System.setOut(new PrintStream(out, true));
        try {
            return DetectTrump.detectTrumping(args);
        } finally {
            System.setOut(stdout);
            out_ = out.toString();
        }
    }

    /**
     * A repository where group 200's denial trumps user 100's grant on C2, and C3 is clean, with
     * a CSV that lists both.
     */
    File writeRepository() throws IOException {
        // CUID is the third column and Result the eighth, which holds three blanks, the width that
        // Yes or "No " fills.
        write("objects.csv",
                "Título,b,CUID,d,Scan,f,g,Result",
                "x,x,C2,x,1,x,x,   ",
                "x,x,C3,x,0,x,x,   ");
        // User 100 is in group 200. On object 2, whose CUID is C2, 100 is granted right 6 and 200
        // is denied the same descriptor, both with scope this. On object 3, only 100's grant
        // exists.
        return write("cms.txt",
                "token|t",
                "user|100|u|200",
                "group|200|g|",
                "object|1|F1|Folder|0|2020-01-01T00:00:00Z|Top",
                "object|2|C2|Report|1|2020-01-02T00:00:00Z|Trumped",
                "object|3|C3|Report|1|2020-01-03T00:00:00Z|Clean",
                "principal|2|100|true|true",
                "right|2|100|6|General|false|this|Any|true",
                "principal|2|200|true|true",
                "right|2|200|6|General|false|this|Any|false",
                "principal|3|100|true|true",
                "right|3|100|6|General|false|this|Any|true");
    }

    @Test
    public void scanRemovesTrumpedGrantsLogsAndMarksTheCsv() throws IOException {
        File cms = writeRepository();
        File csv = new File(folder_.getRoot(), "objects.csv");
        File log = new File(folder_.getRoot(), "log.csv");

        // t is the token in cms.txt, and the third argument must be a number, as the -5 case
        // shows.
        assertEquals(0, run(csv.getPath(), "t", "3", log.getPath()));

        assertTrue(out_, out_.endsWith("100%\n"));
        // The log is a CSV with each field quoted and CRLF line ends. The message gives
        // RightDescriptor.toString of the removed right, where owner false adds no "for owners".
        // It then names object ID 2 and group 200, whose denial trumped the grant.
        assertEquals("\"Type\",\"ID\",\"CUID\",\"Title\",\"Message\",\"Error\"\r\n"
                + "\"Report\",\"2\",\"C2\",\"Trumped\",\"The granted right (right 6 of kind General,"
                + " scope this, applies to Any) was removed from object with CUID (C2) for principal"
                + " with ID 100 because the right was denied on object with ID 2 for principal with"
                + " ID 200.\"\r\n", read(log));
        // Only the Result fields change: C2 gets Yes and C3 gets "No ", padded to three bytes. The
        // header, with its two-byte é, and the LF line ends stay as they were.
        assertEquals("Título,b,CUID,d,Scan,f,g,Result\nx,x,C2,x,1,x,x,Yes\nx,x,C3,x,0,x,x,No \n",
                read(csv));
        String saved = read(cms);
        assertFalse(saved, saved.contains("right|2|100|"));
        assertTrue(saved, saved.contains("right|2|200|6|General|false|this|Any|false"));
        assertTrue(saved, saved.contains("right|3|100|6|General|false|this|Any|true"));
        // Repository.importObjects stamps the current time unless SI_UPDATE_TS was set after the
        // object was read, so the unchanged 2020-01-02 time shows that the scan sets the last
        // update back when it saves.
        assertTrue(saved, saved.contains("object|2|C2|Report|1|2020-01-02T00:00:00Z|Trumped"));

        // A second run over the same CSV finds nothing left to remove.
        assertEquals(0, run(csv.getPath(), "t", "3", log.getPath()));
        // The Yes that the first run wrote is overwritten with "No ", since the grant is already
        // gone.
        assertTrue(read(csv), read(csv).contains("x,x,C2,x,1,x,x,No \n"));
    }

    @Test
    public void withoutALogFileTheRemovalsGoToStandardOutput() throws IOException {
        writeRepository();

        assertEquals(0, run(new File(folder_.getRoot(), "objects.csv").getPath(), "t", "3"));

        assertTrue(out_, out_.contains("was removed from object with CUID (C2) for principal"
                + " with ID 100 because the right was denied on object with ID 2 for principal with"
                + " ID 200."));
    }

    @Test
    public void errorsEndWithTheirExitCodes() throws IOException {
        writeRepository();
        File csv = new File(folder_.getRoot(), "objects.csv");
        File log = new File(folder_.getRoot(), "log.csv");

        assertEquals(-1, run(csv.getPath(), "t"));
        assertTrue(out_, out_.startsWith("Arguments: <CSV Filename> <Logon Token>"));

        // unknown is not a token in cms.txt, so logon fails. The log row leaves its first five
        // columns empty and puts the message under Error.
        assertEquals(-1, run(csv.getPath(), "unknown", "3", log.getPath()));
        assertTrue(read(log).contains(",,,,,\"Could not log in to session.\""));

        assertEquals(-2, run(new File(folder_.getRoot(), "none/objects.csv").getPath(), "t", "3",
                log.getPath()));

        File broken = write("broken.csv", "x,x,C2,x,1,x,x,\"   ");
        // The last field opens a quote that never closes, so reading the CSV fails.
        assertEquals(-3, run(broken.getPath(), "t", "1", log.getPath()));
        assertTrue(read(log).contains("\"Input/output error: CSV format error: Ending quote not found"
                + " for quoted field.\""));

        assertEquals(-5, run(csv.getPath(), "t", "three", log.getPath()));
    }

    /**
     * Each object's title names the rule that it shows. The CSV lists the objects against the
     * repository's order, and CUIDs that the repository lacks, the last one among them.
     */
    @Test
    public void scanFollowsTheTrumpingRules() throws IOException {
        // User 100 is in group 200, and 200's parent group is 201. Folder 2 lies under 1, 4 under
        // 3 and 7 under 5, and 6 is at the top. The reports sit in folders 2, 4, 6 and 7. Every
        // grant and denial names right 3 with scope descendants, or right 4 or 6 with scope this.
        write("cms.txt",
                "token|t",
                "user|100|u|200",
                "group|200|g1|201",
                "group|201|g2|",
                "object|1|F1|Folder|0|2020-01-01T00:00:00Z|A",
                "object|2|F2|Folder|1|2020-01-01T00:00:00Z|A below",
                "object|3|F3|Folder|0|2020-01-01T00:00:00Z|B",
                "object|4|F4|Folder|3|2020-01-01T00:00:00Z|B below",
                "object|5|F5|Folder|0|2020-01-01T00:00:00Z|C",
                "object|6|F6|Folder|0|2020-01-01T00:00:00Z|D",
                "object|7|F7|Folder|5|2020-01-01T00:00:00Z|C below",
                "object|10|C10|Report|2|2020-01-01T00:00:00Z|This scope above",
                "object|11|C11|Report|2|2020-01-01T00:00:00Z|Descendants scope above",
                "object|12|C12|Report|2|2020-01-01T00:00:00Z|Inherits nothing",
                "object|13|C13|Report|2|2020-01-01T00:00:00Z|Denials only",
                "object|14|C14|Report|4|2020-01-01T00:00:00Z|Folder climb stops",
                "object|15|C15|Report|4|2020-01-01T00:00:00Z|Group denial here",
                "object|16|C16|Report|7|2020-01-01T00:00:00Z|Group climb stops",
                "object|17|C17|Report|6|2020-01-01T00:00:00Z|Parent group denial above",
                "principal|1|100|true|true",
                "right|1|100|3|General|false|descendants|Any|false",
                "principal|2|100|true|true",
                "right|2|100|4|General|false|this|Any|false",
                "principal|10|100|true|true",
                "right|10|100|4|General|false|this|Any|true",
                "principal|11|100|true|true",
                "right|11|100|3|General|false|descendants|Any|true",
                "principal|12|100|false|false",
                "right|12|100|3|General|false|descendants|Any|true",
                // 999 is no user or group, which the scan of a granting principal can't take
                "principal|13|999|true|true",
                "right|13|999|3|General|false|descendants|Any|false",
                "principal|3|100|true|true",
                "right|3|100|3|General|false|descendants|Any|false",
                "principal|4|100|false|true",
                "principal|14|100|true|true",
                "right|14|100|3|General|false|descendants|Any|true",
                "principal|15|100|false|true",
                "right|15|100|6|General|false|this|Any|true",
                "principal|15|200|true|true",
                "right|15|200|6|General|false|this|Any|false",
                "principal|7|200|true|false",
                "principal|5|201|true|true",
                "right|5|201|3|General|false|descendants|Any|false",
                "principal|16|100|true|true",
                "right|16|100|3|General|false|descendants|Any|true",
                "principal|6|201|true|true",
                "right|6|201|3|General|false|descendants|Any|false",
                "principal|17|100|true|true",
                "right|17|100|3|General|false|descendants|Any|true");
        // C11 is Yes, from folder 1's descendants denial of right 3 for 100. C10 is No, since
        // folder 2 denies right 4 only with scope this. C12 is No, because its entry for 100
        // inherits neither folders nor groups. C14 is No, because folder 4's entry for 100
        // inherits no folders, cutting off folder 3's denial. C15 is Yes, because group 200 denies
        // right 6 on the object itself, though 100's entry there inherits no folders. C16 is No,
        // because folder 7's entry for 200 inherits no groups, cutting off 201's denial on folder
        // 5. C17 is Yes, from 201's denial on folder 6.
        String[] rows = { "C17,Yes", "C16,No ", "C15,Yes", "C99,   ", "C14,No ", "C13,No ",
                "C12,No ", "C11,Yes", "C10,No ", "C98,   " };
        String[] input = new String[rows.length];
        String expected = "";
        for (int i = 0; i < rows.length; i++) {
            String cuid = rows[i].substring(0, 3);
            input[i] = "x,x," + cuid + ",x,1,x,x,   ";
            // C13 is No, as object 13 holds only a denial. C99 and C98 are not in the repository,
            // so their Result keeps its blanks.
            expected += "x,x," + cuid + ",x,1,x,x," + rows[i].substring(4) + "\n";
        }
        File csv = write("objects.csv", input);
        File log = new File(folder_.getRoot(), "log.csv");

        assertEquals(0, run(csv.getPath(), "t", "10", log.getPath()));

        assertEquals(expected, read(csv));
        assertTrue(read(log).contains(",,,,,\"Object not found in target repository: C99\""));
        assertTrue(read(log).contains(",,,,,\"Object not found in target repository: C98\""));
    }

    @Test
    public void scannerRunsInItsOwnThreadForACaller() throws Exception {
        writeRepository();
        File log = new File(folder_.getRoot(), "log.csv");
        TrumpingScanner scanner = new TrumpingScanner();
        assertTrue(scanner.logon("t"));

        scanner.scan(new LinkedList(Arrays.asList(new String[] { "C2", "C3" })),
                new OutputHandler(log.getPath()), true, true, false);
        // The scan runs on the scanner's own thread, so join waits for it to end before logoff
        // ends the session.
        scanner.join();
        scanner.logoff();

        assertEquals(Thread.State.TERMINATED, scanner.getState());
        assertNull(scanner.getException());
        assertTrue(read(log).contains("was removed from object with CUID (C2)"));
    }
}
