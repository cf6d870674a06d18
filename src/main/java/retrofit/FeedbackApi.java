package retrofit;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

import com.google.gson.annotations.SerializedName;

/**
 * 意见反馈
 *
 *
 */
public class FeedbackApi {

	//成功
	public static final int SUCCESS 	= 1;

	/**
	 * Feedback - (Json)
	 *
	 *
	 */
	public static interface FeedbackServer
	{
		/**
		 * The full endpoint comes from the caller's url.
		 */
		@POST
		public Call<FeedbackResult> Feedback(@Url String url, @Body FeedbackApiRequest request);
	}

	/**
	 * Feedback - 结果
	 *
	 *
	 */
	public static class FeedbackResult
	{
		//errno为1是成功
		@SerializedName("errno")
		public int errno;

		public boolean isSuccess()
		{
			return (errno == SUCCESS?true:false);
		}
	}

	/**
	 * Feedback - 请求
	 *
	 *
	 */
	public static class FeedbackApiRequest
	{
		/**
		 * The field names are the JSON keys in the request body.
		 */
		public final String ueid;
		public final String type;
		public final String content;

		public FeedbackApiRequest(String ueid, String type, String content)
		{
			this.ueid = ueid;
			this.type = type;
			this.content = content;
		}
	}

}
