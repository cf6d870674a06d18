/*
 * Uploads a feedback report made of the app's recent log text. uploadFeedback flushes the log
 * appender, posts event 3 to ClientConfigStore, and reads the log files newest first into one
 * string until it passes maxLogBytes. It then sends that text with the ueid and feedback type. The
 * callback gets the parsed result when the server reports success, and onFail(null) otherwise.
 */
package com.velnetec.edu.mate.request;

import com.gardatia.emm.framework.flux.Flux;
import com.velnetec.edu.mate.model.AccountInfo;
import com.velnetec.edu.mate.network.RetrofitHolder;
import com.velnetec.edu.mate.storage.StorageDirs;
import com.velnetec.edu.mate.store.ClientConfigStore;
import com.velnetec.edu.mate.util.Callback;
import com.velnetec.edu.mate.util.FileUtils;
import com.velnetec.platform.log.ZLog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import retrofit.FeedbackApi;

/**
 * 提交反馈日志信息
 */
public class FeedbackRequest {

	/**
	 * Compared with the StringBuilder length, so this limit counts characters, not bytes: 512000.
	 */
	private final int maxLogBytes = 500 * 1024;
	private final Callback<FeedbackApi.FeedbackResult, String> callback;

	public FeedbackRequest(Callback<FeedbackApi.FeedbackResult, String> callback) {
		this.callback = callback;
	}

	/**
	 * The log directory is listed and read on the calling thread before the request is queued;
	 * only the network call is asynchronous.
	 */
	public void uploadFeedback(String type) {
		FeedbackApi.FeedbackServer mServer = RetrofitHolder.getRetrofit()
				.create(FeedbackApi.FeedbackServer.class);

		File logDir = new File(StorageDirs.getAppLogDir());
		ZLog.appenderFlush(true);

		Flux.post(ClientConfigStore.class, 3);

		StringBuilder sb = new StringBuilder();
		// listFiles returns null when the directory is missing or cannot be read. In that case the
		// text stays empty, but the request is still sent.
		File[] logFiles = logDir.listFiles();
		if (logFiles != null && logFiles.length > 0) {
			List<File> fileList = Arrays.asList(logFiles);
			// 按修改时间升序，从最新的文件开始读取
			Collections.sort(fileList, (file1, file2) -> compareLastModified(file1, file2));
			for (int i = fileList.size() - 1; i >= 0; i--) {
				sb.append(FileUtils.readText(fileList.get(i)));
				// The check runs after each append, so the file that crosses the limit is kept
				// whole. With files of 300000 and then 250000 characters, the loop stops at
				// 550000.
				if (maxLogBytes < sb.length()) {
					break;
				}
			}
		}

		mServer.Feedback("http://api.example/api_device_v1/upfeed/",
				new FeedbackApi.FeedbackApiRequest(AccountInfo.getUeid(), type, sb.toString()))
				.enqueue(new retrofit2.Callback<FeedbackApi.FeedbackResult>() {
					@Override
					public void onResponse(retrofit2.Call<FeedbackApi.FeedbackResult> call,
								  retrofit2.Response<FeedbackApi.FeedbackResult> response) {
						if (response.isSuccessful()) {
							FeedbackApi.FeedbackResult result = response.body();
							if (result != null && result.isSuccess()) {
								callback.onSucceed(result);
								return;
							}
						}
						callback.onFail(null);
						ZLog.d("Request_FeedbackApiRequest", response.toString());
					}

					@Override
					public void onFailure(retrofit2.Call<FeedbackApi.FeedbackResult> call, Throwable throwable) {
						ZLog.info("Request_FeedbackApiRequest", throwable.toString());

						callback.onFail(null);
					}
				});
	}

	/**
	 * An exception while reading timestamps makes the pair compare as equal instead of aborting
	 * the sort.
	 */
	private static int compareLastModified(File file, File other) {
		try {
			return Long.compare(file.lastModified(), other.lastModified());
		} catch (Throwable e) {
			return 0;
		}
	}
}
