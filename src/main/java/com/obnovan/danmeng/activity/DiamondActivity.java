/*
 * Lets the user buy diamonds with WeChat Pay or Alipay and shows the current diamond balance. On
 * start it registers for EventBus events, then asks for the price list and the user's balance; the
 * results come back through the onEventMainThread handlers, which fill the list and the balance
 * text. Tapping a package stores its count and price in shared fields and opens a popup for
 * choosing WeChat or Alipay. Each payment runs on a background thread. Alipay results return to
 * the UI thread through payHandler, which reports a purchase to the server; the resulting success
 * event triggers a balance refresh and the final toast.
 */
package com.obnovan.danmeng.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alipay.sdk.app.PayTask;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.bean.Diamond;
import com.obnovan.danmeng.bean.User;
import com.obnovan.danmeng.network.ApiResponses;
import com.obnovan.danmeng.network.DiamondModel;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.pay.PayResult;
import com.obnovan.danmeng.pay.PayUtils;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.obnovan.danmeng.presenter.impl.AccountPresenter;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.wxapi.MD5;
import com.obnovan.danmeng.wxapi.Util;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import io.rong.eventbus.EventBus;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;

/**
 * Needs XApplication.currentUser to be set before onCreate, because the balance request, the help
 * URL and the order numbers all read its user id.
 */
public class DiamondActivity extends BaseActivity {

    private ListView diamondList;
    private DiamondAdapter adapter;
    private List<Diamond> diamonds = new ArrayList<Diamond>();
    private TextView remainDiamondText;
    TextView titleView;
    private TextView problemView;
    String orderInfo;
    String orderNo;
    /**
     * Static so code outside this instance can read the package being bought; it is overwritten on
     * every list tap and read again when the payment completes.
     */
    public static int selectedDiamonds;
    public static double selectedPrice;
    PayReq req;
    final IWXAPI msgApi = WXAPIFactory.createWXAPI(DiamondActivity.this, null);
    /**
     * Holds the tags of the WeChat unified-order response, keyed by tag name; it is null if the
     * response could not be parsed.
     */
    Map<String,String> resultunifiedorder;
    /**
     * Accumulates signing strings and signatures across WeChat payments for debugging; it is
     * appended to and never reset.
     */
    StringBuffer sb;
    /**
     * Price in hundredths, as WeChat expects; set on each WeChat tap before the order XML is built
     * from it.
     */
    int totalFee;
    private MaterialDialog loadingDialog;
    /**
     * Set when the server confirms a purchase, so that the next balance update also closes the
     * loading dialog and shows the success toast, then cleared.
     */
    private boolean paySuccess;
    int giftDiamonds;
    private View payWayView;
    private PopupWindow payPopup;
    /**
     * These three are set after each WeChat request is built and are public static so they can be
     * read without a reference to this activity.
     */
    public static String outTradeNo;
    public static String prepayId;
    public static String attach;

    @Override
    protected BasePresenter createPresenter() {
        // Returns whatever newPresenter builds, so overriding newPresenter changes the presenter
        // this activity uses.
        return newPresenter();
    }

    protected AccountPresenter newPresenter() {
        return new AccountPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_me_diamond);
        diamondList = (ListView) findViewById(R.id.listview);
        remainDiamondText = (TextView) findViewById(R.id.me_diamond_tv_remain);
        problemView = (TextView) findViewById(R.id.tvProblem);
        problemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent localIntent = new Intent(DiamondActivity.this,
                        AdvertisementActivity.class);
                // The help page URL carries the current user's id and access token as query
                // parameters, filled by positional format arguments 1 and 2.
                String url = String.format("http://api.liveshow.example/appService/app/h5Request/commonProblem?userId=%1$s&accessToken=%2$s",
                        XApplication.currentUser.getUserId(),
                        XApplication.currentUser.getAccessToken());
                localIntent.putExtra("content_url", url
                        + "&vc=2.3.2&ai=Android");
                localIntent.putExtra("title", getString(R.string.diamond_recharge_problem));
                startActivity(localIntent);
            }
        });

        payWayView = getLayoutInflater().inflate(R.layout.payway_style, null);
        // The popup fills the screen width at a fixed height of 390 pixels and is created only
        // once; the item click handler shows it again and rebinds its buttons each time.
        payPopup = new PopupWindow(payWayView,
                ViewGroup.LayoutParams.MATCH_PARENT, 390);
        payPopup.setFocusable(false);//触点穿透
        // On older Android versions a PopupWindow needs a background drawable before its touch
        // flags take effect.
        payPopup.setBackgroundDrawable(new BitmapDrawable());
        payPopup.setOutsideTouchable(false); //点击不消失

        // Registered before the two requests below are made so their responses are delivered here;
        // it is unregistered in onDestroy.
        EventBus.getDefault().register(this);

        // The list stays empty until a DiamondPriceList event reaches onEventMainThread.
        DiamondModel.getInstance().loadDiamondPrice(3);

        // The balance arrives later as a UserInfoHolder event; paySuccess is false at this point,
        // so only the balance text is updated.
        UserManager.getInstance().fetchBalanceById(
                XApplication.currentUser.getUserId());

        initDefaultBackButton();
        setTitleText(getString(R.string.my_diamond));

        // A single PayReq is reused for every WeChat payment, and fillpayRequest overwrites all of
        // its fields each time.
        req = new PayReq();
        sb=new StringBuffer();


        diamondList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Recharge is allowed only when the config switch is present and not "0";
                // otherwise the user just gets a maintenance toast.
                if(XApplication.appConfig.actionSwitchCZ!=null&&!XApplication.appConfig.actionSwitchCZ.equals("0")){
                    final Diamond item = (Diamond) parent.getItemAtPosition(position);
                    payPopup.setAnimationStyle(R.style.sendgift_style);
                    if (payPopup.isShowing()) {
                        payPopup.dismiss();
                    }
                    payPopup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
                    ImageView mWeixinpay = (ImageView) payWayView.findViewById(R.id.iv_weixinpay);
                    ImageView mAlipay = (ImageView) payWayView.findViewById(R.id.iv_alipay);
                    TextView mCancel = (TextView) payWayView.findViewById(R.id.tvCancel);
                    // The selected package is copied into fields because both payment paths read
                    // these values later, on other threads or in the result handler.
                    selectedDiamonds = item.getDiamondsNum();
                    selectedPrice = item.getPayNum();
                    giftDiamonds = item.getGiftDiamonds();

                    mWeixinpay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Math.round absorbs floating-point error: for a price of 0.1, 0.1*100
                            // gives 10.000000000000002, which rounds to 10 rather than depending
                            // on truncation.
                            totalFee=(int)Math.round(selectedPrice*100);


                            // The HTTP call runs off the main thread because Android does not
                            // allow network access on the UI thread; msgApi.sendReq is called from
                            // this thread too.
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    String url = String.format("https://api.mch.weixin.qq.com/pay/unifiedorder");
                                    String entity = buildUnifiedOrderXml();
                                    Log.e("orion", entity);
                                    byte[] buf = Util.httpPost(url, entity);
                                    String content = buf == null ? "" : new String(buf);
                                    Log.e("orion", content);
                                    Map<String, String> xml = DiamondActivity.this.parseXml(content);
                                    resultunifiedorder=xml;
                                    // Must run before prepayId is read on the next lines, since it
                                    // copies prepay_id from the parsed response into req.
                                    fillpayRequest();
                                    outTradeNo=generateOutTradeNo();
                                    prepayId=req.prepayId;
                                    attach="diamonds:"+selectedDiamonds;
                                    msgApi.sendReq(req);
                                }
                            }.start();

                            payPopup.dismiss();
                        }
                    });
                    mAlipay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pay();
                            payPopup.dismiss();
                        }
                    });
                    mCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            payPopup.dismiss();
                        }
                    });
                }else{
                    AppUtils.showToast(XApplication.getAppContext(), getString(R.string.system_maintenance));
                }

            }
        });
    }

    /**
     * Builds the order number as user id + 15 characters: the 10-character MMddHHmmss timestamp
     * followed by the start of a random int's decimal text, which may begin with a minus sign. For
     * example, a random int of 1834567890 contributes "18345".
     */
    public String generateOutTradeNo() {
        SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss", Locale.getDefault());
        String nowTime = (format.format(new Date()) + new Random().nextInt())
                .substring(0, 15);

        Log.i("getOutTradeNo", XApplication.currentUser.getUserId() + nowTime);

        return XApplication.currentUser.getUserId() + nowTime;
    }
    /**
     * Joins each pair as name=value& in list order, adds the key, then returns the uppercase hex
     * MD5 of the result. The signature therefore depends on the order of the list, so callers add
     * pairs in key order.
     */
    private String signParams(List<NameValuePair> params) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            builder.append(params.get(i).getName());
            builder.append('=');
            builder.append(params.get(i).getValue());
            builder.append('&');
        }
        builder.append("key=")
                .append("YOUR_WECHAT_API_KEY");

        String md5 = MD5.getMessageDigest(builder.toString().getBytes()).toUpperCase();
        Log.e("orion", md5);
        return md5;
    }

    /**
     * Works the same as signParams but also writes the string being signed into sb.
     */
    private String signParamsForLog(List<NameValuePair> params) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            builder.append(params.get(i).getName());
            builder.append('=');
            builder.append(params.get(i).getValue());
            builder.append('&');
        }
        builder.append("key=");
        builder.append("YOUR_WECHAT_API_KEY");

        sb.append("sign str\n" + builder.toString() + "\n\n");

        String md5 = MD5.getMessageDigest(builder.toString().getBytes()).toUpperCase();
        Log.e("orion", md5);
        return md5;
    }

    /**
     * Wraps each pair as <name>value</name> inside one <xml> root, in list order; for example
     * ("total_fee","600") becomes <total_fee>600</total_fee>. Values are inserted as they are,
     * without escaping.
     */
    private String buildXml(List<NameValuePair> params) {
        StringBuilder builder = new StringBuilder();
        builder.append("<xml>");
        for (int i = 0; i < params.size(); i++) {
            builder.append("<" + params.get(i).getName() + ">");
            builder.append(params.get(i).getValue());
            builder.append("</" + params.get(i).getName() + ">");
        }
        builder.append("</xml>");
        Log.e("orion", builder.toString());
        return builder.toString();
    }

    /**
     * Flattens one level of XML into a map of tag name to text for every start tag except the root
     * "xml". If a tag repeats, its later value replaces the earlier one. Any parse error is
     * logged, and the method returns null instead of a partial map.
     */
    public Map<String,String> parseXml(String xml) {
        Map<String, String> map = null;
        try {
            map = new HashMap<String, String>();
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                // getName is read for every event but is only used for START_TAG, where it is the
                // element name.
                String name = parser.getName();
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:

                        break;
                    case XmlPullParser.START_TAG:

                        if ("xml".equals(name) == false) {
                            // nextText reads the element's text and moves the parser to its end
                            // tag, so the following next() moves on to the next sibling.
                            map.put(name, parser.nextText());
                        }
                        break;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            Log.e("orion",e.toString());
            map = null;
        }
        return map;
    }

    /**
     * Returns the MD5 hex of a random number from 0 to 9999 in decimal, used as a nonce for the
     * WeChat order and the client request.
     */
    private String randomNonce() {
        String randomStr = String.valueOf((new Random()).nextInt(10000));
        return MD5.getMessageDigest(randomStr.getBytes());
    }
    /**
     * Integer division truncates, so 1700000000999 ms becomes 1700000000 s.
     */
    private long currentTimeSeconds() {
        long currentTimeStamp = System.currentTimeMillis();
        return currentTimeStamp / 1000L;
    }
    /**
     * Returns the MD5 hex of a random long, used as the trade number in the unified order.
     */
    private String randomTradeId() {
        String randomStr = String.valueOf((new Random()).nextLong());
        return MD5.getMessageDigest(randomStr.getBytes());
    }
    /**
     * Builds the signed unified-order XML for the current totalFee. Any exception is swallowed and
     * null is returned, in which case the caller posts null as the request body.
     */
    private String buildUnifiedOrderXml() {
        String ret = null;
        try {
            StringBuffer unifiedXml;
            String nonce = randomNonce();
            unifiedXml = new StringBuffer();
            unifiedXml.append("</xml>");
            List<NameValuePair> packageEntity = new LinkedList<NameValuePair>();
            packageEntity.add(new BasicNameValuePair("appid", ""));
            packageEntity.add(new BasicNameValuePair("body", "weixin"));
            packageEntity.add(new BasicNameValuePair("", ""));
            packageEntity.add(new BasicNameValuePair("nonce_str", nonce));
            packageEntity.add(new BasicNameValuePair("notify_url", "http://203.0.113.10/test"));
            packageEntity.add(new BasicNameValuePair("out_trade_no", randomTradeId()));
            packageEntity.add(new BasicNameValuePair("spbill_create_ip", ""));
            packageEntity.add(new BasicNameValuePair("total_fee", totalFee+""));
            packageEntity.add(new BasicNameValuePair("trade_type", "APP"));

            // The signature is computed before the sign pair is added, so the sign is not included
            // in its own digest.
            String sign = signParams(packageEntity);
            packageEntity.add(new BasicNameValuePair("sign", sign));

            String entity = buildXml(packageEntity);
            ret = entity;
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Fills the reusable PayReq for the WeChat client from the unified-order response, with a
     * fresh nonce and a timestamp in seconds. It then signs six fields added in alphabetical key
     * order. It requires resultunifiedorder to be set first.
     */
    private void fillpayRequest(){
        req.appId = "";
        req.partnerId = "";
        req.prepayId = resultunifiedorder.get("prepay_id");
        req.packageValue = "Sign=WXPay";
        req.nonceStr = randomNonce();
        req.timeStamp = String.valueOf(currentTimeSeconds());

        List<NameValuePair> signParams = new LinkedList<NameValuePair>();
        signParams.add(new BasicNameValuePair("appid", req.appId));
        signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
        signParams.add(new BasicNameValuePair("package", req.packageValue));
        signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
        signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
        signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));
        req.sign=signParamsForLog(signParams);

        sb.append("sign\n" + req.sign + "\n\n");
    }

    /**
     * Builds the Alipay order string, RSA-signs it, appends the URL-encoded signature and the sign
     * type, and runs PayTask.pay on a new thread because that call blocks. The result is posted to
     * payHandler with SDK_PAY_FLAG.
     */
    public void pay(){
        // 获取商家的AppId,合作者身份(partner),安全校验码(key)
        if (TextUtils.isEmpty("")
                || TextUtils.isEmpty("")
                || TextUtils.isEmpty("")) {
            // This dialog's confirm button closes the activity, and the method returns without
            // creating an order.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.warning))
                    .setMessage(getString(R.string.need_to_configure))
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialoginterface,
                                            int i) {

                            finish();
                        }
                    }).show();
            return;
        }
        // 生成订单信息
        if(giftDiamonds==0){
            // The order body mentions gift diamonds only when the package includes some; the price
            // goes in as the double's text, so 6 becomes "6.0".
            orderInfo = buildAlipayOrderInfo(getString(R.string.diamond), getString(R.string.buy) + selectedDiamonds + getString(R.string.diamond), selectedPrice + "");
        }else{
            orderInfo = buildAlipayOrderInfo(getString(R.string.diamond), getString(R.string.buy) + selectedDiamonds + getString(R.string.gift_diamond) + giftDiamonds + getString(R.string.diamond), selectedPrice + "");
        }
        // 对订单做RSA 签名
        String sign = signRsa(orderInfo);
        Log.i("pay sign beore",  sign + "");
        try {
            // 仅需对sign 做URL编码
            sign = URLEncoder.encode(sign, "UTF-8");
            Log.i("pay sign after",  sign + "");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // 完整的符合支付宝参数规范的订单信息
        final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + signTypeParam();

        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(DiamondActivity.this);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(payInfo);

                Message msg = new Message();
                // The result string is sent to payHandler so that it is parsed and shown on the UI
                // thread, not on this worker thread.
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                payHandler.sendMessage(msg);
            }
        };
        // 异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;
    /**
     * Takes a View so it can serve as a click callback. It runs Alipay's account check on a worker
     * thread and sends the boolean to payHandler with SDK_CHECK_FLAG.
     */
    public void check(View v) {
        Runnable checkRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask payTask = new PayTask(DiamondActivity.this);
                // 调用查询接口，获取查询结果
                boolean isExist = payTask.checkAccountIfExist();
                Message msg = new Message();
                msg.what = SDK_CHECK_FLAG;
                msg.obj = isExist;
                payHandler.sendMessage(msg);
            }
        };
        Thread checkThread = new Thread(checkRunnable);
        checkThread.start();
    }

    /**
     * Calls PayTask on the current thread and toasts the SDK version it reports.
     */
    public void showPayInfo() {
        PayTask alipay = new PayTask(this);
        String version = alipay.getVersion();
        Toast.makeText(this, version, Toast.LENGTH_SHORT).show();
    }

    /**
     * Created as a field while the activity is constructed on the main thread, so it is bound to
     * the main looper and handleMessage runs on the UI thread.
     */
    private Handler payHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    PayResult payResult = new PayResult((String) msg.obj);
                    payResult.parse();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为“9000”则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        if (loadingDialog == null) {
                            loadingDialog = AppUtils.createLoadingDialog(DiamondActivity.this, R.string.loading);
                        }
                        // The dialog stays open until the BuyDiamondsSuccess then UserInfoHolder
                        // events arrive and onEventMainThread dismisses it.
                        loadingDialog.show();
                        // orderNo is the one that buildAlipayOrderInfo generated for this payment;
                        // it is passed in two argument positions.
                        UserManager.getInstance().buyDiamonds(1, selectedDiamonds, orderNo, selectedPrice, resultStatus, orderNo, "alipay");
                    } else {
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        // "8000"代表支付结果还在等待确认
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(DiamondActivity.this,
                                    getString(R.string.pay_result_is_confirmed), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(DiamondActivity.this,
                                    getString(R.string.pay_failure), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }
                case SDK_CHECK_FLAG: {

                    // For the account check, msg.obj holds a Boolean, and its text is appended to
                    // the message.
                    Toast.makeText(DiamondActivity.this,
                            getString(R.string.check_the_result_as_follows) + msg.obj,
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                    break;
            }
        };
    };

    /**
     * Builds Alipay's key="value" order string joined with &. As a side effect it sets the orderNo
     * field to a new number from generateOutTradeNo, which the result handler later reports to the
     * server.
     */
    public String buildAlipayOrderInfo(String title, String body, String price){
        // 签约合作者身份ID
        orderNo = generateOutTradeNo();
        String orderInfo = "partner=" + "\"" + "YOUR_PARTNER_ID" + "\"";
        orderInfo += "&out_trade_no=" + "\"" + orderNo + "\"";
        orderInfo += "&subject=" + "\"" + title + "\"";
        orderInfo += "&body=" + "\"" + body + "\"";
        orderInfo += "&total_fee=" + "\"" + price + "\"";
        orderInfo += "&notify_url=" + "\"" + "http://notify.msp.hk/notify.htm" + "\"";
        orderInfo += "&service=\"mobile.securitypay.pay\"";
        orderInfo += "&payment_type=\"1\"";
        orderInfo += "&_input_charset" + "=\"utf-8\"";
        orderInfo += "&it_b_pay=\"30m\"";
        orderInfo += "&return_url=\"m.alipay.com\"";
        return orderInfo;
    }
    /**
     * Delegates RSA signing of the order string to PayUtils.sign.
     */
    public String signRsa(String content) {
        return PayUtils.sign(content, "");
    }

    /**
     * Appended after the signature in the pay string to tell Alipay which algorithm was used.
     */
    public String signTypeParam() {
        return "sign_type=\"RSA\"";
    }


    /**
     * Binds each Diamond to a row showing its count, optional gift amount and price.
     */
    private class DiamondAdapter extends BaseAdapter {

        private List<Diamond> items;
        private LayoutInflater inflater;
        private Context context;

        public DiamondAdapter(Context context, List<Diamond> items) {
            this.context = context;
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {

            return items.get(position);
        }

        @Override
        public long getItemId(int position) {

            // Rows have no stable ids, so the position is used as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DiamondViewHolder holder = null;
            // Rows are recycled: a new view is inflated only when none is offered, and its child
            // views are cached in a holder stored in the tag so findViewById runs once per row
            // view.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_diamond, null);
                holder = new DiamondViewHolder();
                holder.diamondNumView = (TextView) convertView.findViewById(R.id.tv_diamond_num);
                holder.giftDiamondView = (TextView) convertView.findViewById(R.id.tv_gift_diamond);
                holder.buyDiamondView = (TextView) convertView.findViewById(R.id.tv_buy_diamond);
                convertView.setTag(holder);
            } else {
                holder = (DiamondViewHolder) convertView.getTag();
            }

            Diamond diamond = items.get(position);
            holder.diamondNumView.setText(String.valueOf(diamond.getDiamondsNum()));
            // The gift label is hidden for packages without a gift and shown again explicitly,
            // because a recycled row may have been used for another package.
            if (diamond.getGiftDiamonds() == 0) {
                holder.giftDiamondView.setVisibility(View.GONE);
            } else {
                holder.giftDiamondView.setVisibility(View.VISIBLE);
                holder.giftDiamondView.setText(getString(R.string.present) + diamond.getGiftDiamonds() + getString(R.string.diamond));
            }

            String num = String.valueOf(diamond.getPayNum());

            holder.buyDiamondView.setText("" + num);

            return convertView;
        }
    }

    static class DiamondViewHolder {
        TextView diamondNumView;
        TextView giftDiamondView;
        TextView buyDiamondView;
    }

    /**
     * Called on the main thread with the loaded price list. A null list keeps whatever adapter is
     * already set, and a new list replaces the adapter entirely.
     */
    public void onEventMainThread(ApiResponses.DiamondPriceList holder) {
        diamonds = holder.diamonds;
        if (diamonds != null) {
            adapter = new DiamondAdapter(this, diamonds);
            diamondList.setAdapter(adapter);
            Log.i("list", diamonds.size() + "");
        }
    }

    /**
     * Updates the balance after every balance response. Only after a confirmed purchase does it
     * also close the loading dialog and show the success toast, clearing paySuccess so that later
     * refreshes stay silent.
     */
    public void onEventMainThread(ApiResponses.UserInfoHolder holder) {
        User user = holder.user;

        remainDiamondText.setText(String.valueOf(user.getDiamondsNum()));

        if (paySuccess) {
            paySuccess = false;
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            // Cleared so the next Alipay success creates a new dialog instead of showing one that
            // was dismissed.
            loadingDialog = null;
            Toast.makeText(this,
                    getString(R.string.pay_success),
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Runs after the server records a purchase. It sets the flag and then requests the balance
     * again, so the UserInfoHolder handler finishes the purchase flow.
     */
    public void onEventMainThread(ApiResponses.BuyDiamondsSuccess holder) {
        paySuccess = true;
        UserManager.getInstance().fetchBalanceById(XApplication.currentUser.getUserId());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate so that EventBus no longer holds this activity
        // after it is destroyed.
        EventBus.getDefault().unregister(this);
    }
}
