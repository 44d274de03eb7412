/*
 * Checked exception that can hold the exception passed to its constructor. getOriginalException
 * returns it, or null when the no-argument constructor was used.
 */
package mobi.jalviza.imageuploader;

public  class ImageFileCreationException extends Exception {
	private static final long serialVersionUID = 153850828158406491L;
	Exception mException;
	public ImageFileCreationException(){
		
	}
	public ImageFileCreationException(Exception e){
		mException = e;
	}
	public Exception getOriginalException(){
		return mException;
	}
}
