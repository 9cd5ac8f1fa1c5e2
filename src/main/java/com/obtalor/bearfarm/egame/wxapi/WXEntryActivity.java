/*
 * Shares game content to WeChat and handles WeChat's reply. onCreate builds the IWXAPI for
 * Global.appId, passes the launching intent to handleIntent, registers, and then calls shareWx.
 * shareWx reads the share_type extra, starts a worker thread for the chosen kind of share, and
 * finishes the activity right away. Web-page types look up a ShareApp entry in a statically cached
 * config list and store the match in Global.shareApp. On a successful reply, onResp grants that
 * entry's reward once per calendar day through SingleAPI, shows a short toast and finishes.
 */
package com.obtalor.bearfarm.egame.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.obtalor.gamecenter.sdk.offline.api.SingleAPI;
import com.obtalor.wxsdk.Global;
import com.obtalor.wxsdk.model.ShareApp;
import com.obtalor.wxsdk.net.ShareAppNet;
import com.obtalor.wxsdk.util.WXUtil;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Int extra that selects the shareWx branch. When it is missing, -1 falls to the default case.
     */
    public static final String SHARE_TYPE = "share_type";

    /**
     * Holds the caller's text for web-page shares, or the image name or local path for the image
     * types.
     */
    public static final String SHARE_CONTENT = "share_content";

    public static final String SHARE_URL = "share_url";

    // 网页分享
    public static final int SHARE_WEB_PAGE = 0;

    /**
     * Types 1, 2 and 5 share a web page from the config list. Type 3 shares an image from the
     * resource host and 4 a local image. Types 6 and 7 take everything from the extras. Type 0 has
     * no case in shareWx.
     */
    public static final int SHARE_ADD_FRIEND_TYPE = 1;

    public static final int SHARE_QR_CODE_TYPE = 2;
    
    public static final int SHARE_IMG_URL_TYPE = 3;
    
    public static final int SHARE_IMG_LOCAL_TYPE = 4;
    
    public static final int SHARE_WEB_PAGE_TYPE = 5;
    
    public static final int SHARE_SDK_WEP_PAGE_TYPE = 6;
    
    public static final int SHARE_SDK_IMG_TYPE = 7;
    
    public final static int SHARE_PIC = 1;

    private IWXAPI api;

    /**
     * Static cache filled on the worker thread on first use. A null result is fetched again on the
     * next share.
     */
    public static ArrayList<ShareApp> shareList = null;

    /**
     * Passed as the last argument of every WXUtil share call. Nothing in this class assigns it, so
     * it stays false unless set from outside.
     */
    public static boolean isShareFriend = false;
    
    /**
     * Reset to true in each onCreate, then set by the image branches from whether the URL or path
     * contains ".png".
     */
    public static boolean isPNG = true;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // requestWindowFeature must come before any content is added. No layout is set here, so
        // the activity only forwards the request.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // handleIntent runs on every creation. When WeChat relaunches this activity with a result,
        // onResp receives it.
        api = WXAPIFactory.createWXAPI(this, Global.appId, true);
        api.handleIntent(getIntent(), this);
        api.registerApp(Global.appId);
        isPNG = true;
        // Only exceptions thrown synchronously are caught here. Failures inside the worker threads
        // are printed there and do not reach this catch.
        try {
            shareWx();
        } catch (Exception e) {
            finish();
            e.printStackTrace();
        }
	}

    /*
     * 分享微信
     */
    public static boolean isShare = false;
    /**
     * Once isShare is true, later calls do nothing, including calls from new instances of this
     * activity, because the flag is static.
     */
    private void shareWx() {
        // 分享到微信的内容
        if(!isShare){
            isShare = true;
            final Intent intent = getIntent();
            final int type = intent.getIntExtra(SHARE_TYPE, -1);   
			switch (type) {
			case SHARE_ADD_FRIEND_TYPE:
			case SHARE_QR_CODE_TYPE:
			case SHARE_WEB_PAGE_TYPE:
				// The config lookup and the share run off the main thread.
				new Thread() {   
					public void run() {
						if (null == shareList) {
							shareList = getShareContent();
						}
						if (shareList != null) {
							// The first entry that matches wins, and the return skips the rest. If
							// a share throws, the loop moves on to later entries.
							for (int i = 0; i < shareList.size(); i++) {
								ShareApp shareApp = shareList.get(i);
								// The title must equal the type number as text; for example, type
								// 5 matches title "5".
								if (shareApp != null && shareApp.title != null
										&& String.valueOf(type).equals(shareApp.title)) {// 网页分享
									// Kept for onResp to look up the reward. Only this branch sets
									// it.
									Global.shareApp = shareApp;
									String content = intent
											.getStringExtra(SHARE_CONTENT);
									try {
										PackageManager pm = getApplicationContext()
												.getPackageManager();
										ApplicationInfo ai = pm
												.getApplicationInfo(
														getPackageName(), 0);
										String title = (String) pm
												.getApplicationLabel(ai);
										// A non-empty icon string goes to the string overload of
										// shareWebPage. Otherwise a bitmap from the app's
										// drawables is used.
										if (shareApp.icon != null
												&& !"".equals(shareApp.icon)) {
											WXUtil wut = new WXUtil(api);
											wut.shareWebPage(
													shareApp.url,
													shareApp.icon,
													title,
													shareApp.content + content,
													isShareFriend);
										} else {
											// Tries app_icon, then icon, then ic_launcher. If none
											// of them decodes, thumb stays null.
											int imgId = getResources()
													.getIdentifier(
															"app_icon",
															"drawable",
															getPackageName());
											Bitmap thumb = BitmapFactory
													.decodeResource(
															getResources(),
															imgId);
											if (null == thumb) {
												imgId = getResources()
														.getIdentifier("icon",
																"drawable",
																getPackageName());
												thumb = BitmapFactory
														.decodeResource(
																getResources(),
																imgId);
											}
											if (null == thumb) {
												imgId = getResources()
														.getIdentifier(
																"ic_launcher",
																"drawable",
																getPackageName());
												thumb = BitmapFactory
														.decodeResource(
																getResources(),
																imgId);
											}
											WXUtil wut = new WXUtil(api);
											wut.shareWebPage(
													shareApp.url,
													thumb,
													title,
													shareApp.content + content,
													isShareFriend);
										}
										return;
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else if (shareApp.title != null 
										&& "3".equals(shareApp.title)) {
									String content = intent
											.getStringExtra(SHARE_CONTENT);
									try {
										PackageManager pm = getApplicationContext()
												.getPackageManager();
										ApplicationInfo ai = pm
												.getApplicationInfo(
														getPackageName(), 0);
										String title = (String) pm
												.getApplicationLabel(ai);
										if (shareApp.icon != null
												&& !"".equals(shareApp.icon)) {
											// The caller's text is inserted after the first '#'
											// segment and every '#' is dropped. For example,
											// "Join#now" with "Bob" gives "JoinBobnow". split
											// drops trailing empty parts, so "Hi#" gives "HiBob".
											if (!"".equals(shareApp.content)) {
												if (shareApp.content
														.contains("#")) {
													String[] str = shareApp.content
															.split("#");
													StringBuffer sb = new StringBuffer();
													for (int j = 0; j < str.length; j++) {
														sb.append(str[j]);
														if (j == 0) {
															sb.append(content);
														}
													}
													WXUtil wut = new WXUtil(
															api);
													wut.shareWebPage(
															shareApp.url,
															shareApp.icon,
															title,
															sb.toString(),
															isShareFriend);
												} else {
													WXUtil wut = new WXUtil(
															api);
													wut.shareWebPage(
															shareApp.url,
															shareApp.icon,
															title,
															shareApp.content
																	+ content,
															isShareFriend);
												}
											} else {
												WXUtil wut = new WXUtil(api);
												wut.shareWebPage(shareApp.url,
														shareApp.icon, title,
														shareApp.content
																+ content,
														isShareFriend);
											}
										} else {
											int imgId = getResources()
													.getIdentifier(
															"app_icon",
															"drawable",
															getPackageName());
											Bitmap thumb = BitmapFactory
													.decodeResource(
															getResources(),
															imgId);
											if (null == thumb) {
												imgId = getResources()
														.getIdentifier("icon",
																"drawable",
																getPackageName());
												thumb = BitmapFactory
														.decodeResource(
																getResources(),
																imgId);
											}
											if (null == thumb) {
												imgId = getResources()
														.getIdentifier(
																"ic_launcher",
																"drawable",
																getPackageName());
												thumb = BitmapFactory
														.decodeResource(
																getResources(),
																imgId);
											}
											// Same '#' insertion as above, with the bitmap
											// thumbnail.
											if (!"".equals(shareApp.content)) {
												if (shareApp.content
														.contains("#")) {
													String[] str = shareApp.content
															.split("#");
													StringBuffer sb = new StringBuffer();
													for (int j = 0; j < str.length; j++) {
														sb.append(str[j]);
														if (j == 0) {
															sb.append(content);
														}
													}
													WXUtil wut = new WXUtil(
															api);
													wut.shareWebPage(
															shareApp.url,
															thumb, title,
															sb.toString(),
															isShareFriend);
												} else {
													WXUtil wut = new WXUtil(
															api);
													wut.shareWebPage(
															shareApp.url,
															thumb,
															title,
															shareApp.content
																	+ content,
															isShareFriend);
												}
											} else {
												WXUtil wut = new WXUtil(api);
												wut.shareWebPage(shareApp.url,
														thumb, title,
														shareApp.content
																+ content,
														isShareFriend);
											}
										}
										return;
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}.start();
				// Finishes at once while the worker thread keeps using api and this activity's
				// resources.
				finish();
				break;

			case SHARE_SDK_WEP_PAGE_TYPE:
				new Thread() {
					@Override
					public void run() {
						// URL and text come straight from the extras, and the config list is not
						// consulted. Global.shareApp keeps any earlier value, so onResp may reward
						// based on it.
						String content = intent
								.getStringExtra(SHARE_CONTENT);
						String url = intent
								.getStringExtra(SHARE_URL);
						try {
							PackageManager pm = getApplicationContext()
									.getPackageManager();
							ApplicationInfo ai = pm
									.getApplicationInfo(
											getPackageName(), 0);
							String title = (String) pm
									.getApplicationLabel(ai);
							int imgId = getResources().getIdentifier("app_icon",
									"drawable", getPackageName());
							Bitmap thumb = BitmapFactory.decodeResource(
									getResources(), imgId);

							if (null == thumb) {
								imgId = getResources().getIdentifier(
										"icon", "drawable", getPackageName());
								thumb = BitmapFactory.decodeResource(
										getResources(), imgId);
							}
							if (null == thumb) {
								imgId = getResources().getIdentifier(
										"ic_launcher", "drawable",
										getPackageName());
								thumb = BitmapFactory.decodeResource(
										getResources(), imgId);
							}
							WXUtil wut = new WXUtil(api);
							wut.shareWebPage(
									url, thumb,
									title, content,
									isShareFriend);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}.start();
				finish();
				break;
			case SHARE_IMG_URL_TYPE:
				new Thread(){
					public void run() {
						// The extra is only an image name, joined to the host path under
						// Global.gameId.
						String url = intent.getStringExtra(SHARE_CONTENT);
						// resolve the image name against the game's resource host
						url = "http://images.example/" + Global.gameId + "/" + url;
						// The check is case-sensitive and matches anywhere: "a.png?v=2" counts as
						// PNG, but "a.PNG" does not.
						if(url.contains(".png")){                      
							isPNG = true;
						} else {
							isPNG = false;
						}
						WXUtil wut = new WXUtil(api);
						wut.shareImgUrl(WXEntryActivity.this,url,isShareFriend); 
					};
				}.start();
				finish();
				break;
			case SHARE_IMG_LOCAL_TYPE:
				new Thread(){
					public void run() {
						// A local file path, handed to WXUtil.shareLocalImg as is.
						String loadUrl = intent.getStringExtra(SHARE_CONTENT);
						if(loadUrl.contains(".png")){
							isPNG = true;
						} else {
							isPNG = false;
						}
						WXUtil wut = new WXUtil(api);
						wut.shareLocalImg(WXEntryActivity.this,loadUrl,isShareFriend);   
					};
				}.start();
				finish();
				break;
			case SHARE_SDK_IMG_TYPE:
				new Thread(){
					public void run() {
					  
						// Unlike type 3, this extra is used as a complete URL.
						String url = intent.getStringExtra(SHARE_URL);
						if(url.contains(".png")){                      
							isPNG = true;
						} else {
							isPNG = false;
						}
						WXUtil wut = new WXUtil(api);
						wut.shareImgUrl(WXEntryActivity.this,url,isShareFriend); 
					};
				}.start();
				finish();
				break;

			// For an unknown or missing type nothing is shared, and the activity is not finished
			// here.
			default:
				break;
			}
        }

    }

    /**
     * Runs on a worker thread. The result may be null, which the caller checks before use.
     */
    private ArrayList<ShareApp> getShareContent() {
        ShareAppNet shareAppNet = new ShareAppNet();
        ArrayList<ShareApp> alShareApp = shareAppNet
                .getShareAppContent(WXEntryActivity.this);
        return alShareApp;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent. shareWx is not rerun here; only
        // handleIntent passes the reply on to onResp.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        String result;
        switch (resp.errCode) {
        case BaseResp.ErrCode.ERR_OK:
            try {
                // The reward is tied to the calendar day: today is formatted as yyyy-MM-dd in the
                // default time zone and compared with the stored string. The first success on a
                // new day stores that day before sending, so later successes the same day grant
                // nothing. The day is stored even when the reward is empty.
                if (Global.shareApp != null) {
                    SharedPreferences spf = getSharedPreferences(
                            "nc_reward", MODE_PRIVATE);
                    String rewardTime = spf.getString("nc_today_reward", "");
                    long time = System.currentTimeMillis();// 当前时间
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    String strTime = format.format(new Date(time));
                    if (!rewardTime.equals(strTime)) {
                        SharedPreferences.Editor editor = spf.edit();
                        editor.putString("nc_today_reward", strTime);
                        editor.commit();
                        if (Global.shareApp.reward != null
                                && !"".equals(Global.shareApp.reward)) {
                                    SingleAPI.sendMessageToUnity("addUserItem",Global.shareApp.reward);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each result code maps to its own toast text, and any other code uses the default
            // text.
            result = "分享成功";
            break;
        case BaseResp.ErrCode.ERR_USER_CANCEL:
            result = "分享取消";
            break;
        case BaseResp.ErrCode.ERR_AUTH_DENIED:
            result = "发送被拒绝";
            break;
        default:
            result = "发送返回";
            break;
        }
        Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
        // Finishes after every reply, whether or not the share succeeded.
        finish();
    }
}
