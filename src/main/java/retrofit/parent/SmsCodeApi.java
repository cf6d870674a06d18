/*
 * Requests an SMS verification code for a phone number via POST. The response carries only errno,
 * which isSuccess checks against SUCCESS.
 */
package retrofit.parent;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

import com.google.gson.annotations.SerializedName;

/**
 * 验证码
 * 
 *
 */
public class SmsCodeApi {

	//成功
	public static final int SUCCESS 	= 1;
	
	/**
	 * SmsCode - (Json)
	 * 
	 *
	 */
	public static interface SmsCodeServer {
		@POST
		public Call<SmsCodeApiResult> SmsCode(@Url() String url, @Body() SmsCodeApiRequest request);
	}
	
	/**
	 * SmsCode - 结果
	 * 
	 *
	 */
	public static class SmsCodeApiResult
	{
		//errno为1是成功，其它为失败
		@SerializedName("errno")
		public int errno;
		
		/**
		 * Any errno other than 1, including 0 when the field is absent, is reported as failure.
		 */
		public boolean isSuccess(){
			return (errno == SUCCESS?true:false);
		}
	}
	
	/**
	 * SmsCode - 请求
	 * 
	 *
	 */
	public static class SmsCodeApiRequest
	{
		public final String phone;
		
		public SmsCodeApiRequest(String phone) 
		{
			this.phone = phone;
		}
	}
	
}
