/*
 * Fetches the home screen's paged lists and the app-wide system parameters. Each method builds a
 * relative URL, hands an ApiRequest with a JsonCallback to sendRequest, and reports the outcome as
 * an ApiResponses event. The four paged methods share one pattern: parseResponse turns the body
 * into a bean list with fastjson, onSuccess maps a null or empty list to code 520 with the no_data
 * string and a non-empty list to code 0, and onError forwards the code and message.
 * loadSystemParams instead writes parsed values into XApplication.appConfig and posts nothing.
 */
package com.obnovan.danmeng.network;

import android.text.TextUtils;
import android.util.Log;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.bean.Announce;
import com.obnovan.danmeng.bean.LiveHallListVo;
import com.obnovan.danmeng.bean.SystemPrama;
import com.obnovan.danmeng.bean.UserFwContent;
import com.obnovan.danmeng.bean.UserInfo;
import com.obnovan.danmeng.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 数据仓库类
 */
public class HomeModel extends BaseRepository {

	/**
	 * Created eagerly when the class loads, so getInstance always returns the same object.
	 */
	private static HomeModel INSTANCE = new HomeModel();
	private String tag = HomeModel.class.getSimpleName();
	
	public static HomeModel getInstance()
	{
		return INSTANCE;
	}
	
    public void getRecommendNotices(int page , int pageSize) {
    	// The path segments are user id, access token, page and page size. Page 2 with size 20
    	// gives recommendNotice/<userId>/<token>/2/20?vc=2.3.2&ai=Android. currentUser must be
    	// set, because its getters are called here.
    	String url = String.format("recommendNotice/%1$s/%2$s/%3$d/%4$d",
                XApplication.currentUser.getUserId(),
                XApplication.currentUser.getAccessToken(),
    			page, 
    			pageSize)
                +"?vc=2.3.2&ai=Android";
        sendRequest(new ApiRequest<List<UserFwContent>>(true,true,false,url, new JsonCallback<List<UserFwContent>>() {
            @Override
            public List<UserFwContent> parseResponse(String response) throws JSONException {
                // There is no "[]" check here: fastjson returns an empty list for an empty array,
                // and onSuccess still reports that as 520.
                List<UserFwContent> data = com.alibaba.fastjson.JSON.parseArray(response,
                        UserFwContent.class); 
				Logger.logError("rowan" ,response);
                return data;
            }

            @Override
            public void onSuccess(List<UserFwContent> response) {
            	// An empty page is reported as an error-style event with code 520, so subscribers
            	// can show the no-data text instead of an empty list.
            	if (response==null || response.size()==0) {
                    postEvent(new ApiResponses.UserFwPage(null, 520, XApplication.getAppContext().getString(R.string.no_data)));
				}else {
                    postEvent( new ApiResponses.UserFwPage(response, 0, null));
                }
            }

            @Override
            public void onError(int code, String error) {
                postEvent( new ApiResponses.UserFwPage(null, code, error));
            }
        }));
    }
	
    public void getLiveHallList(int page , int pageSize) {
    	String url = String.format("live/liveHallList/%1$s/%2$s/%3$d/%4$d",
                XApplication.currentUser.getUserId(),
                XApplication.currentUser.getAccessToken(),
    			page, 
    			pageSize)
                +"?vc=2.3.2&ai=Android";

        sendRequest(new ApiRequest<List<LiveHallListVo>>(true,true,false,url, new JsonCallback<List<LiveHallListVo>>() {
            @Override
            public List<LiveHallListVo> parseResponse(String response) throws JSONException {
                List<LiveHallListVo> data = null;
                // An exact "[]" body skips parsing and yields null, which onSuccess turns into the
                // 520 no-data event. Any other text, including an empty array written with spaces,
                // goes to fastjson.
                if(response.equals("[]")){
                    data = null;
                }else {
                    data = com.alibaba.fastjson.JSON.parseArray(response, LiveHallListVo.class);
                    Logger.logError("hollList",response);
                }
                return data;
            }

            @Override
            public void onSuccess(List<LiveHallListVo> response) {
            	if (response==null || response.size()==0) {
                    postEvent(new ApiResponses.LiveHallPage(null, 520, XApplication.getAppContext().getString(R.string.no_data)));
				}else {
                    postEvent( new ApiResponses.LiveHallPage(response, 0, null));
                }
            }

            @Override
            public void onError(int code, String error) {
                postEvent( new ApiResponses.LiveHallPage(null, code, error));
            }
        }));
    }
    
    public void getAttentionList(int page , int pageSize) {
    	String url = String.format("video/attentionVideo/%1$s/%2$s/%3$d/%4$d",
                XApplication.currentUser.getUserId(),
                XApplication.currentUser.getAccessToken(),
    			page, 
    			pageSize)
                +"?vc=2.3.2&ai=Android";

        sendRequest(new ApiRequest<List<UserInfo>>(true,true,false,url, new JsonCallback<List<UserInfo>>() {
            @Override
            public List<UserInfo> parseResponse(String response) throws JSONException {
                List<UserInfo> data = null;
                if(response.equals("[]")){
                    data = null;
				}else {
                    data = com.alibaba.fastjson.JSON.parseArray(response, UserInfo.class); 
                    Logger.logError("attention",response);
				}
                return data;
            }

            @Override
            public void onSuccess(List<UserInfo> response) {
            	if (response==null || response.size()==0) {
                    postEvent(new ApiResponses.UserInfoPage(null, 520, XApplication.getAppContext().getString(R.string.no_data)));
				}else {
                    postEvent( new ApiResponses.UserInfoPage(response, 0, null));
                }
            }

            @Override
            public void onError(int code, String error) {
                postEvent( new ApiResponses.UserInfoPage(null, code, error));
            }
        }));
    }
    
    public void getAnnouncements(int page , int pageSize) {
    	// Adds the user's channel id as a third path segment before page and page size, so this
    	// format has five placeholders instead of four.
    	String url = String.format("announce/getAnnounce/%1$s/%2$s/%3$s/%4$d/%5$d",
                XApplication.currentUser.getUserId(),
                XApplication.currentUser.getAccessToken(),
                XApplication.currentUser.getChannelId(),
                page, 
    			pageSize)
                +"?vc=2.3.2&ai=Android";

        sendRequest(new ApiRequest<List<Announce>>(true,true,false,url, new JsonCallback<List<Announce>>() {
            @Override
            public List<Announce> parseResponse(String response) throws JSONException {
                List<Announce> data = null;
                if (response.equals("[]")) {
                    data = null;
                }else {
                	data = com.alibaba.fastjson.JSON.parseArray(response,
                            Announce.class);
                }
                return data;
            }

            @Override
            public void onSuccess(List<Announce> response) {
            	if (response==null || response.size()==0) {
                    postEvent(new ApiResponses.AnnounceListResponse(null, 520, XApplication.getAppContext().getString(R.string.no_data)));
				}else {
					Log.i("Announce", response.toString());
                    postEvent( new ApiResponses.AnnounceListResponse(response, 0, null));
                }
            }

            @Override
            public void onError(int code, String error) {
                postEvent( new ApiResponses.AnnounceListResponse(null, code, error));
            }
        }));
    }

	/**
	 * 获取系统参数
	 */
	public void loadSystemParams() {
		sendRequest(new ApiRequest<ArrayList<SystemPrama>>(true, true, false, "app/commonParameter/all?vc=2.3.2&ai=Android" , new JsonCallback<ArrayList<SystemPrama>>() {
			@Override
			public ArrayList<SystemPrama> parseResponse(String response){
				ArrayList<SystemPrama> data = null;
				// A null or empty body leaves data null, and onSuccess then applies nothing, so
				// appConfig keeps whatever values it already held.
				if (!TextUtils.isEmpty(response)) {
                	data = (ArrayList<SystemPrama>)com.alibaba.fastjson.JSON.parseArray(response,
							SystemPrama.class); 
                }
				return data;

			}

			@Override
			public void onSuccess(ArrayList<SystemPrama> response) {
				if(response!=null){
					for (int i = 0; i < response.size(); i++) {
						SystemPrama prama = response.get(i);
						// Each parameter is matched by its exact name. Unknown names are ignored,
						// and a name that appears twice leaves the later value in appConfig.
						switch (prama.getName()) {
							case "announcement":

								XApplication.appConfig.announcementNotes = prama.getNotes();
								XApplication.appConfig.announcementValue = prama.getValue();
								break;

							case "diamond2ShowBin":
								// The conversion rates and Restrictions are parsed from text, so
								// their values must be numeric. A value that Float.parseFloat or
								// Integer.parseInt rejects throws from inside the loop, and the
								// remaining parameters are not applied.
								XApplication.appConfig.diamondToShowBin = Float.parseFloat(prama.getValue());
								break;

							case "showBin2RMB":
								XApplication.appConfig.showBinToRmb = Float.parseFloat(prama.getValue());
								break;
							case "showBin2Diamond":
								XApplication.appConfig.showBinToDiamond = Float.parseFloat(prama.getValue());
								break;
							case "rmb2Diamonds":
								XApplication.appConfig.rmbToDiamonds = Float.parseFloat(prama.getValue());

								break;

		    				case "Restrictions":

			    				XApplication.appConfig.restrictions = Integer.parseInt(prama.getValue());
			    				break;
			    				
		    				// The action switches are stored as raw strings, without parsing.
		    				case "ActionSwitchTI":
	    				
	    						XApplication.appConfig.actionSwitchTI =  prama.getValue();
	    						break;

		    				case "ActionSwitchCZ":

    							XApplication.appConfig.actionSwitchCZ =  prama.getValue();
    							break;
							default:
								break;
						}
					}
				}


			}

			@Override
			public void onError(int code, String error) {
			}
		}));
	}

}
