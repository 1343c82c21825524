package dsp.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** A text that can be written to a file. */
public class Message {
    private final String text;

    public Message(String text) {
        this.text = text;
    }

    /** Writes the text exactly (UTF-8), overwriting the file. */
    public void toFile(String fileName) {
        try {
            Files.write(Paths.get(fileName), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + fileName, e);
        }
    }
}
