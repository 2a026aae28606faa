/*
 * Downloads a file by handing the URL and the target file to the shared HTTP helper, together with
 * the context given at construction.
 */
package co.velsatro.android.service.impl;

import android.content.Context;

import co.velsatro.android.restful.api.util.HttpClientUtil;
import co.velsatro.android.service.FileTransferService;

import java.io.File;

public class FileTransferServiceImpl implements FileTransferService {

	private Context context;

	public FileTransferServiceImpl(Context context) {
		this.context = context;
	}

	@Override
	public void downloadFile(String fileUrl, File toFile) {
		HttpClientUtil.downloadFile(fileUrl, toFile, null, context);
	}

}
