/*
 * Runs the command-line scorer and the blueprint check end to end: scoring a CSV into a file or
 * onto standard output, refusing bad arguments, and comparing the shipped check rows against the
 * model's output. Two helpers carry the work. out swaps System.out for a buffer for one call and
 * restores it even when the call throws. java starts a fresh JVM, so exit codes and class-path
 * shadowing can be observed without ending the test run. The mismatch case places a changed check
 * file in a temp folder ahead of the class path, so the resource lookup finds it first.
 */
package com.dorralin.batch;

import com.dorralin.general.v1_4_14.CheckBluePrint;
import com.dorralin.prediction.CommandLinePredictor;
import com.dorralin.prediction.dr669c23007ee586b50ad7a8f3.DRModel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BatchTest {
    /**
     * LABELS is the header row every output starts with, one column per class in this order.
     * VERSICOLOR is the probability row for the sample 5.9, 2.8, 4.3, 1.3, which two tests share.
     */
    static final String LABELS = "setosa color,versicolor,viginica c g";
    static final String VERSICOLOR = "0.14270584319054141,0.7558786200534767,0.10141553675598185";

    static String out(Executable main) throws Throwable {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            main.execute();
        } finally {
            // Restoring in finally keeps later tests printing to the real stream even after a main
            // that threw.
            System.setOut(old);
        }
        return bytes.toString();
    }

    /** Runs a main class in a new JVM on the test class path, after extra; gives the exit code and the output. */
    static String java(String extra, String main, String... args) throws Exception {
        // The child uses the same runtime as the test via java.home. extra is joined to the class
        // path with no separator, so callers must end it with File.pathSeparator.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", extra + System.getProperty("java.class.path"), main));
        command.addAll(List.of(args));
        // Merging stderr into stdout puts usage text and exception traces into one string; reading
        // every byte before waitFor keeps the child from stalling on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        // The result is the exit code, a space, then the output, e.g. "2 No input file given...".
        return process.waitFor() + " " + output;
    }

    @Test
    void scoresRowsOfEachClassIntoTheOutputFile(@TempDir Path dir) throws Exception {
        // Three rows, one per class; each expected line after the header is that row's three class
        // probabilities.
        Path in = Files.writeString(dir.resolve("in.csv"),
                "sepal length,sepal width,petal length,petal width\n5.0,3.4,1.5,0.2\n5.9,2.8,4.3,1.3\n6.6,3.0,5.6,2.1\n");
        CommandLinePredictor.main(new String[] {in.toString(), dir.resolve("out.csv").toString()});
        assertEquals(List.of(LABELS, "0.9483250011143864,0.051666286537471615,8.71234814190607E-6", VERSICOLOR,
                "0.0013321216648545609,0.27769247941110065,0.7209753989240448"), Files.readAllLines(dir.resolve("out.csv")));
    }

    /** The header's spaces go with sanitising; PNI puts its median 1.3 in the place of the empty petal width. */
    @Test
    void sanitisesTheHeaderAndScoresAnEmptyCellToStandardOutput(@TempDir Path dir) throws Throwable {
        // An extra id column, values with leading spaces, and an empty last cell; the row still
        // scores to VERSICOLOR.
        Path in = Files.writeString(dir.resolve("in.csv"), "id, sepal length, sepal width, petal length, petal width\n7, 5.9, 2.8, 4.3,\n");
        // Without an output path, the rows go to standard output separated by CRLF.
        assertEquals(LABELS + "\r\n" + VERSICOLOR + "\r\n", out(() -> CommandLinePredictor.main(new String[] {in.toString()})));
    }

    @Test
    void wrongArgumentsPrintTheUsageAndExitWithTwo() throws Exception {
        String main = CommandLinePredictor.class.getName();
        // \R matches any line break, so the check holds whatever the platform's line separator is:
        // code 2, the error, then the usage line.
        assertTrue(java("", main, "missing.csv").matches("2 No such input file: missing.csv\\RUsage: .*input.csv \\[output.csv]\\R"));
        assertTrue(java("", main, "-x", "in.csv").startsWith("2 Unknown argument: -x"));
        // Only an input and an output path are accepted, so a third positional argument counts as
        // unknown.
        assertTrue(java("", main, "a.csv", "b.csv", "c.csv").startsWith("2 Unknown argument: c.csv"));
        assertTrue(java("", main).startsWith("2 No input file given"));
    }

    @Test
    void checksTheShippedRowsInBothModesAndFailsOnAMismatch(@TempDir Path dir) throws Throwable {
        String summary = "Checked 6 rows of " + DRModel.CONFIG_PATH + ": ";
        // With no arguments, DRModel.main checks the shipped rows and prints only the summary.
        assertEquals(summary + "0 mismatches\n", out(() -> DRModel.main(new String[0])));

        CheckBluePrint check = new CheckBluePrint();
        check.configPath = DRModel.CONFIG_PATH;
        // Both switches are strings; "true" and "yes" turn them on here, and debug mode prints one
        // "Row n matches:" line per row before the summary.
        check.isConcurrentMode = "true";
        check.isDebug = "yes";
        String debug = out(() -> CheckBluePrint.run(check));
        assertTrue(debug.startsWith("Row 1 matches: {setosa color=0.9685313273511795, "), debug);
        // The number of split pieces minus one is the number of occurrences: one for each of the
        // six rows.
        assertEquals(6, debug.split(" matches: ").length - 1);
        assertTrue(debug.endsWith(summary + "0 mismatches\n"));

        // A changed expected value, earlier on the class path than the shipped check file.
        Path folder = Files.createDirectories(dir.resolve(DRModel.CONFIG_PATH.substring(1)).getParent());
        // Reads the shipped check.csv that sits beside the blueprint resource.
        String rows = new String(DRModel.class.getResourceAsStream(DRModel.CONFIG_PATH.replace("bp.json", "check.csv")).readAllBytes());
        // Only the versicolor probability changes, so exactly one row should mismatch.
        Files.writeString(folder.resolve("check.csv"), rows.replace("0.7558786200534767", "0.75"));
        // dir goes first on the class path; the run must exit with 1, print the summary, then
        // throw.
        String failed = java(dir + File.pathSeparator, DRModel.class.getName());
        assertTrue(failed.startsWith("1 " + summary + "1 mismatches\n"), failed);
        assertTrue(failed.contains("IllegalStateException: 1 of 6 rows differ"));
    }
}
