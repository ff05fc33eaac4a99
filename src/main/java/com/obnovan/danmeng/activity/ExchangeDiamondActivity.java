/*
 * Lists diamond packages priced in xiubi, shows the user's remaining xiubi, and exchanges xiubi
 * for a chosen package. onCreate registers for EventBus events and then requests the price list
 * and the balance; the answers arrive as DiamondPriceList and UserInfoHolder events. Tapping a row
 * opens a confirmation dialog, whose confirm button calls UserManager.buyDiamonds with a newly
 * built trade number. A BuyDiamondsSuccess event then shows a toast and requests the balance
 * again. The payAmount field links the row tap to that toast.
 */
package com.obnovan.danmeng.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.network.DiamondModel;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.network.ApiResponses.DiamondPriceList;
import com.obnovan.danmeng.network.ApiResponses.BuyDiamondsSuccess;
import com.obnovan.danmeng.network.ApiResponses.UserInfoHolder;
import com.obnovan.danmeng.bean.Diamond;
import com.obnovan.danmeng.bean.User;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.obnovan.danmeng.presenter.impl.AccountPresenter;
import com.obnovan.danmeng.util.AppUtils;

import io.rong.eventbus.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class ExchangeDiamondActivity extends BaseActivity {

    private ListView diamondList;
    private TextView remainXiubiText;
    /**
     * Both are set on each row tap. payNumText holds the price with its fraction cut off, for the
     * dialog message. payAmount holds the full price, for the purchase call and the success toast.
     */
    private String payNumText;
    private double payAmount;

    @Override
    protected BasePresenter createPresenter() {
        return this.newPresenter();
    }

    protected AccountPresenter newPresenter() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_diamond);


        // Registration comes before the two requests, so the events they lead to can reach this
        // activity; it ends in onDestroy.
        EventBus.getDefault().register(this);
        DiamondModel.getInstance().loadDiamondPrice(1);
        UserManager.getInstance().fetchBalanceById(XApplication.currentUser.getUserId());

        initDefaultBackButton();
        setTitleText(getString(R.string.exchange_diamond));

        diamondList = (ListView) findViewById(R.id.listview);
        remainXiubiText = (TextView) findViewById(R.id.me_xiubi_tv_remain);
        View commonQuestionText = findViewById(R.id.tvCommonquestion);
        commonQuestionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens AdvertisementActivity with a help page address and a title. The address
                // carries the current user's id and access token as query parameters, with a fixed
                // suffix appended.
                Intent intent = new Intent(ExchangeDiamondActivity.this, AdvertisementActivity.class);
                String url = String.format("https://api.service.example/appService/app/h5Request/commonProblem?userId=%1$s&accessToken=%2$s",
                        XApplication.currentUser.getUserId(), XApplication.currentUser.getAccessToken());
                intent.putExtra("content_url", url + "&vc=2.3.2&ai=Android");
                intent.putExtra("title", getString(R.string.xiubi_problem));
                startActivity(intent);
            }
        });

    }

    public void onEventMainThread(DiamondPriceList event) {
        // A null list leaves the current list as it is. Otherwise a new adapter replaces the old
        // one, and the item listener is set again.
        if (event.diamonds != null) {
            List<Diamond> diamonds = event.diamonds;
            DiamondAdapter diamondAdapter = new DiamondAdapter(this, diamonds);
            diamondList.setAdapter(diamondAdapter);
            Log.i("list", diamonds.size() + "");
            diamondList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    // getItemAtPosition reads through to DiamondAdapter.getItem, so this is the
                    // Diamond shown in the tapped row.
                    final Diamond diamond = (Diamond) parent.getItemAtPosition(position);
                    payNumText = String.valueOf(diamond.getPayNum());
                    // Cuts the text at the first dot, so a price of 30.0 becomes "30".
                    payNumText = payNumText.substring(0, payNumText.indexOf("."));
                    String diamondNum = String.valueOf(diamond.getDiamondsNum());
                    // Kept in a field so the BuyDiamondsSuccess toast can report the price of the last
                    // chosen package.
                    payAmount = diamond.getPayNum();
                    new AlertDialog.Builder(ExchangeDiamondActivity.this)
                            .setTitle(getString(R.string.prompt))
                            .setMessage(getString(R.string.use) + payNumText + getString(R.string.xiubi) + getString(R.string.exchange) + diamondNum + getString(R.string.diamond1))
                            .setPositiveButton(getString(R.string.Confirm_exchange), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A new trade number is built for each confirmation. payAmount
                                    // is read when the button is pressed, so it is the price of
                                    // the row that opened this dialog.
                                    UserManager.getInstance().buyDiamonds(4, diamond.getDiamondsNum(), getOutTradeNo(), payAmount, "200", null, null);
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            });
        }
    }

    // User id followed by a timestamp and random digits, cut to 15 characters
    private String getOutTradeNo() {
        // The ten characters of MMddHHmmss are kept whole, so the cut keeps the first five
        // characters of the random int's decimal text, with a leading minus sign when the int is
        // negative. The user id is then put in front, so the returned value is longer than 15
        // characters.
        SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss", Locale.getDefault());
        Date date = new Date();
        String key = format.format(date);
        key = key + new Random().nextInt();
        key = key.substring(0, 15);
        Log.i("getOutTradeNo", XApplication.currentUser.getUserId() + key);
        return XApplication.currentUser.getUserId() + key;
    }

    public void onEventMainThread(UserInfoHolder event) {
        // Each UserInfoHolder, including the one requested after a purchase, refreshes the balance
        // label.
        User user = event.user;
        remainXiubiText.setText(String.valueOf(user.getShowBinNum()));
    }

    /**
     * Every BuyDiamondsSuccess is reported as a completed exchange of payAmount. "12.0" is shown as "12".
     * The balance is then requested again so the remaining xiubi label updates.
     */
    public void onEventMainThread(BuyDiamondsSuccess event) {
        UserManager.getInstance().fetchBalanceById(XApplication.currentUser.getUserId());
        String costXiubi = String.valueOf(payAmount);
        costXiubi = costXiubi.substring(0, costXiubi.indexOf("."));
        AppUtils.showToast(ExchangeDiamondActivity.this, getString(R.string.you_have_been_reduced) + costXiubi + getString(R.string.xiubi));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }



    /**
     * Holds a row's two text views, stored as the row view's tag, so a recycled row skips
     * findViewById.
     */
    static class DiamondViewHolder {
        TextView numText;
        TextView priceText;
    }

    /**
     * Adapter over the list given at construction. It is rebuilt for each DiamondPriceList event
     * rather than updated in place.
     */
    private class DiamondAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final Context context;
        private final List<Diamond> diamonds;

        public DiamondAdapter(Context context, List<Diamond> diamonds) {
            this.context = context;
            this.diamonds = diamonds;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return diamonds.size();
        }

        @Override
        public Object getItem(int position) {
            return diamonds.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id. The item listener uses the item itself, not this id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DiamondViewHolder holder;
            // A row is inflated only when there is no view to reuse. A recycled row gets its
            // holder back from its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_xiubi_exchange_diamond, null );
                holder = new DiamondViewHolder();
                holder.numText = (TextView) convertView.findViewById(R.id.tv_diamond_num);
                holder.priceText = (TextView) convertView.findViewById(R.id.tv_buy_diamond);
                convertView.setTag(holder);
            } else {
                holder = (DiamondViewHolder)convertView.getTag();
            }

            Diamond diamond = diamonds.get(position);
            holder.numText.setText(String.valueOf(diamond.getDiamondsNum()));
            // Same cut as in the dialog: 30.0 shows as "30" followed by the xiubi label.
            String price = String.valueOf(diamond.getPayNum());
            price = price.substring(0,price.indexOf("."));
            holder.priceText.setText(price + ExchangeDiamondActivity.this.getString(R.string.xiubi));
            return convertView;
        }
    }
}
