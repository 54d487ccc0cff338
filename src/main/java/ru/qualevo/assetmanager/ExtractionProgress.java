/*
 * Progress shared between the extraction threads and the caller: a cancel flag that tasks poll, a
 * count of handled files, and a finished flag with the error text set at the end. Every accessor
 * locks on the instance.
 */
package ru.qualevo.assetmanager;

public class ExtractionProgress {
	/**
	 * null while running and after a success, so check GetIsFinished first.
	 */
	private String error;
	private int extractedFiles;
	private boolean isCanceled,isFinished;
	//interface
	public void Cancel(){
		synchronized (this) {
			isCanceled=true;
		}
	}
	public void ExtractionFinished(String error){
		synchronized (this) {
			isFinished=true;
			this.error=error;
		}
	}
	public void FileExtracted(){
		synchronized (this) {
			extractedFiles+=1;
		}
	}
	public String GetError() {
		synchronized (this) {
			return error;
		}
	}
	public int GetExtractedFiles(){
		synchronized (this) {
			return extractedFiles;
		}
	}
	public boolean GetIsFinished(){
		synchronized (this) {
			return isFinished;
		}
	}
	public boolean IsCanceled(){
		synchronized (this) {
			return isCanceled;
		}
	}
}
