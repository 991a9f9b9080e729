/* Stand-in for the dash camera's SD card (part of a device, not rebuilt): see the class comment below. */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the dash camera's SD card. The camera is a device and is not rebuilt: this plain
 * stand-in keeps its card as a folder so the app's own code has something to list, play and
 * unlock.
 * <p>
 * The root holds DCIMA/ (normal recordings) and DCIMA/SOS/ (locked ones). Each recording is named
 * yyyyMMddHHmmss.MOV after its start time; its content is its duration in seconds as ASCII text.
 */
public class SdCard {
    static final String DIR = "DCIMA";
    static final String SOS_DIR = "DCIMA/SOS";
    private static final String NAME_PATTERN = "\\d{14}\\.MOV";

    private final File root;

    public SdCard(File root) {
        this.root = root;
    }

    public File root() {
        return root;
    }

    /**
     * Every recording in DCIMA/ and DCIMA/SOS/, oldest first.
     */
    public List<File> recordings() {
        List<File> result = new ArrayList<>();
        for (String dir : new String[]{DIR, SOS_DIR}) {
            File[] files = new File(root, dir).listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                if (file.isFile() && file.getName().matches(NAME_PATTERN)) {
                    result.add(file);
                }
            }
        }
        result.sort(Comparator.comparingLong(SdCard::startMs).thenComparing(File::getName));
        return result;
    }

    /**
     * "/DCIMA/SOS/20240101120000.MOV" (the path the camera lists) -> the file on this card.
     */
    public File resolve(String devicePath) {
        String path = devicePath.replace('\\', '/');
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return new File(root, path);
    }

    /**
     * The recording's start, from its name, in the default time zone.
     */
    public static long startMs(File rec) {
        String name = rec.getName();
        int dot = name.lastIndexOf('.');
        String stamp = dot < 0 ? name : name.substring(0, dot);
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            format.setLenient(false);
            return format.parse(stamp).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a recording name: " + name, e);
        }
    }

    /**
     * The recording's length in seconds, from its content; 60 if that cannot be read.
     */
    public static int durationSec(File rec) {
        try {
            return Integer.parseInt(new String(Files.readAllBytes(rec.toPath()), StandardCharsets.US_ASCII).trim());
        } catch (IOException | NumberFormatException e) {
            return 60;
        }
    }
}
