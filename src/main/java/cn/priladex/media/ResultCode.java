package cn.priladex.media;

/**
 *</br>
 * Result code used in callback functions on operation success or error.<br/>
 **/
public class ResultCode {
	/**</br>normal exception code.</br>*/
	public static final int NONE  = 0;
	/**</br>http response 401.</br>*/
	public static final int UNAUTHORIZED  = 401;
	/**</br>http response 404.</br>*/
	public static final int NOT_FOUND  = 404;
	/**</br>http response 405.</br>*/
	public static final int METHOD_NOT_ALLOWED  = 405;
	/**</br>http response 503.</br>*/
	public static final int SERVICE_UNAVAILABLE  = 503;
	/**</br>http response 504.</br>*/
	public static final int GATEWAY_TIMEOUT  = 504;
	/**</br>http response 505.</br>*/
	public static final int VERSION_NOT_SUPPORTED = 505;
	/**</br>http response 506.</br>*/
	public static final int VARIANT_NEGOTIATION_FAILED = 506;
	/**</br>http response 507.</br>*/
	public static final int INSUFFICIENT_STORAGE = 507;
	/**</br>http response 508.</br>*/
	public static final int LOOP_DETECTED = 508;
	/**</br>room is not open.</br>*/
	public static final int ROOM_NOT_OPEN  = 601;
	/**</br>room is locked.</br>*/
	public static final int ROOM_LOCKED  = 602;
	/**</br>device error.</br>*/
	public static final int DEVICE_ERROR = 700;
	/**</br>authentication failed.</br>*/
	public static final int AUTH_FAILED  = 800;
	/**</br>user not found.</br>*/
	public static final int USER_NOT_FOUND  = 801;
	/**</br>user kicked out.</br>*/
	public static final int USER_KICKED  = 802;
	/**</br>permission denied.</br>*/
	public static final int PERMISSION_DENIED  = 803;
	/**</br>publish failed.</br>*/
	public static final int PUBLISH_FAILED  = 804;

	/**</br>operation succeeded.</br>*/
	public static final int SUCCESS  = 0;	
	/**</br>initialization failed.</br>*/
	public static final int INIT_FAILED   = 1000;
	/**</br>engine error.</br>*/
	public static final int ENGINE_ERROR  = 1001;
	/**</br>connect to server failed.</br>*/
	public static final int CONNECT_FAILED  = 1002;
	/**</br>user login failed.</br>*/
	public static final int LOGIN_FAILED  = 1003;
	/**</br>media related error code.</br>*/
	public static final int MEDIA_ERROR  = 1004;
	/**</br>connection to server error occurs.</br>*/
	public static final int NETWORK_ERROR  = 1005;
	/**</br>connection or request timeout.</br>*/
	public static final int TIMEOUT_ERROR  = 1006;
	/**</br>parameter def is not correct.</br>*/
	public static final int PARAM_ERROR  = 1007;
	/**</br>operation improper at current state.</br>*/
	public static final int STATE_ERROR  = 1008;
	/**</br>resource fetch error.</br>*/
	public static final int RESOURCE_ERROR  = 1009;
	/**</br>error occurs on server.</br>*/
	public static final int SERVER_ERROR  = 1011;
	/**</br>room error.</br>*/
	public static final int ROOM_ERROR  = 1014;
	/**</br>render module error.</br>*/
	public static final int RENDER_ERROR  = 1015;
	/**</br>capture module error.</br>*/
	public static final int CAPTURE_ERROR  = 1016;
	/**</br>codec module error.</br>*/
	public static final int CODEC_ERROR  = 1017;
	/**</br>stream relative error.</br>*/
	public static final int STREAM_ERROR  = 1018;
	/**</br>device busy, have been used by other programs.</br>*/
	public static final int DEVICE_BUSY  = 1019;
	/**</br>device missing.</br>*/
	public static final int DEVICE_MISSING  = 1020;
	/**</br>device not supported.</br>*/
	public static final int DEVICE_UNSUPPORTED  = 1021;
	/**</br>video displaying quality parameter error.</br>*/
	public static final int QUALITY_ERROR  = 1025;
	/**</br>capability not supported.</br>*/
	public static final int CAPABILITY_ERROR  = 1026;
	/**</br>option error.</br>*/
	public static final int OPTION_ERROR  = 1027;
	/**</br>unknown error.</br>*/
	public static final int UNKNOWN_ERROR  = 1028;
}
