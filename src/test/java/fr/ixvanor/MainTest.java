/*
 * Tests Main end to end: a Python stub server is started once before all tests on a port found
 * free, and its address goes into the infoclimat.url system property. The stub is killed after all
 * tests. Each test calls Main.main with an option and an output path, then reads the CSV back and
 * checks the header and rows. The month test builds its expected rows from the stub's own data
 * file.
 */
package fr.ixvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs Main as the program does, against the infoclimat.fr stand-in in stubs/ started on a free port. */
public class MainTest {
    private static Process stub;

    @BeforeClass
    public static void startStub() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed so the stub can
        // bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // inheritIO sends the stub's output and errors to the test console.
        stub = new ProcessBuilder("python3", "stubs/infoclimat.py", String.valueOf(port)).inheritIO().start();
        System.setProperty("infoclimat.url", "http://127.0.0.1:" + port);
        // Polls until the stub accepts a connection: up to 101 attempts 100 ms apart, about ten
        // seconds, after which the last connection error fails the whole class.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (tries == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopStub() {
        // Runs after the last test even when tests fail, so the stub process is not left running.
        stub.destroy();
    }

    /** Runs Main and returns the lines of the CSV it wrote, without their quotes. */
    private static List<String> write(String option, String path) throws IOException {
        Main.main(new String[] {option, path});
        // Quotes are stripped so rows compare against plain semicolon-joined strings.
        return Files.readAllLines(Paths.get(path)).stream().map(line -> line.replace("\"", "")).collect(Collectors.toList());
    }

    @Test
    public void wrongArgumentsPrintUsageAndWriteNoFile() {
        // Deleting first makes the final check prove that neither run below wrote the file.
        new File("target/usage.csv").delete();
        // Two cases: no arguments at all, and an unknown option followed by a path.
        for (String[] args : new String[][] {{}, {"-x", "target/usage.csv"}}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PrintStream console = System.out;
            System.setOut(new PrintStream(out));
            // The finally restores System.out even if main throws, so later tests still print
            // normally.
            try {
                Main.main(args);
            } finally {
                System.setOut(console);
            }
            assertTrue(out.toString().startsWith("Wrong arguments, use \"meteo_wrapper [OPTIONS] outputFilePath\""));
        }
        assertFalse(new File("target/usage.csv").exists());
    }

    @Test
    public void yearsGiveOneRowAYear() throws IOException {
        List<String> lines = write("-y", "target/years.csv");
        assertTrue(lines.get(0).matches("Date;Temp max extreme;.*;DJU chauffagiste total;DJU chauffagiste moyen;.*;Pression max"));
        assertEquals("2004;31.2;16.2;11.1;6.2;-7.4;-2.6;19.5;2796.7;233.1;236.8;19.7;1744.4;145.4;892.2;33.7;50.6;2.4;20.0;93.1;994.8;1034.4",
                lines.get(1));
        // No snow on the ground in 2005: its snow column is 0, not N/A
        assertEquals("0", lines.get(2).split(";")[18]);
        // The stand-in holds nothing after 2005: those rows stay empty and the run goes on to 2015
        assertEquals(Collections.nCopies(10, ";".repeat(21)), lines.subList(3, lines.size()));
    }

    @Test
    public void monthsGiveOneRowAMonth() throws IOException {
        List<String> lines = write("-m", "target/months.csv");
        assertTrue(lines.get(0).matches("Date;Temp max extreme;.*;DJU chauffagiste;DJU climaticien;Ensoleillement \\(h\\);.*;Pression max"));
        List<String> records = Files.readAllLines(Paths.get("stubs/07486.csv"));
        for (int i = 0; i < records.size(); i++) {
            // The -1 limit keeps trailing empty fields, so an empty last measure still produces a
            // column.
            String[] record = records.get(i).split(";", -1);
            // For example, a record starting with 2004;3 gives the date 03/2004.
            String expected = String.format("%02d/%s", Integer.parseInt(record[1]), record[0]);
            for (int j = 2; j < record.length; j++) {
                // An empty measure is N/A, but an empty snow field (the 15th measure) is 0
                expected += ";" + (!record[j].isEmpty() ? record[j] : j == 16 ? "0" : "N/A");
            }
            assertEquals(expected, lines.get(i + 1));
        }
        // One header line plus 144 month rows, that is 12 months for each of 12 years.
        assertEquals(1 + 12 * 12, lines.size());
    }
}
