package com.dravivo;

/**
 * Receives progress notifications of an operation.
 */
public interface ProgressListener {

	/**
	 * Called when progress has been made.
	 * 
	 * @param step the current step
	 */
	public void onProgress(int step);

	/**
	 * Called when the operation is finished.
	 */
	public void onFinish();

}
