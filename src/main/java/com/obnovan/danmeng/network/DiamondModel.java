/*
 * Requests diamond package and price lists and submits diamond transfers. Each call hands an
 * ApiRequest with a JsonCallback to sendRequest from BaseRepository, and its outcome is posted as
 * an ApiResponses event through postEvent. For the list calls, parseResponse passes the raw text
 * through and onSuccess parses it into Diamond objects with fastjson. Callers receive results only
 * through these events, never through return values.
 */
package com.obnovan.danmeng.network;

import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.bean.Diamond;
import com.obnovan.danmeng.util.Logger;
import com.obnovan.danmeng.wxapi.MD5Util;

import java.util.List;

import org.json.JSONException;

public class DiamondModel extends BaseRepository{
	static  DiamondModel instance;

	private DiamondModel (){
	}

	/**
	 * Creates the single instance on the first call; later calls return that same object.
	 */
	public static DiamondModel getInstance(){
		if (instance==null){
			instance = new DiamondModel();
		}
		return instance;
	}

	/**
	 * 加载钻石套餐价格列表
	 */
	public void loadGiftList(){

		String	url = "http://api.livestage.example/stageService/trade/diamondsGift" + "?vc=2.3.2&ai=Android";
		Logger.logError("GiftModel",url);
		sendRequest(new ApiRequest(true,false,false, url, new JsonCallback<String>() {

			public String parseResponse(String response) throws JSONException {
				return response;
			}

			@Override
			public void onSuccess(String response) {
				Logger.logError("GiftModel", ""+response);
				List<Diamond> data = null;
				try {
					// A body fastjson cannot read as an array of Diamond falls into the catch
					// below and is only printed, so no GiftList event is posted for it. A parsed
					// list is posted with code 0 and a null message.
					data = com.alibaba.fastjson.JSON.parseArray(response,
							Diamond.class);
					postEvent(new ApiResponses.GiftList(data, 0, null));

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onError(int code, String error) {
				postEvent(new ApiResponses.GiftList(null, code, error));
				Logger.logError("GiftModel", ""+error);

			}

		}));
		Logger.logError("GiftModel"," Log.e();");
	}

	/**
	 * 获取钻石价格列表
	 * @param type  钻石类型
	 */
	public void loadDiamondPrice(final int type){
		// type goes straight into the query string, so type 1 gives ?type=1&vc=2.3.2&ai=Android.
		String url = "http://api.livestage.example/stageService/trade/diamondsPrice?type="+type + "&vc=2.3.2&ai=Android";
		sendRequest(new ApiRequest(true,false,false, url, new JsonCallback<String>() {

			public String parseResponse(String response) throws JSONException {
				return response;
			}

			@Override
			public void onSuccess(String response) {
				Logger.logError("getDiamondsPrice", ""+response);
				List<Diamond> data = null;
				try {
					data = com.alibaba.fastjson.JSON.parseArray(response, Diamond.class);
					postEvent(new ApiResponses.DiamondPriceList(data, 0,null));

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(int code, String error) {
				postEvent(new ApiResponses.DiamondPriceList(null, code,error));
				Logger.logError("GiftModel", ""+error);
			}

		}));
	}

	/**
	 * 送钻石给其他用户
	 * @param targetUserId  目标用户ID
	 * @param diamondsNum  钻石数量
	 * @param clientRequestId  操作的请求id
	 */
	public void sendDiamonds(final String targetUserId, final int diamondsNum, final String clientRequestId){
		// Parameters are added to the request object after construction rather than to the URL.
		// The reply body is ignored: any success posts an empty SendDiamondsResult.
		ApiRequest request = new ApiRequest<String>(false, false,false,
				"http://api.livestage.example/stageService/trade/sendDiamonds",

			 new JsonCallback<String>() {
					@Override
					public String parseResponse(String response) throws JSONException {
						return response;
					}

					@Override
					public void onSuccess(String response) {
						postEvent(new ApiResponses.SendDiamondsResult());
					}

					@Override
					public void onError(int code, String error) {
						postEvent(new ApiResponses.SendDiamondsResult(code, error));
					}
				});
		// Reads the signed-in user from XApplication.currentUser, which must be set before this
		// call.
		request.addParam("userId", XApplication.currentUser.getUserId());
		request.addParam("accessToken", XApplication.currentUser.getAccessToken());
		request.addParam("targetUserId", targetUserId);
		request.addParam("diamondsNum", diamondsNum);
		request.addParam("clientRequestId", clientRequestId);
		// checkCode is the MD5 of userId, accessToken, diamondsNum and clientRequestId joined with
		// no separator and encoded as UTF-8. For user u1, token t, 5 diamonds and request r9, the
		// hashed text is u1t5r9, so changing any of the four values or their order changes the
		// code.
		request.addParam("checkCode", MD5Util.MD5Encode(XApplication.currentUser.getUserId()+ XApplication.currentUser.getAccessToken()+String.valueOf(diamondsNum)+ clientRequestId, "utf-8"));
		request.addParam("vc", "2.3.2");
		request.addParam("ai", "Android");
		sendRequest(request);
	}
}
