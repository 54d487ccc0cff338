/*
 * Tests ApkReader and DecompressFileTask against a small zip built in a fresh temporary folder for
 * each test. The end-to-end tests start an extraction and poll the ExtractionProgress until it is
 * finished, then inspect its error text and the written files. The others call DecompressFileTask
 * directly to drive cancellation and the shared buffer pool.
 */
package ru.qualevo.assetmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApkReaderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Byte i holds i mod 256 as a signed byte, so a dropped, repeated or reordered chunk shows up
	 * in the array comparison; 10000 bytes spans about ten 1024-byte buffers.
	 */
	private final byte[] large = new byte[10000];
	{
		for (int i=0;i<large.length;++i) large[i]=(byte)i;
	}

	/** Writes a zip holding assets/a.txt, assets/large.bin and the directory assets/dir/. */
	private String apk() throws Exception {
		File apk = folder.newFile("game.apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/a.txt"));
			zip.write("hello".getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry("assets/large.bin"));
			zip.write(large);
			// The directory entry is written with no data, so asking to extract it exercises the
			// directory error.
			zip.putNextEntry(new ZipEntry("assets/dir/"));
		}
		return apk.getPath();
	}

	private String target(String name) {
		return new File(folder.getRoot(), name).getPath();
	}

	/**
	 * Polls every 5 ms with no limit of its own; the timeout on the tests that use it is what
	 * stops a hang.
	 */
	private static ExtractionProgress finish(ExtractionProgress progress) throws InterruptedException {
		while (!progress.GetIsFinished()) Thread.sleep(5);
		return progress;
	}

	@Test(timeout = 10000)
	public void extractsEachEntryToItsTarget() throws Throwable {
		ApkReader reader = ApkReader.CreateApkReader(apk(), 1024, 2);
		ExtractionProgress progress = finish(reader.Extract(
				new String[] {"assets/a.txt", "assets/large.bin"}, new String[] {target("a.txt"), target("large.bin")}));
		reader.Dispose();

		assertNull(progress.GetError());
		assertEquals(2, progress.GetExtractedFiles());
		assertEquals("hello", new String(Files.readAllBytes(new File(target("a.txt")).toPath()), "UTF-8"));
		assertArrayEquals(large, Files.readAllBytes(new File(target("large.bin")).toPath()));
		// No .tmp file may remain beside either target after a successful extraction.
		assertFalse(new File(target("a.txt.tmp")).exists());
		assertFalse(new File(target("large.bin.tmp")).exists());
	}

	@Test(timeout = 10000)
	public void failedEntriesAreNamedWithTheirReasonAndTheRestIsExtracted() throws Throwable {
		ApkReader reader = ApkReader.CreateApkReader(apk(), 1024, 2);
		ExtractionProgress progress = finish(reader.Extract(
				new String[] {"assets/missing", "assets/a.txt", "assets/dir/"},
				new String[] {target("missing"), target("a.txt"), target("dir")}));
		reader.Dispose();

		assertTrue(new File(target("a.txt")).exists());
		// Each failed entry is reported in the one error string with its name, its target and its
		// reason, while assets/a.txt is still extracted.
		String error = progress.GetError();
		assertTrue(error, error.contains("Entry assets/missing failed to decompress to " + target("missing")));
		assertTrue(error, error.contains("Entry not found"));
		assertTrue(error, error.contains("Entry assets/dir/ failed to decompress to " + target("dir")));
		assertTrue(error, error.contains("Entry is a directory"));
		// An entry that succeeded is not mentioned in the error.
		assertFalse(error, error.contains("Entry assets/a.txt"));
	}

	@Test
	public void cancelBeforeOrDuringACopyLeavesNoFile() throws Exception {
		try (JarFile jar = new JarFile(apk())) {
			ExtractionProgress cancelled = new ExtractionProgress();
			// Cancelled before call, the task throws CancellationException with the message
			// "Cancelled" and leaves neither the target nor a .tmp file.
			cancelled.Cancel();
			CancellationException before = assertThrows(CancellationException.class,
					() -> new DecompressFileTask(jar, "assets/a.txt", target("a.txt"), 1024, cancelled).call());
			assertEquals("Cancelled", before.getMessage());
			assertFalse(new File(target("a.txt")).exists());
			assertFalse(new File(target("a.txt.tmp")).exists());

			// Not cancelled when the task starts, cancelled once the copy has begun.
			ExtractionProgress duringCopy = new ExtractionProgress() {
				private int checks;
				@Override
				public boolean IsCanceled() {
					// The first check returns false (1 > 1) and every later one returns true, so
					// only the first IsCanceled call lets the task go on.
					return ++checks > 1;
				}
			};
			// The target already exists before the task runs, and the assertions below require
			// that this file is gone after the cancel, not only the .tmp file.
			File existing = folder.newFile("large.bin");
			assertThrows(CancellationException.class,
					() -> new DecompressFileTask(jar, "assets/large.bin", existing.getPath(), 1024, duringCopy).call());
			assertFalse(existing.exists());
			assertFalse(new File(existing.getPath() + ".tmp").exists());
		}
	}

	@Test
	public void aPooledBufferTakenByAnotherTaskIsReplaced() throws Exception {
		// Another task takes the last pooled buffer just after this one looks at the pool.
		ConcurrentLinkedQueue<byte[]> raced = new ConcurrentLinkedQueue<byte[]>() {
			@Override
			public int size() {
				int size = super.size();
				poll();
				return size;
			}
		};
		raced.add(new byte[1024]);
		// freeBuffers is static, so the raced queue is swapped in by reflection and the shared
		// pool is put back in finally, keeping later tests on the real pool.
		Field pool = DecompressFileTask.class.getDeclaredField("freeBuffers");
		pool.setAccessible(true);
		Object shared = pool.get(null);
		pool.set(null, raced);
		try (JarFile jar = new JarFile(apk())) {
			new DecompressFileTask(jar, "assets/large.bin", target("large.bin"), 1024, new ExtractionProgress()).call();
		} finally {
			pool.set(null, shared);
		}
		// The output still matches byte for byte, so the task must have got another buffer when
		// the pooled one was gone.
		assertArrayEquals(large, Files.readAllBytes(new File(target("large.bin")).toPath()));
	}

	@Test(timeout = 10000)
	public void extractAfterDisposeFails() throws Throwable {
		// Calling Extract after Dispose reports the failure through the progress error rather than
		// throwing, and nothing is written.
		ApkReader reader = ApkReader.CreateApkReader(apk(), 1024, 2);
		reader.Dispose();
		ExtractionProgress progress = finish(reader.Extract(new String[] {"assets/a.txt"}, new String[] {target("a.txt")}));

		assertTrue(progress.GetError(), progress.GetError().contains("Disposed ApkReader is used"));
		assertFalse(new File(target("a.txt")).exists());
	}
}
