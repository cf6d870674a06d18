package retrofit;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

import com.google.gson.annotations.SerializedName;

/**
 * 检查新版本
 *
 *
 */
public class CheckVerApi {

	/**
	 * CheckVer - (Json)
	 *
	 *
	 */
	public static interface CheckVerServer
	{
		/**
		 * The full endpoint comes from the caller's url.
		 */
		@POST
		public Call<CheckVerResult> CheckVer(@Url String url, @Body CheckVerApiRequest request);
	}

	/**
	 * CheckVer - 结果
	 *
	 *
	 */
	public static class CheckVerResult
	{
		//errno为1是成功
		@SerializedName("errno")
		public int errno;

		@SerializedName("data")
		public CheckVerData data;
	}

	/**
	 * CheckVer - 结果数据
	 *
	 *
	 */
	public static class CheckVerData
	{
		//版本号
		@SerializedName("ver")
		public String ver;

		//更新说明
		@SerializedName("intro")
		public String intro;

		//下载地址
		@SerializedName("downUrl")
		public String downUrl;
	}

	/**
	 * CheckVer - 请求
	 *
	 *
	 */
	public static class CheckVerApiRequest
	{
		/**
		 * The field names are the JSON keys in the request body.
		 */
		public final String ueid;
		public final String osName;
		public final String romName;

		public CheckVerApiRequest(String ueid, String osName, String romName)
		{
			this.ueid = ueid;
			this.osName = osName;
			this.romName = romName;
		}
	}

}
