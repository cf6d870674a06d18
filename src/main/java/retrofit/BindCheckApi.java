package retrofit;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

import com.google.gson.annotations.SerializedName;

/**
 * 检测绑定状态
 *
 *
 */
public class BindCheckApi {

	/**
	 * BindCheck - (Json)
	 *
	 *
	 */
	public static interface BindCheckServer
	{
		/**
		 * The full endpoint comes from the caller's url.
		 */
		@POST
		public Call<BindCheckResult> BindCheck(@Url String url, @Body BindCheckRequest request);
	}

	/**
	 * BindCheck - 结果
	 *
	 *
	 */
	public static class BindCheckResult
	{
		//errno为1是成功
		@SerializedName("errno")
		public int errno;

		@SerializedName("data")
		public BindCheckData data;
	}

	/**
	 * BindCheck - 结果数据
	 *
	 *
	 */
	public static class BindCheckData
	{
		//1为已绑定
		@SerializedName("status")
		public int status;
	}

	/**
	 * BindCheck - 请求
	 *
	 *
	 */
	public static class BindCheckRequest
	{
		/**
		 * Sent as the JSON key ueid.
		 */
		public final String ueid;

		public BindCheckRequest(String ueid)
		{
			this.ueid = ueid;
		}
	}

}
