/*
 * Popup list with two modes, chosen by the constructor. The four-argument constructor builds a
 * title menu: addItem and clearItems mark needsRefresh, and the next showAbove or showJustAbove
 * rebuilds the list adapter from items. A click there dismisses the popup and reports the
 * MenuItem. The six-argument constructor builds a song list backed by PopWindowAdapter; it
 * forwards clicks by position to OnPopItemClickListener and stays open. Both show methods measure
 * the content and center it horizontally over the anchor, above it.
 */
package com.obnovan.danmeng.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.adapter.PopWindowAdapter;
import com.obnovan.danmeng.bean.PopBean;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.util.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class ItemPopupWindow extends PopupWindow {
    private Context context;
    private OnPopItemClickListener popListener;
    private OnTitleItemClickListener titleListener;
    private View contentView;
    private ListView listView;
    private PopWindowAdapter songAdapter; //歌单适配器
    protected final int margin = 10;
    private List<PopBean> songs;

    private int screenWidth, screenHeight;
    /**
     * ListView的Adapter是否需要初始化的标识
     */
    private boolean needsRefresh;

    // 弹出位置
    private Rect anchorRect = new Rect();
    /**
     * Reused buffer that getLocationOnScreen fills with the anchor's screen x and y.
     */
    private final int[] location = new int[2];
    private int gravity = Gravity.NO_GRAVITY;
    /**
     * Title-menu entries; the adapter reads straight from this list, so positions in it match list
     * positions.
     */
    private ArrayList<MenuItem> items = new ArrayList<MenuItem>();

    /**
     * The contentView argument is replaced by the inflated title_popup layout; width and height go
     * to PopupWindow as given.
     */
    public ItemPopupWindow(Context context, View contentView, int width, int height) {
        super();

        this.context = context;
        this.contentView = contentView;
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);

        screenWidth = AppUtils.getScreenWidth(this.context);
        screenHeight = AppUtils.getScreenHeight(this.context);

        setWidth(width);
        setHeight(height);
        setBackgroundDrawable(new BitmapDrawable());
        initTitleList();
    }

    /**
     * songs must not be null. The contentView argument is replaced by the inflated songlist_popup
     * layout.
     */
    public ItemPopupWindow(Context context,OnPopItemClickListener popListener, View contentView, List<PopBean> songs, int width,
                           int height) {
        super();

        this.context = context;
        this.popListener = popListener;
        this.contentView = contentView;
        this.songs = songs;
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);

        screenWidth = AppUtils.getScreenWidth(this.context);
        screenHeight = AppUtils.getScreenHeight(this.context);

        setWidth(width);
        setHeight(height);
        setBackgroundDrawable(new BitmapDrawable());
        initSongList();
    }

    /**
     * 初始化歌单View
     */
    private void initSongList() {
        contentView = LayoutInflater.from(context).inflate(
                R.layout.songlist_popup, null);
        setContentView(contentView);
        listView = contentView.findViewById(R.id.song_list);
        // An empty song list leaves the ListView without an adapter, so nothing is shown.
        if (listView != null && songs.size() != 0) {
            songAdapter = new PopWindowAdapter(context, songs, false);
            listView.setAdapter(songAdapter);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (popListener != null) {
                    popListener.onPopItemClick(view, position);
                }
            }
        });
    }


    private void initTitleList() {
        // 加载popupWindow列表布局
        this.contentView = LayoutInflater.from(this.context).inflate(
                R.layout.title_popup, null);
        setContentView(contentView);

        this.listView = contentView.findViewById(R.id.title_list);

        // 添加popupWindow列表项的监听处理
        this.listView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> adaptView, View view,
                                            int position, long id) {
                        // The popup is dismissed before the callback, and the item is read from
                        // the live items list by position.
                        dismiss();
                        if (titleListener != null) {
                            titleListener.onTitleItemClick(items.get(position), position);
                        }
                    }
                });
    }

    /**
     * Example: anchor at (100, 800), 200 wide, with content measuring 160x300. x = 100 + 100 - 80
     * = 120 and y = 800 - 300 - 210 = 290.
     */
    public void showAbove(View v) {
        // Measuring first gives getMeasuredWidth and getMeasuredHeight real values; UNSPECIFIED
        // lets the content take its natural size.
        contentView.measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);
        v.getLocationOnScreen(location);
        anchorRect.set(location[0], location[1], location[0] + v.getWidth(),
                location[1] + v.getHeight());

        // The adapter is rebuilt before showing, so items added since the last show appear.
        if (this.needsRefresh) {
            refreshAdapter();
        }
        this.showAtLocation(v, gravity, location[0] + v.getWidth() / 2
                        - this.contentView.getMeasuredWidth() / 2,
                location[1] - this.contentView.getMeasuredHeight() - 210); //显示在控件上方，水平居中
    }

    /**
     * Same placement as showAbove, but with a 15-pixel gap instead of 210: with the numbers above,
     * y = 800 - 300 - 15 = 485.
     */
    public void showJustAbove(View v) {
        contentView.measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);
        v.getLocationOnScreen(location);
        anchorRect.set(location[0], location[1], location[0] + v.getWidth(),
                location[1] + v.getHeight());

        if (this.needsRefresh) {
            refreshAdapter();
        }
        this.showAtLocation(v, gravity, location[0] + v.getWidth() / 2
                        - this.contentView.getMeasuredWidth() / 2,
                location[1] - this.contentView.getMeasuredHeight() - 15); //显示在控件上方，水平居中
    }


    // 刷新列表,设置表头数据、点击监听等
    private void refreshAdapter() {
        // Each refresh sets a new adapter over items and replaces whatever adapter the list had,
        // including the song adapter if addItem is used in song mode.
        this.needsRefresh = false;
        // 刷新列表
        this.listView.setAdapter(new BaseAdapter() {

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
                return position;
            }

            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                TextView tv_titleitem;
                // A recycled view is reused as-is; only a new TextView gets the style set up.
                if (convertView == null) {
                    tv_titleitem = new TextView(context);
                    tv_titleitem.setTextColor(Color.parseColor("#1d2a33"));
                    tv_titleitem.setTextSize(14);
                    tv_titleitem.setGravity(Gravity.CENTER);
                    tv_titleitem.setPadding(0, 10, 0, 10);
                    tv_titleitem.setSingleLine(true);
                } else {
                    tv_titleitem = (TextView) convertView;
                }
                MenuItem menuItem = items.get(position);
                // Title and icon are bound on every call, because a recycled view still carries
                // the values of another row.
                tv_titleitem.setText(menuItem.title);
                tv_titleitem.setCompoundDrawablePadding(10);
                // The icon goes to the left of the text at its intrinsic size; a null icon leaves
                // none.
                tv_titleitem.setCompoundDrawablesWithIntrinsicBounds(
                        menuItem.icon, null, null, null);
                return tv_titleitem;
            }

        });
    }

    // 插入标题项目
    public void addItem(MenuItem item) {
        // A null item is ignored and leaves the refresh flag unchanged.
        if (item != null) {
            this.items.add(item);
            this.needsRefresh = true;
        }
    }

    public void clearItems() {
        // Clearing an already empty list does not force a rebuild.
        if (!items.isEmpty()) {
            this.items.clear();
            this.needsRefresh = true;
        }
    }

    public MenuItem getItem(int i) {
        // An out-of-range index returns null instead of throwing.
        if (i >= 0 && i < items.size())
            return items.get(i);
        else
            return null;
    }

    public void setTitleListener(OnTitleItemClickListener titleListener) {
        this.titleListener = titleListener;
    }

    public static interface OnTitleItemClickListener { // 点击列表项目处理接口
        void onTitleItemClick(MenuItem item, int position);
    }

    public static interface OnPopItemClickListener {
        void onPopItemClick(View itemView, int position);
    }

}
