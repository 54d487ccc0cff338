// Stands in for the game engine's script, which calls the asset manager plug-in: it extracts the
// given APK entries to files the way the engine does, and prints the outcome.
// Usage: java -cp target/classes examples/ExtractApk.java APK ENTRY TARGET [ENTRY TARGET ...]

import ru.qualevo.assetmanager.ApkReader;
import ru.qualevo.assetmanager.ExtractionProgress;

/**
 * Takes the APK path first and the remaining arguments as entry-target pairs, and starts one
 * extraction through ApkReader. It then polls the returned ExtractionProgress every 10 ms until it
 * finishes, prints the extracted count and any error, disposes the reader, and exits with 0 on
 * success or 1 on error.
 */
public class ExtractApk {
	public static void main(String[] args) throws Throwable {
		// Integer division drops an unpaired last argument: APK E1 T1 E2 gives (4 - 1) / 2 = 1
		// pair, so E2 is ignored.
		int pairs = (args.length - 1) / 2;
		String[] entries = new String[pairs];
		String[] targets = new String[pairs];
		for (int i = 0; i < pairs; ++i) {
			entries[i] = args[1 + 2 * i];
			targets[i] = args[2 + 2 * i];
		}
		ApkReader reader = ApkReader.CreateApkReader(args[0], 64 * 1024, 4);
		ExtractionProgress progress = reader.Extract(entries, targets);
		while (!progress.GetIsFinished()) Thread.sleep(10);
		System.out.println("Extracted files: " + progress.GetExtractedFiles());
		if (progress.GetError() != null) System.out.println(progress.GetError());
		reader.Dispose();
		// The reader's pool threads keep the JVM alive, so the exit is explicit.
		System.exit(progress.GetError() == null ? 0 : 1);
	}
}
