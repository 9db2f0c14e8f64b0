/*
 * Builds blueprint folders on disk, with a bp.json plus one parameter file per vertex, and loads
 * them through the facade. The helpers write vertex JSON with single quotes and convert them to
 * double quotes. Each Params is saved under the id taken from the matching vertex. One test chains
 * a string pick, a category code and an SGD modeler to show how row parts and earlier outputs feed
 * later vertices. The other checks that bad labels, unknown tasks and truncated parameters fail
 * with IOException, and that in lazy mode the failure comes at scoring time instead.
 */
package com.dorralin.general;

import com.dorralin.Params;
import com.dorralin.general.v1_4_14.BluePrintFacade;
import com.dorralin.prediction.Row;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class BluePrintFacadeTest {
    @TempDir
    Path dir;

    static String vertex(String id, String task, String kind, String inputs, int width, int stringWidth) {
        return "{'id':'" + id + "','task':'" + task + "','kind':'" + kind + "','inputs':[" + inputs + "],'outputSize':" + width
                + ",'stringOutputSize':" + stringWidth + ",'parameters':'" + id + ".bin'}";
    }

    /** bp.json over the numbers a, b and the strings c, e; vertex i reads the i-th parameters. */
    String write(String type, String labels, String[] vertices, Params... params) throws IOException {
        // params[i] goes to vertex i; when fewer Params are given, the remaining vertices get no
        // file written here.
        for (int i = 0; i < params.length; i++) {
            // The regex keeps only the id from the vertex's leading {'id':'...'.
            params[i].saveAs(dir.resolve(vertices[i].replaceAll("^\\{'id':'(\\w+)'.*", "$1") + ".bin"));
        }
        // Every single quote is turned into a double quote, so ids and values must not contain a
        // quote of their own.
        Files.writeString(dir.resolve("bp.json"), ("{'model':{'type':'" + type + "','classLabels':[" + labels + "]},'blueprint':{"
                + "'doublePredictors':['a','b'],'stringPredictors':['c','e'],'vertices':[" + String.join(",", vertices) + "]}}").replace('\'', '"'));
        return dir.resolve("bp.json").toString();
    }

    @Test
    void wiresTheRowsPartsAndEarlierOutputs() throws Exception {
        // pick copies the string e, code maps it ("v" to 7, "" to -1), model gets [a, b, code].
        String bp = write("REGRESSION", "", new String[] {
                vertex("pick", "MCPICK", "transformer", "'string'", 0, 1),
                vertex("code", "PCCAT", "transformer", "'pick'", 1, 0),
                vertex("model", "BaseModeler", "modeler", "'numeric','code'", 1, 0)},
                Params.tagged().ints(1),
                Params.tagged().bool(false).ints(0).intValue(2).string("u").intValue(5).string("v").intValue(7),
                Params.sgdModeler(false, 0, 0, 1, 10, 100));
        BluePrintFacade<Row, Double> facade = BluePrintFacade.readFromFileSystem(bp, false);
        // Only e = "v" is picked, which codes to 7: 1 * 1 + 2 * 10 + 7 * 100 = 721. c = "u" is
        // never read.
        assertEquals(721.0, facade.score(new Row(new double[] {1, 2}, new String[] {"u", "v"})));
        // e = "" codes to -1: 1 + 20 - 100 = -79.
        assertEquals(-79.0, facade.score(new Row(new double[] {1, 2}, new String[] {"v", ""})));
    }

    @Test
    void badModelsEndInExceptions() throws Exception {
        Params binary = Params.sgdModeler(true, 1, 0, 1, -1);
        String[] model = {vertex("m", "BaseModeler", "modeler", "'numeric'", 1, 0)};
        // A binary model paired with three class labels fails when the blueprint is read.
        assertThrows(IOException.class, () -> BluePrintFacade.readFromFileSystem(write("CLASSIFICATION", "'p','q','r'", model, binary), false));

        String[] unknown = {vertex("m", "NoSuchTask", "modeler", "'numeric'", 1, 0)};
        // The unknown task is reported as an IOException whose cause is ClassNotFoundException.
        IOException e = assertThrows(IOException.class, () -> BluePrintFacade.readFromFileSystem(write("REGRESSION", "", unknown, binary), false));
        assertInstanceOf(ClassNotFoundException.class, e.getCause());

        String bp = write("CLASSIFICATION", "'p','q'", model);
        // Dropping the last four bytes makes reading stop early with an EOFException cause.
        Files.write(dir.resolve("m.bin"), Arrays.copyOf(binary.toBytes(), binary.toBytes().length - 4));
        e = assertThrows(IOException.class, () -> BluePrintFacade.readFromFileSystem(bp, false));
        assertInstanceOf(EOFException.class, e.getCause());
        // A lazy model reads its parameters at the first score.
        BluePrintFacade<Row, Map<String, Double>> lazy = BluePrintFacade.readFromFileSystem(bp, true);
        // The deferred read fails inside score and comes out unchecked.
        assertThrows(UncheckedIOException.class, () -> lazy.score(new Row(new double[] {1, 1}, new String[0])));
    }
}
