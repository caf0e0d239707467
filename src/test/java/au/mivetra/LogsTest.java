/*
 * Checks that EMlog._SaveLogTxt appends text to a named file in a given folder and does not fail
 * when the folder is missing. Also checks that EMDebug's info, warn and error calls log at the
 * matching Android levels, read back through Robolectric's ShadowLog.
 */
package au.mivetra;

import static org.junit.Assert.*;

import android.util.Log;

import au.quatetia.EMDebug;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void logTextIsAppendedAndDebugLinesKeepTheirLevel() throws Exception {
        EMlog._SaveLogTxt(folder.getRoot(), "app.log", "inicio;");
        EMlog._SaveLogTxt(folder.getRoot(), "app.log", "fin;");
        // The second write is appended straight after the first, with no separator added.
        assertEquals("inicio;fin;", new String(Files.readAllBytes(new File(folder.getRoot(), "app.log").toPath()), "UTF-8"));
        // The folder does not exist, and this call must return without throwing.
        EMlog._SaveLogTxt(new File(folder.getRoot(), "no-existe"), "app.log", "x");

        EMDebug._I("Etiqueta", "info");
        EMDebug._W("Etiqueta", "aviso");
        EMDebug._E("Etiqueta", "error");
        // The levels are collected in call order, so the expected array also checks that order.
        int[] levels = ShadowLog.getLogsForTag("Etiqueta").stream().mapToInt(item -> item.type).toArray();
        assertArrayEquals(new int[]{Log.INFO, Log.WARN, Log.ERROR}, levels);
    }
}
