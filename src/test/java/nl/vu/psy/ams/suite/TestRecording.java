package nl.vu.psy.ams.suite;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import device.DeviceStandIn;
import nl.vu.psy.ams.suite.data.CurrentOpenData;

/**
 * Writes a stand-in recording of the given length into a new temporary folder and opens it.
 */
public final class TestRecording {

    private TestRecording() {
    }

    public static File open(int seconds) throws IOException {
        // A fresh folder per call, so tests never share files.
        File folder = Files.createTempDirectory("recording").toFile();
        DeviceStandIn.write(folder, seconds);
        // CurrentOpenData is one shared instance, so the last open() sets the recording every
        // later test sees.
        CurrentOpenData.getInstance().open(folder);
        return folder;
    }

    /** The 4-byte big-endian ints of a .bin file, as the device writes them. */
    public static int[] ints(File file) throws IOException {
        // ByteBuffer is big-endian by default, which matches the file's ints.
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        // A trailing one to three bytes are left out.
        int[] values = new int[bytes.capacity() / 4];
        bytes.asIntBuffer().get(values);
        return values;
    }
}
