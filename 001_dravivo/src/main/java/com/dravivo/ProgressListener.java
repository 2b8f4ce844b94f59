/*
 * Callback contract for reporting progress as an integer percentage and for signalling completion.
 */
package com.dravivo;

public interface ProgressListener {
	
	public void onProgress(int percentage);
	public void onComplete();
}
