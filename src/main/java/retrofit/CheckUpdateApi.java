package retrofit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * 同步设备配置（结果见 CheckUpdateResult）
 *
 *
 */
public class CheckUpdateApi {

	/**
	 * CheckUpdate - (Json)
	 *
	 *
	 */
	public static interface CheckUpdateServer
	{
		/**
		 * The full endpoint comes from the caller's url; the body is kept raw.
		 */
		@POST
		public Call<ResponseBody> checkSrc(@Url String url, @Body CheckUpdateRequest request);
	}

	/**
	 * CheckUpdate - 请求
	 *
	 *
	 */
	public static class CheckUpdateRequest
	{
		/**
		 * The field names are the JSON keys in the request body.
		 */
		public final String ueid;
		public final String osName;
		public final String clientVersion;

		public CheckUpdateRequest(String ueid, String osName, String clientVersion)
		{
			this.ueid = ueid;
			this.osName = osName;
			this.clientVersion = clientVersion;
		}
	}

}
