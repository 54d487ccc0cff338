/*
 * Extracts chosen entries of an APK, opened as a JarFile, to files on disk in parallel. Extract
 * returns an ExtractionProgress at once and runs ExtractImplementation on a new thread. That
 * method submits one DecompressFileTask per entry to a fixed thread pool shared by all readers,
 * waits for every task, gathers their failures into one error text and marks the progress
 * finished. Dispose closes the jar; extractions started after it report an error.
 */
package ru.qualevo.assetmanager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.jar.JarFile;

public class ApkReader {
	/**
	 * Static, so every ApkReader submits to the same pool.
	 */
	static private ExecutorService executor;
	static private int maxConcurrentOperations=4;

	private String apkPath;
	private int bufferSize;
	//helper fields
	private JarFile file;

	/**
	 * Private; instances come only from CreateApkReader, which opens the jar.
	 */
	private ApkReader(JarFile file, String path, int bufferSize) {
		this.file=file;
		this.apkPath=path;
		this.bufferSize=bufferSize;
	}
	
	public static ApkReader CreateApkReader(String apkPath,int bufferSize,int maxConcurrentOperations) throws Throwable {
		JarFile file = new JarFile(apkPath);
		// The pool is rebuilt only when none exists or the requested concurrency differs. A new
		// value therefore replaces the pool for every later extraction; the old pool finishes the
		// tasks it was given and then stops.
		if (ApkReader.maxConcurrentOperations!=maxConcurrentOperations || executor==null) {
			ApkReader.maxConcurrentOperations=maxConcurrentOperations;
			if (executor!=null) executor.shutdown();
			executor=Executors.newFixedThreadPool(maxConcurrentOperations);
		}
		return new ApkReader(file,apkPath,bufferSize);
	}
	/**
	 * entriesToExtract[i] is written to targetFiles[i], so the arrays are parallel. If targetFiles
	 * is shorter, the index error is caught and reported as the error. Empty arrays submit nothing
	 * and finish with a null error.
	 */
	private void ExtractImplementation(final String[] entriesToExtract,final String[] targetFiles,final ExtractionProgress progress){
		String error=null;
		try	{
			// Dispose sets file to null, so reuse is reported through the progress rather than
			// failing inside the tasks.
			if (file==null) throw new Exception("Disposed ApkReader is used");
			Future[] futures = new Future[entriesToExtract.length];
			for (int i=0;i<entriesToExtract.length;++i ){
				futures[i] = executor.submit(new DecompressFileTask(file,entriesToExtract[i],targetFiles[i],bufferSize,progress));
			}
			StringBuilder errors=null;
			// Every future is awaited, even after one fails, so all tasks are done before the
			// buffers are cleared. A cancelled task also lands here, so cancelled entries appear
			// in the error text.
			for (int i=0;i<entriesToExtract.length;++i ){
				try {
					futures[i].get();
				} catch (Throwable e) {
					if (errors==null) {
						errors = new StringBuilder();
						errors.append(String.format("File %s Entry %s failed to decompress to %s with exception\n%s" , apkPath,entriesToExtract[i],targetFiles[i],e));
					}
					else {
						errors.append(String.format("\nFile %s Entry %s failed to decompress to %s with exception\n%s" , apkPath,entriesToExtract[i],targetFiles[i],e));
					}
				}
			}
			if (errors!=null) throw new Exception("Extraction failed\n"+errors.toString());
		}
		catch (Throwable e) {
			// error stays null only when every entry succeeded.
			error=e.toString();
		}
		finally {
			// This runs on every path, so ExtractionFinished is called exactly once per Extract.
			DecompressFileTask.FreeBuffers();
			progress.ExtractionFinished(error);
		}
	}
	public void Dispose() throws Throwable
	{
		try	{
			file.close();
		}
		finally {
			// file is cleared even when close throws.
			file=null;
		}
	}
	public ExtractionProgress Extract(final String[] entriesToExtract, final String[] targetFiles) throws Throwable
	{
		final ExtractionProgress progress = new ExtractionProgress();
		// The caller gets the progress object before any task runs and must poll it to learn the
		// outcome.
		new Thread() {
			@Override
			public void run() {
				ExtractImplementation(entriesToExtract,targetFiles,progress);
			} }.start();
		return progress;
	}
}
