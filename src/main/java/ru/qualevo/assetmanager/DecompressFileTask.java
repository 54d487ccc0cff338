/*
 * Copies one jar entry to a target path as a pool task. It writes to path+".tmp", checks for
 * cancellation before it starts and after each read, and on success replaces the target by
 * renaming. Read buffers are kept in a static queue shared by all tasks and all readers; ApkReader
 * empties it after each extraction.
 */
package ru.qualevo.assetmanager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

class DecompressFileTask implements Callable<Object> {
	/**
	 * Concurrent queue because pool threads take and return buffers at the same time.
	 */
	static private ConcurrentLinkedQueue<byte[]> freeBuffers=new ConcurrentLinkedQueue<byte[]>();
	static public void FreeBuffers(){
		freeBuffers.clear();
	}
	static private byte[] GetBuffer(int size){
		byte[] buffer=freeBuffers.poll();
		// A reused buffer may differ from the requested size, but reads use the buffer's own
		// length, so any size works.
		return buffer!=null ? buffer : new byte[size];
	}
	private final JarFile file;
	private String entry;
	private String path;
	private final int bufferSize;
	private ExtractionProgress progress;
	public DecompressFileTask(JarFile file,String entry,String path,int bufferSize,ExtractionProgress progress)
	{
		this.file=file;
		this.entry=entry;
		this.path=path;
		this.bufferSize=bufferSize;
		this.progress=progress;
	}
	@Override
	public Object call() throws Exception
	{
		// A task cancelled before it starts touches no files.
		if (progress.IsCanceled()) throw new CancellationException("Cancelled");
		InputStream entryStream=null;
		FileOutputStream targetStream=null;
		File targetFile= new File(path);
		byte[] buffer=GetBuffer(bufferSize);//reuse buffers to reduce GC's work
		File tmpFile = new File(path+".tmp"); //tmp file to extract, so we 100% can detect all possible errors when make that
		JarEntry fileEntry = file.getJarEntry(entry);
		// These checks sit before the try, so FileExtracted is not called for them.
		if (fileEntry==null) throw new Exception("Entry not found");
		if (fileEntry.isDirectory()==true ) throw new Exception("Entry is a directory");
		try {
			try	{
				targetStream = new FileOutputStream(tmpFile, false);
				entryStream = file.getInputStream(fileEntry);
				int result;
				while((result = entryStream.read(buffer))!=-1)
				{	
					// Cancelling mid-copy deletes both the partial temp file and any existing
					// target, leaving no file at path.
					if (progress.IsCanceled()==true)
					{
						targetStream.close();
						entryStream.close();
						// The streams are nulled after closing so the finally below does not close
						// them again.
						entryStream=null;
						targetStream=null;
						
						if (tmpFile.exists()) tmpFile.delete();
						if (targetFile.exists()) targetFile.delete();
						throw new CancellationException("Cancelled");
					}
					targetStream.write(buffer, 0 , result);
				}
				targetStream.close();
				entryStream.close();
				entryStream=null;
				targetStream=null;
				// How renameTo behaves when the destination exists depends on the platform, so the
				// old file is removed first.
				if (targetFile.exists()) 
					targetFile.delete();
				if (!tmpFile.renameTo(targetFile))
					throw new Exception("Failed to move decompressed file to new location");
			}
			finally {
				if (entryStream!=null) entryStream.close();
				if (targetStream!=null) targetStream.close(); //if we got here it, means exception thrown
			}
		}
		finally {
			// Runs for every task that reached the try, including failed and cancelled ones, so
			// the count is of attempts finished, not of successes.
			if (progress!=null)
				progress.FileExtracted();
			freeBuffers.add(buffer);
		}
		return null;
	}
}
