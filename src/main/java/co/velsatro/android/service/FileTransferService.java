/*
 * Declares downloading the contents of a URL into a given local file.
 */
package co.velsatro.android.service;

import java.io.File;

public interface FileTransferService {

	public void downloadFile(String fileUrl, File toFile);

}
