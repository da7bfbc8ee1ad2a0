/*
 * Checks which analyses the orchestrator skips when channels are absent. Each test writes a fresh
 * 60 s recording to a temporary folder and deletes channel names from its recording.properties. It
 * then opens the folder in the shared CurrentOpenData and runs all analyses.
 */
package nl.vu.psy.ams.suite.data.posture;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import device.DeviceStandIn;
import nl.vu.psy.ams.suite.data.CurrentOpenData;

class MotionErrorPathsTest {

    /** Opens a 60 s stand-in recording that lacks the channels, and analyses it. */
    private static File analyseWithout(String... missing) throws IOException {
        File folder = Files.createTempDirectory("recording").toFile();
        DeviceStandIn.write(folder, 60);
        Path props = new File(folder, "recording.properties").toPath();
        String text = Files.readString(props);
        for (String channel : missing) {
            // A name is only removed when it has a comma on both sides: ",MYR," becomes ",". A
            // name at the start or end of the list is left in place.
            text = text.replace("," + channel + ",", ",");
        }
        Files.writeString(props, text);
        // The folder is opened after the properties are edited, so the reduced channel list is the
        // one that is read.
        CurrentOpenData.getInstance().open(folder);
        new MotionAnalysisOrchestrator().runAllAnalyses();
        return folder;
    }

    @Test
    void withoutAccelerometerNothingRuns() throws IOException {
        // Removing one accelerometer axis is enough to stop the filtered files, MAD and speech.
        File rec = analyseWithout("MYR");
        assertFalse(new File(rec, "FILTMXR.bin").exists());
        assertFalse(CurrentOpenData.getInstance().madFound());
        assertFalse(CurrentOpenData.getInstance().speechFound());
    }

    @Test
    void withoutGyroscopePostureAndStepsAreSkipped() throws IOException {
        // Without the three gyroscope channels, MAD and speech still run, but posture and steps do
        // not.
        analyseWithout("GyroX", "GyroY", "GyroZ");
        CurrentOpenData cod = CurrentOpenData.getInstance();
        assertTrue(cod.madFound());
        assertFalse(cod.postureFound());
        assertFalse(cod.stepsFound());
        assertTrue(cod.speechFound());
    }

    @Test
    void withoutPressureNoAltitude() throws IOException {
        // Removing pressure and temperature stops only the pressure filter and the altitude. MAD
        // and posture still run.
        File rec = analyseWithout("P_sc", "T_sc");
        assertFalse(new File(rec, "FILTP_sc.dbin").exists());
        assertFalse(new File(rec, "Altitude.dbin").exists());
        assertTrue(CurrentOpenData.getInstance().madFound());
        assertTrue(CurrentOpenData.getInstance().postureFound());
    }
}
