package retrofit;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

import com.google.gson.annotations.SerializedName;

/**
 * 注册设备
 *
 *
 */
public class RegisterApi {

	/**
	 * Register - (Json)
	 *
	 *
	 */
	public static interface RegisterServer
	{
		/**
		 * The full endpoint comes from the caller's url.
		 */
		@POST
		public Call<RegisterResult> register(@Url String url, @Body RegisterRequest request);
	}

	/**
	 * Register - 结果
	 *
	 *
	 */
	public static class RegisterResult
	{
		//errno为1是成功
		@SerializedName("errno")
		public int errno;

		@SerializedName("data")
		public RegisterData data;
	}

	/**
	 * Register - 结果数据
	 *
	 *
	 */
	public static class RegisterData
	{
		//设备id
		@SerializedName("ueid")
		public String ueid;

		//1为已绑定
		@SerializedName("status")
		public int status;
	}

	/**
	 * Register - 请求
	 *
	 *
	 */
	public static class RegisterRequest
	{
		/**
		 * The field names are the JSON keys in the request body.
		 */
		public final String mac;
		public final String serial;
		public final String deviceName;

		public RegisterRequest(String mac, String serial, String deviceName)
		{
			this.mac = mac;
			this.serial = serial;
			this.deviceName = deviceName;
		}
	}

}
