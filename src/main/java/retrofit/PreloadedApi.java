package retrofit;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

import com.google.gson.annotations.SerializedName;

/**
 * 系统预置应用
 *
 *
 */
public class PreloadedApi {

	/**
	 * Preloaded - (Json)
	 *
	 *
	 */
	public static interface PreloadedServer
	{
		/**
		 * The full endpoint comes from the caller's url; the body is kept raw.
		 */
		@POST
		public Call<ResponseBody> preloadedApp(@Url String url, @Body PreloadedApiRequest request);
	}

	/**
	 * Preloaded - 结果
	 *
	 *
	 */
	public static class PreloadedResult
	{
		//errno为1是成功
		@SerializedName("errno")
		public int errno;

		//预置应用包名
		@SerializedName("preloadedApp")
		public List<String> preloadedApp;
	}

	/**
	 * Preloaded - 请求
	 *
	 *
	 */
	public static class PreloadedApiRequest
	{
		/**
		 * Sent as the JSON key ueid.
		 */
		public final String ueid;

		public PreloadedApiRequest(String ueid)
		{
			this.ueid = ueid;
		}
	}

}
