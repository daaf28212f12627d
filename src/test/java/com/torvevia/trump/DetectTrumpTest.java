package com.torvevia.trump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
        Files.write(file.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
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
        System.setOut(new PrintStream(out, true));
        try {
            return DetectTrump.detectTrumping(args);
        } finally {
            System.setOut(stdout);
            out_ = out.toString();
        }
    }

    @Test
    public void scanRemovesTrumpedGrantsLogsAndMarksTheCsv() throws IOException {
        File cms = write("cms.txt",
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
        File csv = write("objects.csv",
                "a,b,CUID,d,Scan,f,g,Result",
                "x,x,C2,x,1,x,x,   ",
                "x,x,C3,x,0,x,x,   ");
        File log = new File(folder_.getRoot(), "log.csv");

        assertEquals(0, run(csv.getPath(), "t", "3", log.getPath()));

        assertTrue(out_, out_.endsWith("100%\n"));
        assertEquals("\"Type\",\"ID\",\"CUID\",\"Title\",\"Message\",\"Error\"\r\n"
                + "\"Report\",\"2\",\"C2\",\"Trumped\",\"The granted right (right 6 of kind General,"
                + " scope this, applies to Any) was removed from object with CUID (C2) for principal"
                + " with ID 100 because the right was denied on object with ID 2 for principal with"
                + " ID 200.\"\r\n", read(log));
        assertEquals("a,b,CUID,d,Scan,f,g,Result\nx,x,C2,x,1,x,x,Yes\nx,x,C3,x,0,x,x,No \n",
                read(csv));
        String saved = read(cms);
        assertFalse(saved, saved.contains("right|2|100|"));
        assertTrue(saved, saved.contains("right|2|200|6|General|false|this|Any|false"));
        assertTrue(saved, saved.contains("right|3|100|6|General|false|this|Any|true"));
        assertTrue(saved, saved.contains("object|2|C2|Report|1|2020-01-02T00:00:00Z|Trumped"));
    }
}
