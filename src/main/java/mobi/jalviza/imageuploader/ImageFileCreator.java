/*
 * Turns a path into a File, reporting failure as ImageFileCreationException.
 */
package mobi.jalviza.imageuploader;

import java.io.File;

public interface ImageFileCreator {
	public File createFile(String filePath) throws ImageFileCreationException;
}
