package retrofit;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

import com.google.gson.annotations.SerializedName;

/**
 * 上报行为（如解锁）
 *
 *
 */
public class ReportActApi {

	/**
	 * ReportAct - (Json)
	 *
	 *
	 */
	public static interface ReportActServer
	{
		/**
		 * The full endpoint comes from the caller's url.
		 */
		@POST
		public Call<ReportActResult> reportAct(@Url String url, @Body ReportActRequest request);
	}

	/**
	 * ReportAct - 结果
	 *
	 *
	 */
	public static class ReportActResult
	{
		//errno为1是成功
		@SerializedName("errno")
		public int errno;
	}

	/**
	 * ReportAct - 请求
	 *
	 *
	 */
	public static class ReportActRequest
	{
		/**
		 * The field names are the JSON keys in the request body.
		 */
		public final String ueid;
		public final String type;
		public final String packageName;

		public ReportActRequest(String ueid, String type, String packageName)
		{
			this.ueid = ueid;
			this.type = type;
			this.packageName = packageName;
		}
	}

}
