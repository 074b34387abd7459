/*
 * Runs the app's main screen: a pull-to-refresh seller list, a city label, an unread-message badge
 * and buttons that open other screens. On creation it makes sure a storage folder exists, may open
 * a guide screen, opens two SQLite helpers and fills the list from the cached main-page row. For a
 * logged-in user it also starts and binds the chat service. Each location fix decides the city,
 * asking the user when it differs from the saved one, writes city and coordinates to user
 * preferences and then fetches the seller list over HTTP, which replaces both the cache and the
 * adapter. Broadcast receivers keep the badge, the network flag and the reOpen flag current, and
 * reOpen limits the version check in onStart to the first start and to returns after Home or
 * exit-by-back.
 */
package com.example.tuier;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.example.adapter.HomeAdapter;
import com.example.db.ChatSqlite;
import com.example.db.HomeSqlite;
import com.example.etc.IfInternetConnected;
import com.example.etc.InitHomeList;
import com.example.etc.StringOperate;
import com.example.item.HomeItem;
import com.example.my_view.CustomDialog;
import com.example.my_view.CustomProgressDialog;
import com.example.service.ChatService;
import com.example.service.IConnectionStatusCallback;
import com.example.shared_prefs.UserInfoShared;
import com.example.shared_prefs.VersionCodeShared;
import com.example.smack.BindXMPPService;
import com.example.smack.UnBindXMPPService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 程序主界面
 */
public class MainActivity extends FragmentActivity implements IConnectionStatusCallback {

    /**
     * Set in initValues and cleared in onDestroy only while it still points at this instance, so
     * destroying an older instance never wipes a newer one's reference.
     */
    public static MainActivity instance = null;
    private HomeSqlite sellerListSqlite;
    private ChatSqlite chatSqlite;
    private SQLiteDatabase sellerSqlr;
    private SQLiteDatabase sellerSqlw;
    private SQLiteDatabase chatSqlr;
    private ImageView personalCenter;
    private TextView sellerCenter;
    private TextView notice;
    private ImageView startPageImageView;
    private PullToRefreshListView sellerListView;
    private ArrayList<HomeItem> sellerList;
    private HomeAdapter sellerAdapter;
    private UserInfoShared userInfoShared;
    private String userId;
    private ImageView message;
    private TextView search;
    /**
     * Registered for the "news" action in initValues and unregistered only in onDestroy, so the
     * badge keeps updating while the screen is in the background, unlike the receivers bound to
     * onResume and onPause.
     */
    private Event event = new Event();
    private IntentFilter newMsgs = new IntentFilter("news");
    private ChatService chatService;
    private TextView cityTextView;
    private String city;
    private String cityGet;
    /**
     * Together with longitude, these hold the coordinates from the last location fix, the fallback
     * or the city picker; the request URL reads preference values instead, but these fields are
     * passed to InitHomeList.
     */
    private double latitude;
    private double longitude;
    private LocationClient mLocClient;
    /**
     * These codes are matched against resultCode, not requestCode, in onActivityResult;
     * RESULT_CITY also serves as the request code when CityActivity is opened.
     */
    public static final int TYPE_SCREEN = 1; //主界面筛选结果返回码
    public static final int TYPE_LOGIN = 2; //主界面登陆状态返回码
    public static final int RESULT_CITY = 3; //主界面城市结果返回码
    public static final String SHARED_USER_INFO = "userInfo"; //用户信息的preferences
    public static final String SHARED_APP_CACHE = "appCache"; // 程序缓存的preferences
    public static final String VERSION_CODE = "versionCode"; // 版本号的preferences
    /**
     * Value of arg1 that startPageThread posts to handler to hide the splash image.
     */
    private final int MSG_START_PAGE = 1; //启动页屏幕信息
    /**
     * Written by internetStatusReceiver; on a confirmed back-press exit it decides between sending
     * the user to the home screen and ending the process.
     */
    private boolean isNetworkConnect = true;
    /**
     * Starts true so the first onStart checks for updates; onStart clears it, and it is set again
     * by the Home-key receiver or by exiting to the home screen, so the next onStart checks again.
     */
    private boolean reOpen = true;

    /**
     * 程序界面生成方法
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // 百度地图初始化
        SDKInitializer.initialize(getApplicationContext());
        // initValues must run after this, because it looks up every view by id in the inflated
        // layout.
        setContentView(R.layout.activity_main);
        // 初始化程序
        initApp(savedInstanceState);
        // 初始化变量
        initValues();
    }

    /**
     * 在程序启动时检查更新
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Both conditions must hold; when offline, reOpen is still cleared below, so no check
        // happens until the flag is set again.
        if (IfInternetConnected.ifInternetConnected(this) && reOpen) {
            checkVersion();
        }
        reOpen = false;
    }

    /**
     * 刷新未读消息数并注册广播
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Holds only the connectivity action; it is registered here and unregistered in onPause,
        // so network changes are handled only while the screen is in the foreground.
        IntentFilter mFilter = new IntentFilter();
        userId = userInfoShared.getUserId();
        MobclickAgent.onPageStart("ZhuJieMian");
        MobclickAgent.onResume(this);
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

        // With no logged-in user the badge is left in whatever visibility it already had.
        if (StringOperate.notNull(userId)) {
            int newsCount = chatSqlite.getTotalNewChatCount(chatSqlr, userId);
            if (newsCount == 0) {
                notice.setVisibility(View.GONE);
            } else {
                notice.setVisibility(View.VISIBLE);
                notice.setText(newsCount + "");
            }
        }
        // Both receivers are registered on every resume and paired with the unregister calls in
        // onPause.
        registerReceiver(internetStatusReceiver, mFilter);
        this.registerReceiver(this.mHomeKeyEventReceiver, new IntentFilter(
                Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /**
     * 页面失去焦点时候执行
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ZhuJieMian");
        MobclickAgent.onPause(this);
        // Any exception from unregistering is caught and printed, so onPause still completes.
        try {
            unregisterReceiver(internetStatusReceiver);
            unregisterReceiver(mHomeKeyEventReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化程序函数，检查文件夹及引导页
     */
    private void initApp(Bundle savedInstanceState) {
        // mkdir creates only the last path segment, so the folder is made only when its parent
        // already exists.
        File file = new File(StringOperate.TuierPath);
        VersionCodeShared versionCodeShared = new VersionCodeShared(this);
        if (!file.exists()) {
            file.mkdir();
        }
        // Opens the guide screen when the stored version code is below 14; this activity keeps
        // initialising underneath it.
        if (versionCodeShared.getVersionCode() < 14) {
            Intent intent = new Intent(this,
                    GuideViewActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 初始化变量
     */
    private void initValues() {
        instance = this;
        // 初始化用户信息
        userInfoShared = new UserInfoShared(this);
        userId = userInfoShared.getUserId();
        // 数据库相关变量初始化
        sellerListSqlite = new HomeSqlite(this, "home_data_base", null, HomeSqlite.Version);
        chatSqlite = new ChatSqlite(this, "chatdatabase.db", null, ChatSqlite.Version);
        sellerSqlr = sellerListSqlite.getReadableDatabase();
        sellerSqlw = sellerListSqlite.getWritableDatabase();
        chatSqlr = chatSqlite.getReadableDatabase();
        // 控件初始化
        startPageImageView = (ImageView) findViewById(R.id.start_page_img);
        personalCenter = (ImageView) findViewById(R.id.my);
        sellerCenter = (TextView) findViewById(R.id.seller);
        cityTextView = (TextView) findViewById(R.id.city_text);
        notice = (TextView) findViewById(R.id.notice_text);
        sellerListView = (PullToRefreshListView) findViewById(R.id.seller_list);
        message = (ImageView) findViewById(R.id.message);
        search = (TextView) findViewById(R.id.search);
        sellerList = new ArrayList<HomeItem>();
        // The default "上海" is only shown on the label here; nothing is written to preferences
        // until a location fix or city pick.
        city = userInfoShared.getCity();
        if (StringOperate.notNull(city)) {
            cityTextView.setText(city);
        } else {
            cityTextView.setText("上海");
        }
        // Hides the splash image about two seconds later by way of handler.
        startPageThread.start();

        // 绑定监听
        startPageImageView.setOnClickListener(listenerStarpage);
        sellerListView.setOnItemClickListener(listenerItem);
        personalCenter.setOnClickListener(listenerMy);
        sellerCenter.setOnClickListener(listenerSeller);
        cityTextView.setOnClickListener(listenerCity);
        message.setOnClickListener(listenerMsg);
        search.setOnClickListener(listenerSearch);
        sellerListView.setOnRefreshListener(listenerList);

        // 检查GPS是否开启
        @SuppressWarnings("unused")
        boolean ifOpen = Settings.Secure.isLocationProviderEnabled(
                getContentResolver(), LocationManager.GPS_PROVIDER);
        mLocClient = new LocationClient(getApplicationContext());
        mLocClient.registerLocationListener(myListener); //注册监听函数

        // The 3000 ms scan span would keep delivering fixes, but MyLocationListenner stops the
        // client on the first non-null one, so each start() leads to one handled fix and one
        // fetch.
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true); //打开gps
        option.setCoorType("bd09ll"); //设置坐标类型
        option.setScanSpan(3000);
        option.setAddrType("all");
        option.setPriority(2);
        mLocClient.setLocOption(option);

        // 若用户已经登陆
        if (StringOperate.notNull(userId)) {
            // Binding leads to onServiceConnected, which registers this activity as the status
            // callback and logs in when online.
            startService(new Intent(this, ChatService.class));
            BindXMPPService.bindXMPPService(this, serviceConnection);
        }
        // 将默认项添加到列表
        sellerList.add(new HomeItem(HomeItem.TYPE_HOT, ""));
        // 从数据库缓存加载列表
        sellerListSqlite.initList(sellerSqlr, HomeSqlite.MAIN_PAGE, sellerList, this);
        sellerAdapter = new HomeAdapter(this, sellerList);
        sellerListView.setAdapter(sellerAdapter);
        // Location and the "chat" service start only when online; an offline launch shows only the
        // cached list until a pull-to-refresh succeeds.
        if (IfInternetConnected.ifInternetConnected(this)) {
            Intent chatIntent = new Intent();
            mLocClient.start();
            chatIntent.setAction("chat");
            chatIntent.setPackage(getPackageName());
            startService(chatIntent);
        }
        // Paired with the unregister call in onDestroy.
        this.registerReceiver(event, newMsgs);
    }

    /**
     * 获取商家列表的函数
     *
     * @param ifShowProgress 是否弹出等待框
     */
    private void getSellerList(final boolean ifShowProgress) {
        final HttpUtils http = new HttpUtils();
        // Built from preference values, not the latitude and longitude fields, so every caller
        // writes city and coordinates to preferences before calling.
        String url = "http://d.app.example/api1/main/index?city=" + userInfoShared.getCity()
                + "&longitude=" + userInfoShared.getLongitude()
                + "&latitude=" + userInfoShared.getLatitude();
        System.out.println(url);
        // Socket timeout of 20000 ms with one retry after a failure.
        http.configSoTimeout(20000);
        http.configRequestRetryCount(1);
        http.send(HttpRequest.HttpMethod.GET, url,
                new RequestCallBack<String>() {
                    // Created on every request but shown only when ifShowProgress is true; both
                    // success and failure cancel it.
                    private CustomProgressDialog progressDialog;

                    @Override
                    public void onStart() {
                        super.onStart();
                        progressDialog = new CustomProgressDialog(
                                MainActivity.this);
                        if (ifShowProgress) {
                            progressDialog.show();
                        }
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // The refresh indicator and the dialog are ended before parsing, so they
                        // close even when the JSON parse throws.
                        sellerListView.onRefreshComplete();
                        progressDialog.cancel();
                        try {
                            JSONTokener jsonParser = new JSONTokener(responseInfo.result);
                            JSONObject info = (JSONObject) jsonParser.nextValue();
                            boolean success = info.getBoolean("success");
                            // Only a true success flag replaces anything: the MAIN_PAGE table is
                            // reset and the raw response stored as row 1, so the next launch's
                            // initList rebuilds this same list; a false flag keeps the old list
                            // and cache.
                            if (success) {
                                HomeItem item = new HomeItem(HomeItem.TYPE_HOT, "");
                                HomeItem itemMore = new HomeItem(HomeItem.TYPE_MORE, "查看全部");
                                sellerListSqlite.resetTable(
                                        sellerSqlw, HomeSqlite.MAIN_PAGE);
                                sellerListSqlite.insert(sellerSqlw,
                                        1, responseInfo.result,
                                        HomeSqlite.MAIN_PAGE);
                                // Rebuilt layout: the hot header, the items InitHomeList parses
                                // from the response, then a trailing "查看全部" TYPE_MORE item; for
                                // example, five parsed sellers give a list of seven entries.
                                sellerList.clear();
                                sellerList.add(item);
                                new InitHomeList(responseInfo.result, longitude + "", latitude
                                        + "").initHomeList(sellerList);
                                sellerList.add(itemMore);
                                // A new adapter is set on the rebuilt list instead of notifying
                                // the old one.
                                sellerAdapter = new HomeAdapter(
                                        MainActivity.this, sellerList);
                                sellerListView.setAdapter(sellerAdapter);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        sellerListView.onRefreshComplete();
                        progressDialog.cancel();
                    }
                });
    }

    //检查版本更新的方法
    private void checkVersion() {
        final HttpUtils http = new HttpUtils();
        String url = "http://d.app.example/api1/get_newest_version";
        http.send(HttpRequest.HttpMethod.GET, url,
                new RequestCallBack<String>() {
                    private String versionDesc;
                    private String versionUrl;
                    private int versionCode;
                    private String versionName;

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONTokener jsonParser = new JSONTokener(responseInfo.result);
                            JSONObject info = (JSONObject) jsonParser.nextValue();
                            boolean success = info.getBoolean("success");
                            if (success) {
                                // The "data" value is turned back into a string and parsed again
                                // as its own object.
                                JSONTokener jsonParser1 = new JSONTokener(info.get("data").toString());
                                JSONObject dataObject = (JSONObject) jsonParser1.nextValue();
                                versionCode = dataObject.getInt("version_code");
                                versionName = dataObject.getString("version_name");
                                versionDesc = dataObject.getString("desc");
                                versionUrl = dataObject.getString("download_url");
                                // The dialog appears only when the server's version code is
                                // greater than 14, the constant initApp also compares against; for
                                // example, 15 shows it and 14 shows nothing.
                                if (14 < versionCode) {
                                    CustomDialog.Builder customBuilder = new CustomDialog.Builder(MainActivity.this);
                                    customBuilder.setTitle("有新版本可更新！").setMessage("版本名：" + versionName + "\n"
                                            + "更新内容：" + versionDesc)
                                            .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try {
                                                        // The download URL is opened with ACTION_VIEW; if
                                                        // starting it throws, the exception is printed and
                                                        // the dialog is still dismissed.
                                                        Uri uri = Uri.parse(versionUrl);
                                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                        startActivity(intent);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    dialog.dismiss();
                                                }
                                            }).setNegativeButton("忍了", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    Dialog dialog = customBuilder.create();
                                    // Not cancelable, so the user must pick one of the two
                                    // buttons.
                                    dialog.setCancelable(false);
                                    dialog.show();
                                }
                            }
                        } catch (Exception e) {

                        }
                    }

                    // Failures are ignored; the check runs again on the next onStart that finds
                    // reOpen true.
                    @Override
                    public void onFailure(HttpException error, String msg) {
                    }
                });
    }

    /**
     * 程序返回结果处理类
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Switching on resultCode means any child screen that returns TYPE_LOGIN (2) opens the
        // personal center, whatever request started it.
        switch (resultCode) {
            case TYPE_LOGIN:
                Intent intent = new Intent(MainActivity.this,
                        PersonalCenterActivity.class);
                startActivity(intent);
                break;
            case RESULT_CITY:
                // This case needs a non-null data intent whose extras hold "city", "latitude" and
                // "longitude".
                city = data.getExtras().getString("city");
                latitude = data.getExtras().getDouble("latitude");
                longitude = data.getExtras().getDouble("longitude");
                // Labels longer than three characters are cut: "乌鲁木齐市" shows as "乌鲁木..."; three or
                // fewer are shown whole.
                if (city.length() > 3) {
                    cityTextView.setText(city.subSequence(0, 3) + "...");
                } else {
                    cityTextView.setText(city);
                }
                // Preferences are written before getSellerList because the request URL is read
                // from them.
                userInfoShared.setCity(city);
                userInfoShared.setLongitude(longitude + "");
                userInfoShared.setLatitude(latitude + "");
                getSellerList(true);
                break;
            default:
                break;

        }

    }

    /**
     * Static, so it is shared by every instance; it stays true for 2000 ms after the first back
     * press.
     */
    private static Boolean isExit = false;

    //再按一次退出程序
    private void exitByTwoClick() {
        // First press: set the flag, show a toast and schedule a Timer that clears the flag after
        // 2000 ms. A second press inside that window exits.
        if (!isExit) {
            isExit = true;
            Toast.makeText(MainActivity.this, "再按一次返回桌面", Toast.LENGTH_SHORT).show();
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, 2000);
        } else {
            // Online, the app goes to the home screen and sets reOpen so the next onStart checks
            // for updates; offline, it finishes and ends the process.
            if (isNetworkConnect) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                reOpen = true;
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            } else {
                finish();
                System.exit(0);
            }
        }
    }

    /**
     * 监听返回键，删除筛选条件
     */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 keeps a held back key from counting as the second press.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            // The skill filters in the application object are cleared on every handled back press,
            // before the exit logic runs.
            TuierApplication listApplication = (TuierApplication) getApplication();
            listApplication.setSkillName("");
            listApplication.setSkills("");
            exitByTwoClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*
        所有的监听
    */

    //启动页图片监听
    private View.OnClickListener listenerStarpage = new View.OnClickListener() {

        // Setting a listener makes the splash image clickable, so taps on it are consumed instead
        // of reaching the views beneath while it is visible.
        @Override
        public void onClick(View view) {
        }
    };

    //city点击监听
    private View.OnClickListener listenerCity = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(MainActivity.this,
                    CityActivity.class);
            // The result is handled by result code in onActivityResult, so CityActivity must
            // return RESULT_CITY for the city to be applied.
            startActivityForResult(intent, RESULT_CITY);
        }
    };

    //下拉刷新监听
    private PullToRefreshBase.OnRefreshListener2<ListView> listenerList = new PullToRefreshBase.OnRefreshListener2<ListView>() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            // Online, playback in the adapter is stopped and location restarted; the next fix
            // calls getSellerList, which ends the refresh indicator.
            if (IfInternetConnected.ifInternetConnected(MainActivity.this)) {
                sellerAdapter.playerStop();
                mLocClient.start();
            } else {
                // Offline, arg1 1 tells listViewHandler to end the refresh indicator and show the
                // network toast.
                Message msg = new Message();
                msg.arg1 = 1;
                listViewHandler.sendMessage(msg);
            }
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        }
    };

    //列表数据的单项点击监听
    private AdapterView.OnItemClickListener listenerItem = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // 减去下拉刷新的头部
            position = position - 1;
            Intent intent = new Intent(MainActivity.this,
                    SellerHomePageActivity.class);


            // Only seller and "more" items react; the hot header and any other type do nothing.
            switch (sellerList.get(position).getType()) {
                case HomeItem.TYPE_SELLER:
                    if (position <= sellerList.size()) {
                        HomeItem homeItem = sellerList.get(position);
                        if (HomeItem.TYPE_NULL != homeItem.getType()) {
                            String sellerName = homeItem.getNickName();
                            String uid = homeItem.getUid();
                            ((TuierApplication) getApplication()).setHomeItem(homeItem);
                            // Stops adapter playback before leaving the screen.
                            sellerAdapter.playerStop();
                            intent.putExtra("seller_name", sellerName);
                            intent.putExtra("uid", uid);
                            intent.putExtra("from_seller_list", true);
                            startActivity(intent);
                        }
                    }
                    break;
                case HomeItem.TYPE_MORE:
                    Intent intent2 = new Intent(MainActivity.this,
                            HomeActivity.class);
                    // The stored skill name is cleared before the full list screen opens.
                    userInfoShared.setSkillName("");
                    startActivity(intent2);
                    break;
                default:
                    break;
            }
        }
    };

    //个人中心监听
    private View.OnClickListener listenerMy = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(MainActivity.this,
                    PersonalCenterActivity.class);
            startActivity(intent);
        }
    };

    //商家中心监听
    private View.OnClickListener listenerSeller = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(MainActivity.this,
                    SellerCenterActivity.class);
            startActivity(intent);
        }
    };

    //消息中心监听
    private View.OnClickListener listenerMsg = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(MainActivity.this,
                    MessageActivity.class);
            startActivity(intent);
        }
    };

    //搜索框监听
    private View.OnClickListener listenerSearch = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(MainActivity.this,
                    SearchActivity.class);
            startActivity(intent);
        }
    };

    /**
     * 监听在线状态  空方法  保持不删
     */
    @Override
    public void connectionStatusChanged(int connectedState, String reason) {
    }

    /**
     * 监听是否有新消息
     */
    class Event extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The user id is re-read before counting; unlike onResume, this path does not check
            // that a user is logged in.
            userId = userInfoShared.getUserId();
            int count = chatSqlite.getTotalNewChatCount(chatSqlr, userId);
            if (count > 0) {
                notice.setVisibility(View.VISIBLE);
                notice.setText(count + "");
            } else {
                notice.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 判断是否有网络连接
     */
    public BroadcastReceiver internetStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Any other action is ignored.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = manager.getActiveNetworkInfo();

                // A reconnect logs the chat service in again with the stored mobile number, but
                // only while the service is bound and a user is logged in.
                if (activeNetwork != null && activeNetwork.isAvailable()) {
                    isNetworkConnect = true;
                    if (chatService != null){
                        if (StringOperate.notNull(userId)) {
                            chatService.Login(userInfoShared.getUserMobile(),
                                    "CHAT_PASSWORD_PLACEHOLDER");
                        }
                    }
                } else {
                    // A false flag makes the next confirmed back press end the process instead of
                    // going to the home screen.
                    isNetworkConnect = false;
                    Toast.makeText(MainActivity.this, "网络不给力！", Toast.LENGTH_SHORT).show();
                }
            }
        }

    };

    /**
     * 商家列表Handler
     */
    @SuppressLint("HandlerLeak")
    private Handler listViewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only arg1 1, sent from the offline pull-to-refresh path, is handled.
            if (msg.arg1 == 1) {
                sellerListView.onRefreshComplete();
                Toast.makeText(MainActivity.this, "网络不给力！", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * 百度地图监听类，初始化
     */
    private MyLocationListenner myListener = new MyLocationListenner();

    /**
     * Turns a location fix into a city choice, saves it and triggers a fetch; a null fix changes
     * nothing.
     */
    private class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null) {
                // Stops the client right away so the 3000 ms scan span delivers no more fixes;
                // pull-to-refresh starts it again.
                mLocClient.stop();
                latitude = location.getLatitude();
                longitude = location.getLongitude();

                // Final so the negative button's listener can read it after this method has
                // returned.
                final String cityLast = userInfoShared.getCity();
                cityGet = StringOperate.getCity(location.getCity());
                // The located city is stored as cityLocation only when a previous city exists.
                if (StringOperate.notNull(cityLast)) {
                    userInfoShared.setCityLocation(cityGet);
                }
                // Four cases: no fix but a saved city keeps it; neither sets the default; a fix
                // with no saved city or the same one adopts it; a fix that differs asks the user.
                // For example, saved "北京" and located "上海" opens a dialog with buttons "上海" and
                // "北京".
                if (!StringOperate.notNull(cityGet)
                        && StringOperate.notNull(cityLast)) { // 定位不成功
                    city = cityLast;
                    cityTextView.setText(city);
                } else if (!StringOperate.notNull(cityGet)
                        && !StringOperate.notNull(cityLast)) { // 全部错误
                    city = "上海";
                    // Fallback coordinates are saved with the default city so the request URL has
                    // values to send.
                    latitude = 31.14; //纬度
                    longitude = 121.29; //经度
                    userInfoShared.setCity(city);
                    userInfoShared.setLongitude(longitude + "");
                    userInfoShared.setLatitude(latitude + "");
                    cityTextView.setText(city);
                } else if (StringOperate.notNull(cityGet)
                        && (!StringOperate.notNull(cityLast) || cityLast
                        .equals(cityGet))) { // 定位成功
                    city = cityGet;
                    userInfoShared.setCity(cityGet);
                    userInfoShared.setLongitude(longitude + "");
                    userInfoShared.setLatitude(latitude + "");
                    cityTextView.setText(city);
                } else if (StringOperate.notNull(cityGet)
                        && StringOperate.notNull(cityLast)
                        && !cityLast.equals(cityGet)) { // 定位城市与上次不同
                    final CustomDialog.Builder customBuilder = new CustomDialog.Builder(
                            MainActivity.this);

                    customBuilder
                            .setTitle("定位显示您在" + cityGet + "，您想浏览？")
                            .setPositiveButton(cityGet,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // Choosing the located city saves it and fetches again
                                            // without a progress dialog; the fetch made below has
                                            // already used the old city, because the dialog
                                            // returns right away.
                                            userInfoShared.setCity(cityGet);
                                            userInfoShared.setLongitude(longitude
                                                    + "");
                                            userInfoShared.setLatitude(latitude + "");
                                            cityTextView.setText(cityGet);
                                            sellerListView.setRefreshing(false);
                                            getSellerList(false);
                                            dialog.dismiss();
                                        }
                                    })
                            .setNegativeButton(cityLast,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // Keeping the saved city only relabels, with the same
                                            // three-character cut; preferences stay as they were.
                                            if (cityLast.length() > 3) {
                                                cityTextView.setText(cityLast
                                                        .substring(0, 3) + "...");
                                            } else {
                                                cityTextView.setText(cityLast);
                                            }
                                            dialog.dismiss();
                                        }
                                    });

                    Dialog dialog = customBuilder.create();
                    dialog.show();
                }
                // Runs for every non-null fix, in every branch above, using whatever city the
                // preferences hold at this moment.
                getSellerList(false);
            }

        }

        @Override
        public void onReceivePoi(BDLocation poiLocation) {
        }
    }

    /**
     * 应用启动页且控制其消失
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only MSG_START_PAGE is handled; other values are ignored.
            switch (msg.arg1) {
                case MSG_START_PAGE:
                    startPageImageView.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 2秒后启动页消失的POST
     */
    private Thread startPageThread = new Thread(new Runnable() {

        @Override
        public void run() {
            // The two-second wait happens on this worker thread; the message then goes to handler,
            // which was created on the main thread, so the view is hidden on the UI thread.
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Message msg = new Message();
            msg.arg1 = MSG_START_PAGE;
            handler.sendMessage(msg);
        }
    });

    /**
     * 聊天服务的连接
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The field is set to null so the network receiver skips chat login until the service
            // is bound again.
            chatService.unRegisterConnectionStatusCallback();
            chatService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Casts the binder to ChatService.ChatBinder to reach the service; login happens here
            // only when online, and internetStatusReceiver handles later reconnects.
            chatService = ((ChatService.ChatBinder) service).getService();
            chatService.registerConnectionStatusCallback(MainActivity.this);
            if (IfInternetConnected.ifInternetConnected(MainActivity.this)) {
                chatService.Login(userInfoShared.getUserMobile(), "CHAT_PASSWORD_PLACEHOLDER");
            }
        }
    };

    /**
     * 应用程序销毁，运行此方法
     */
    @Override
    protected void onDestroy() {
        // Only this instance's own reference is cleared.
        if (instance == this) {
            instance = null;
        }
        // Any exception from unbinding or unregistering is swallowed, so the database helpers are
        // still closed.
        try {
            UnBindXMPPService.unbindXMPPService(this, serviceConnection);
            unregisterReceiver(event);
        } catch (Exception e) {

        }
        // Closing the helpers ends use of sellerSqlr, sellerSqlw and chatSqlr.
        sellerListSqlite.close();
        chatSqlite.close();
        super.onDestroy();
    }

    /**
     * home键监听广播
     */
    private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
        // Both "homekey" and "recentapps" set reOpen, so returning after either triggers a version
        // check in onStart.
        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey";
        String SYSTEM_HOME_KEY_LONG = "recentapps";
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
                    reOpen = true;
                } else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
                    reOpen = true;
                }
            }
        }
    };

}
