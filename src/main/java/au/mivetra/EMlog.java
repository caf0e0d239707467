package au.mivetra;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class EMlog {
    /**
     * Appends content to the named file under logDirectory and creates the file if it is absent.
     * No separator is added between calls. IO errors are only printed, and the file is closed
     * either way.
     */
    public static void _SaveLogTxt(File logDirectory, String name, String content){
        File file = new File(logDirectory.getAbsolutePath(), name);
        try {
            file.createNewFile();
            try (OutputStreamWriter fout =
                    new OutputStreamWriter(
                            new FileOutputStream(file, true))) {
                fout.write(content);
                fout.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
