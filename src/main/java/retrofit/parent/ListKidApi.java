/*
 * Fetches a parent's child accounts with a POST carrying the parent uid. The result holds errno
 * plus a data block naming the currently selected child and listing each child's id, name and
 * avatar. Callers should read data only after isSuccess reports true, since data stays null when
 * the response omits it.
 */
package retrofit.parent;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 子帐号列表
 * 
 *
 */
public class ListKidApi {

	//成功
	public static final int SUCCESS 	= 1;
	
	/**
	 * ListKid - (Json)
	 * 
	 *
	 */
	public static interface ListKidServer {
		@POST
		public Call<ListKidApiResult> ListKid(@Url() String url, @Body() ListKidApiRequest request);
	}
	
	/**
	 * ListKid - 结果
	 * 
	 *
	 */
	public static class ListKidApiResult
	{
		//errno为1是成功，其它为失败
		@SerializedName("errno")
		public int errno;
		
		//返回值
		@SerializedName("data")
		public ListKidApiData data;
		
		/**
		 * True only for errno 1. A missing errno deserializes to 0 and counts as failure.
		 */
		public boolean isSuccess(){
			return (errno == SUCCESS?true:false);
		}
	}
	
	public static class ListKidApiData
	{
		//当前主选的子帐号
		@SerializedName("kid_now")
		public String kid_now;
		
		//子帐号列表
		@SerializedName("kid_list")
		public List<KidApiData> kid_list;
	}
	
	public static class KidApiData
	{
		//子id号
		@SerializedName("kid")
		public String kid;
		
		//名称
		@SerializedName("name")
		public String name;
		
		//头像
		@SerializedName("himg")
		public String himg;
		
	}
	
	/**
	 * ListKid - 请求
	 * 
	 *
	 */
	public static class ListKidApiRequest
	{
		public final String uid;
		
		public ListKidApiRequest(String uid) 
		{
			this.uid = uid;
		}
	}
	
}
