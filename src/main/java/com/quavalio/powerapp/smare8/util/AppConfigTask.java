/*
 * Fetches the app's remote settings on a background thread and fills the shared
 * AppConfig.settingMap and the PathConfig and BottomMenuConfig singletons. It then decides on the
 * UI thread whether the app may continue. doInBackground hands off to loadSettingsInBackground,
 * which posts to the settings page and, when the response is missing or cannot be parsed, may call
 * resolveDomain to look up a new base address. onPostExecute hands off to handleResult, which
 * checks the end date and the minimum app version, shows a blocking dialog when either check
 * fails, and otherwise shows an intro image and signals the activity through its handler. The
 * resultState string carried by each instance is compared with AppConfig.stateCode; that
 * comparison decides whether the settings request runs at all and whether a finished task starts a
 * fresh one against a newly resolved domain.
 */
package com.quavalio.powerapp.smare8.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.quavalio.powerapp.smare8.MainActivity;
import com.quavalio.powerapp.smare8.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is run once through execute. The retry paths in handleResult create a new instance
 * rather than re-running this one, and they pass AppConfig.stateCode as the new instance's result
 * state so that its background check passes.
 */
public class AppConfigTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Host activity, used for preferences, dialogs, the cache directory and package info; each
     * blocking dialog finishes it when the user confirms.
     */
    private Activity activity;
    /**
     * Target view for the intro image chosen by showRandomIntroImage.
     */
    private ImageView imageView;
    /**
     * Loading dialog opened in onPreExecute and dismissed first thing in handleResult, so it is
     * visible only while the settings request runs.
     */
    private LoadingDialog progressDialog;
    /**
     * Outcome of the background work. It starts false on each run and is returned as the task
     * result, which handleResult receives as handlerState.
     */
    private Boolean succeeded;
    /**
     * Result state compared with AppConfig.stateCode. The value given to the constructor gates the
     * request, the background work may overwrite it with "403", "9999" or "8888", and handleResult
     * branches on whatever value it ends with.
     */
    private String resultState;
    /**
     * Receives the numbered empty messages (0, 1, 8888 and 9999) through which this task reports
     * back to the activity.
     */
    private MainActivity.UiHandler handler;
    /**
     * JSON text of the intro image list. It is written during the background work only when the
     * shop is not free and the list parses, and it stays null otherwise, which makes
     * showRandomIntroImage fall back to the single configured intro image.
     */
    private String imageArrayJson = null;
    /**
     * Static, so every instance shares it and it can be read through getStatusCode. The code here
     * changes it only to "9999" on an auth code mismatch and never sets it back.
     */
    private static String statusCode = "0";

    /**
     * Stores the collaborators only; no work starts until execute is called.
     */
    public AppConfigTask(Activity activity, ImageView imageView, MainActivity.UiHandler handler, String resultState) {
        this.activity = activity;
        this.imageView = imageView;
        this.handler = handler;
        this.resultState = resultState;
    }

    /**
     * Chooses and displays an intro image on the UI thread. With no usable image list it shows the
     * single INTRO_ANDROID image from settingMap and refreshes the intro. Otherwise it picks one
     * list entry at random, remembers it in preferences and shows it. Each fallback clears
     * PREF_INTRO_RANDOM_IMG so that no earlier random pick is left stored.
     */
    private void showRandomIntroImage(PrefManager pref) {
        String time = pref.getString("PREF_INTRO_TIME", null);

        // An intro time of "0", saved from the server during the background work, means no intro
        // image at all. The method then returns before touching the start time or the view.
        if(time != null && time.equals("0")){
            return;
        }

        // Recorded before any image is requested, so the activity can measure how long the intro
        // has been shown.
        MainActivity.introStartTime = System.currentTimeMillis();

        // imageArrayJson is null when the shop is free, when the list was missing, or when it did
        // not parse.
        if (this.imageArrayJson == null){
            pref.putString("PREF_INTRO_RANDOM_IMG", null);
            ImageLoader.getInstance().displayImage(AppConfig.settingMap.get(AppConfig.INTRO_ANDROID), imageView, WebUtils.getImageOptions());

            WebUtils.refreshIntro(this.activity);
            return;
        }

        try {
            JSONArray jSONArray = new JSONArray(this.imageArrayJson);
            int count = jSONArray.length();

            // An empty array is handled like a missing one, which also keeps nextInt below from
            // receiving 0 and throwing.
            if (count == 0) {
                pref.putString("PREF_INTRO_RANDOM_IMG", null);
                ImageLoader.getInstance().displayImage(AppConfig.settingMap.get(AppConfig.INTRO_ANDROID), imageView, WebUtils.getImageOptions());

                WebUtils.refreshIntro(this.activity);
                return;
            }

            // The stored array is replaced only when none is stored yet or the stored one has
            // fewer entries than the new list. For example, a stored list of 2 entries is replaced
            // by a new list of 3, but a stored list of 3 is kept when the new list has 2.
            String mImgArray = pref.getString("PREF_INTRO_RANDOM_IMGARRAY", null);

            if (mImgArray != null) {
                JSONArray oldmJsonArray = new JSONArray(mImgArray);
                if (oldmJsonArray.length() < count)
                {
                    mImgArray = jSONArray.toString();
                    pref.putString("PREF_INTRO_RANDOM_IMGARRAY", mImgArray);
                }
            } else {
                mImgArray = jSONArray.toString();
                pref.putString("PREF_INTRO_RANDOM_IMGARRAY", mImgArray);
            }

            // nextInt(count) yields an index from 0 to count - 1, so with 3 images the pick is 0,
            // 1 or 2. The pick always comes from the freshly parsed list, not from the stored one.
            Random rnd = new Random();
            int cnt = rnd.nextInt(count);
            // Every entry is copied out as a string first, so an entry that cannot be read as a
            // string reaches the JSONException fallback before anything is displayed.
            String[] mTempImg_oldarray = new String[count];

            for (int i = 0; i < count; i++) {
                String mTemp = jSONArray.getString(i);
                mTempImg_oldarray[i] = mTemp;
            }

            try {
                pref.putString("PREF_INTRO_RANDOM_IMG", mTempImg_oldarray[cnt]);
                ImageLoader.getInstance().displayImage(mTempImg_oldarray[cnt], imageView, WebUtils.getImageOptions());
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                pref.putString("PREF_INTRO_RANDOM_IMG", null);
                ImageLoader.getInstance().displayImage(AppConfig.settingMap.get(AppConfig.INTRO_ANDROID), imageView, WebUtils.getImageOptions());

                WebUtils.refreshIntro(this.activity);
            }
        } catch (JSONException e) {
            // A list that does not parse as JSON falls back the same way as an absent list.
            e.printStackTrace();
            pref.putString("PREF_INTRO_RANDOM_IMG", null);
            ImageLoader.getInstance().displayImage(AppConfig.settingMap.get(AppConfig.INTRO_ANDROID), imageView, WebUtils.getImageOptions());

            WebUtils.refreshIntro(this.activity);
        }
    }

    /**
     * Asks the domain service for this shop's current host by posting AppConfig.ADMIN_ID. On a
     * plausible answer it switches AppConfig.baseUrl to that host and saves it as PREF_NEW_DOMAIN
     * for later runs. Success sets resultState to "403", which handleResult treats as the cue to
     * start a new task against the new address.
     */
    private void resolveDomain(HttpHelper httpHelper, String dataOld, PrefManager pref) {

        List<NameValuePair> nameValuePairs = new ArrayList();
        nameValuePairs.add(new BasicNameValuePair("", AppConfig.ADMIN_ID));

        String data = httpHelper.postRaw(AppConfig.DOMAIN_API_URL, HttpHelper.METHOD_POST, nameValuePairs);

        // The raw body must be non-empty, must not contain an HTML tag, and must match Android's
        // web URL pattern as a whole. An HTML body is therefore rejected even if it happens to
        // contain a URL.
        if (data != null && data.length() != 0 && !data.contains("<html") && Patterns.WEB_URL.matcher(data).matches()) {

            succeeded = true;
            resultState = "403";
            AppConfig.baseUrl = "https://" + data;
            if(!AppConfig.baseUrl.endsWith("/")) {
                AppConfig.baseUrl += "/";
            }

            // Persisted so that the next loadSettingsInBackground reads it back as dataOld and
            // uses it as the base address before making any request.
            pref.putString("PREF_NEW_DOMAIN", AppConfig.baseUrl);
        } else {
            // Any unusable answer, including a null body, ends in "9999" with succeeded false.
            resultState = "9999";
            succeeded = false;

        }

    }

    /**
     * Deletes every file under dir and its subdirectories but keeps the directories themselves; a
     * null dir means the activity's cache directory. Each subdirectory is emptied by recursion
     * before the loop moves on to the next entry.
     */
    private void clearDirectory(File dir) {
        if (dir == null)
            dir = this.activity.getCacheDir();
        if (dir == null)
            return;

        // listFiles returns null when dir cannot be listed. The loop's length access then throws,
        // and the surrounding catch ends the call with nothing deleted.
        File[] children = dir.listFiles();
        try {
            for (int i = 0; i < children.length; i++) {
                if (children[i].isDirectory()) {
                    clearDirectory(children[i]);
                    WebUtils.log(WebUtils.LogLevel.INFO, "children :" + children[i]);
                } else {
                    WebUtils.log(WebUtils.LogLevel.INFO, "children :" + children[i]);
                    children[i].delete();
                }
            }
        } catch(Exception e) {}
    }

    /**
     * Returns the shared status string. It reads "0" until an auth code mismatch in any instance
     * has set it to "9999".
     */
    public static String getStatusCode() {
        return statusCode;
    }

    /**
     * Runs on the background thread and returns succeeded. When this task's resultState matches
     * AppConfig.stateCode, it posts the admin id, a request type and the Base64 user id to the
     * settings page. It then parses the data object, fills PathConfig, BottomMenuConfig and a
     * fresh AppConfig.settingMap, and checks the auth code. A null response or any exception
     * during parsing leads either to resolveDomain or to a "9999" state, depending on whether a
     * saved domain was in use.
     */
    protected Boolean loadSettingsInBackground(String... params) {
        this.succeeded = false;
        // A task whose state differs from AppConfig.stateCode makes no request at all and returns
        // false.
        if (resultState.equals(AppConfig.stateCode)) {
            HttpHelper httpHelper = new HttpHelper();

            WebUtils.initialize(this.activity);
            PrefManager pref = new PrefManager(this.activity);
            // A domain saved by an earlier resolveDomain run takes priority over the built-in base
            // URL, but only if it is a valid URL. A saved value containing an HTML tag is
            // discarded and removed from preferences first.
            String dataOld = pref.getString("PREF_NEW_DOMAIN", null);
            if (dataOld != null && dataOld.contains("<html")) {
                dataOld = null;
                pref.putString("PREF_NEW_DOMAIN", null);
            }
            if (dataOld != null) {
                if (URLUtil.isValidUrl(dataOld)) {
                    AppConfig.baseUrl = dataOld;
                }
            }

            String url = AppConfig.baseUrl + "/list/API/powerapp_info.html";
            WebUtils.log(WebUtils.LogLevel.ERROR, ">>>> url <<<<<<" + url);

            List<NameValuePair> nameValuePairs = new ArrayList();
            nameValuePairs.add(new BasicNameValuePair("admin_id", AppConfig.ADMIN_ID));
            nameValuePairs.add(new BasicNameValuePair("type", "get_setting_data"));

            PrefManager prefMu = new PrefManager(this.activity);
            String m_mUserId = prefMu.getString("PREF_USER_ID", "");
            // A missing user id is sent as the encoding of an empty string rather than left out,
            // so the user_id field is always present.
            if (m_mUserId == null || m_mUserId.length() == 0) {
                m_mUserId = "";
            }
            // The user id is Base64-encoded with Android's DEFAULT flags before sending.
            m_mUserId = Base64.encodeToString(m_mUserId.getBytes(), Base64.DEFAULT);
            nameValuePairs.add(new BasicNameValuePair("user_id", m_mUserId));

            // A null response skips parsing and goes to the fallback branches at the end of this
            // method.
            String response = httpHelper.post(url, HttpHelper.METHOD_POST, nameValuePairs);
            WebUtils.log(WebUtils.LogLevel.ERROR, ">>>> response <<<<<<" + response);
            if (response != null) {
                try {

                    JSONObject jsonObject = new JSONObject(response);
                    // Boolean.valueOf is true only for the text "true" in any letter case. Any
                    // other result value leaves succeeded false, while the settings below are
                    // still read and stored.
                    this.succeeded = Boolean.valueOf(jsonObject.getString("result"));
                    // getJSONObject throws when data is absent or is not an object, which sends
                    // control to the catch block and from there to resolveDomain.
                    JSONObject data = jsonObject.getJSONObject("data");

                    if (data == null) {
                    } else {
                        PathConfig pathConfig = PathConfig.getInstance();

                        // The keys are quoted so that a search matches whole key text only; for
                        // example, the quotes keep custom_menu_1_path from matching inside
                        // custom_menu_10_path.
                        String[] checkType = {
                                "\"back_path\"", "\"forward_path\"", "\"delivery_path\"", "\"invite_path\"",
                                "\"review_path\"", "\"push_path\"", "\"menu_path\"", "\"home_path\"",
                                "\"mypage_path\"", "\"basket_path\"", "\"refresh_path\"", "\"custom_menu_1_path\"",
                                "\"custom_menu_2_path\"", "\"custom_menu_3_path\"", "\"custom_menu_4_path\"", "\"custom_menu_5_path\"",
                                "\"custom_menu_6_path\"", "\"custom_menu_7_path\"", "\"custom_menu_8_path\"", "\"custom_menu_9_path\"",
                                "\"custom_menu_10_path\"", "\"category_path\"", "\"scrap_path\""
                        };

                        // Records where each path key appears in the raw response
                        Map<String, Integer> findIndexMap = new HashMap<>();

                        // Stores the character offset of each key's first occurrence in the raw
                        // response text. Keys that do not occur are left out, so PathConfig
                        // receives only the paths the server sent, placed by where they appear.
                        // For example, if back_path sits at offset 120 and home_path at 80, the
                        // map holds both with those offsets.
                        for (int i = 0; i < checkType.length; i++){
                            int findIndex = response.indexOf(checkType[i]);
                            if(findIndex > -1) {
                                findIndexMap.put(checkType[i], findIndex);
                            }
                        }

                        // The map is handed over even when it is empty.
                        pathConfig.setPathIndexMap(findIndexMap);

                        // These keys are required: getString throws when any of them is missing.
                        // That abandons the whole parse before settingMap is replaced and sends
                        // control to the catch block.
                        String barcode_value = data.getString("use_barcode");
                        String review_value = data.getString("use_simple_review");
                        String push_value = data.getString("push_color");
                        String introAndroid = data.getString("intro_android");
                        String pushBenefit = data.getString("push_benefit");
                        String received_value = data.getString("push_receive_day");
                        String invitation_value = data.getString("invitation_benefit");
                        String popup_value = data.getString("use_popup");
                        String popup_img_url = data.getString("popup_image");
                        String popup_link_url = data.getString("popup_link");
                        String mobile_invi_value = data.getString("is_invitation");
                        String mAppServer = data.getString("server");
                        String mMemberState = data.getString("is_join");
                        String backpath = data.getString("back_path");
                        String forwardpath = data.getString("forward_path");
                        String deliverypath = data.getString("delivery_path");
                        String invitepath = data.getString("invite_path");
                        String reviewpath = data.getString("review_path");
                        String pushpath = data.getString("push_path");
                        String menupath = data.getString("menu_path");
                        String passwordrule_value = data.getString("password_rule");
                        String update_value = data.getString("update_date");
                        String homepath = data.getString("home_path");
                        String m_mbdata = data.getString("category_path");
                        String m_mypagedata = data.getString("mypage_path");
                        String m_basketdata = data.getString("basket_path");
                        String use_back_data = data.getString("use_back_btn");
                        String use_forward_data = data.getString("use_forward_btn");
                        String use_home_data = data.getString("use_home_btn");
                        String use_m_bd = data.getString("use_category_btn");
                        String use_m_pd = data.getString("use_mypage_btn");
                        String use_m_bad = data.getString("use_basket_btn");
                        String use_m_deliverydata = data.getString("use_delivery_btn");
                        String use_m_invitedata = data.getString("use_invite_btn");
                        String use_m_reviewdata = data.getString("use_review_btn");
                        String use_m_pushd = data.getString("use_push_btn");
                        String use_m_menud = data.getString("use_menu_btn");
                        String endDate_value = data.getString("enddate");
                        String mAuthtype = data.getString("auth_type");
                        String mMenucolor = data.getString("menu_color");
                        String mShopname = data.getString("shopname");

                        String useScrapBtn;

                        // isNull is true both for a missing key and for an explicit JSON null, so
                        // either case stores null for the scrap button in settingMap.
                        if (data.isNull(AppConfig.USE_SCRAP_BTN) == true) {
                            useScrapBtn = null;
                        } else {
                            useScrapBtn = data.getString("use_scrap_btn");
                        }

                        String scrapPath;

                        if (data.isNull(AppConfig.SCRAP_PATH) == true) {
                            scrapPath = null;
                        } else {
                            scrapPath = data.getString("scrap_path");
                        }

                        // Defaults used when the matching optional key is missing or null. Each is
                        // overwritten only by a non-null server value in the checks below.
                        String extraText = "";
                        String extraValue = "";
                        String freeShop = "false";
                        String androidVersion = "1.0.0";
                        String useInvitation = "";
                        boolean featureEnabled = true;
                        String inviteText = "";
                        String inviteMode = "YES";
                        String useBottomMenu6 = "false";
                        String useBottomMenu7 = "false";
                        String useBottomMenu8 = "false";
                        String useBottomMenu9 = "false";
                        String useBottomMenu10 = "false";
                        String bottomDisplay = "";

                        String useBottomMenu3 = "false";
                        String useBottomMenu4 = "false";
                        String snsOption = "false";
                        String useBottomMenu1 = "false";
                        String useBottomMenu2 = "false";
                        String useBottomMenu5 = "false";
                        String phoneAgree = "false";
                        String introTime = "2";
                        String expireMode = null;

                        if (data.isNull(AppConfig.EXTRA_TEXT) == false) {
                            extraText = data.getString(AppConfig.EXTRA_TEXT);
                        }
                        if (data.isNull(AppConfig.EXTRA_VALUE) == false) {
                            extraValue = data.getString(AppConfig.EXTRA_VALUE);
                        }
                        if (data.isNull("android_version") == false) {
                            androidVersion = data.getString("android_version");
                        }
                        if (data.isNull("free_shop") == false) {
                            freeShop = data.getString("free_shop");
                        }
                        // getBoolean accepts a JSON boolean or the text true or false. Any other
                        // value throws and sends control to the catch block.
                        if (data.isNull(AppConfig.FEATURE_ENABLED) == false) {
                            featureEnabled = data.getBoolean(AppConfig.FEATURE_ENABLED);
                        }

                        if (data.isNull("use_invitation") == false) {
                            useInvitation = data.getString("use_invitation");
                        }

                        if (data.isNull(AppConfig.INVITE_MODE) == false) {
                            inviteMode = data.getString(AppConfig.INVITE_MODE);
                        }

                        if (data.isNull(AppConfig.INVITE_TEXT) == false) {
                            inviteText = data.getString(AppConfig.INVITE_TEXT);
                        }

                        if (data.isNull(AppConfig.SNS_OPTION) == false) {
                            snsOption = data.getString(AppConfig.SNS_OPTION);
                        }

                        if (data.isNull(AppConfig.USE_BOTTOM_MENU_1) == false) {
                            useBottomMenu1 = data.getString(AppConfig.USE_BOTTOM_MENU_1);
                        }

                        if (data.isNull(AppConfig.USE_BOTTOM_MENU_2) == false) {
                            useBottomMenu2 = data.getString(AppConfig.USE_BOTTOM_MENU_2);
                        }

                        if (data.isNull(AppConfig.USE_BOTTOM_MENU_3) == false) {
                            useBottomMenu3 = data.getString(AppConfig.USE_BOTTOM_MENU_3);
                        }

                        if (data.isNull(AppConfig.USE_BOTTOM_MENU_4) == false) {
                            useBottomMenu4 = data.getString(AppConfig.USE_BOTTOM_MENU_4);
                        }

                        if (data.isNull(AppConfig.USE_BOTTOM_MENU_5) == false) {
                            useBottomMenu5 = data.getString(AppConfig.USE_BOTTOM_MENU_5);
                        }

                        if (data.isNull(AppConfig.USE_BOTTOM_MENU_6) == false) {
                            useBottomMenu6 = data.getString(AppConfig.USE_BOTTOM_MENU_6);
                        }

                        if (data.isNull(AppConfig.USE_BOTTOM_MENU_7) == false) {
                            useBottomMenu7 = data.getString(AppConfig.USE_BOTTOM_MENU_7);
                        }

                        if (data.isNull(AppConfig.USE_BOTTOM_MENU_8) == false) {
                            useBottomMenu8 = data.getString(AppConfig.USE_BOTTOM_MENU_8);
                        }

                        if (data.isNull(AppConfig.USE_BOTTOM_MENU_9) == false) {
                            useBottomMenu9 = data.getString(AppConfig.USE_BOTTOM_MENU_9);
                        }

                        if (data.isNull(AppConfig.USE_BOTTOM_MENU_10) == false) {
                            useBottomMenu10 = data.getString(AppConfig.USE_BOTTOM_MENU_10);
                        }

                        JSONObject bottomMenuImages = null;
                        // bottomMenuImages stays null when the server omits it, which skips the
                        // whole bottom menu block below.
                        if (data.isNull(AppConfig.BOTTOM_MENU_IMAGES) == false) {
                            bottomMenuImages = data.getJSONObject(AppConfig.BOTTOM_MENU_IMAGES);
                        }

                        if (data.isNull(AppConfig.BOTTOM_DISPLAY) == false) {
                            bottomDisplay = data.getString(AppConfig.BOTTOM_DISPLAY);
                        }

                        if (data.isNull(AppConfig.PHONE_AGREE) == false) {
                            phoneAgree = data.getString(AppConfig.PHONE_AGREE);
                        }

                        // The intro time is also saved to preferences, where showRandomIntroImage
                        // reads it. When the key is absent, the previously saved value stays in
                        // place.
                        if (data.isNull(AppConfig.INTRO_TIME) == false) {
                            introTime = data.getString(AppConfig.INTRO_TIME);
                            prefMu.putString("PREF_INTRO_TIME", introTime);
                        }

                        // Unlike the other optional values, a missing expire mode is set to
                        // DISAPPEAR here rather than keeping its initial null.
                        if (data.isNull(AppConfig.EXPIRE_MODE) == false) {
                            expireMode = data.getString(AppConfig.EXPIRE_MODE);
                        } else {
                            expireMode = "DISAPPEAR";
                        }

                        JSONObject pushClass = null;
                        if (data.isNull(AppConfig.PUSH_CLASS) == false) {
                            pushClass = data.getJSONObject(AppConfig.PUSH_CLASS);
                        }

                        // If the bottom display value has changed since the last run, the
                        // PREF_TOOLTIP flag is reset to false before the new value is saved. An
                        // unchanged value leaves the flag alone.
                        if(prefMu.getString("PREF_BOTTOM_DISPLAY", "").equals(bottomDisplay) == false)
                            prefMu.putBoolean("PREF_TOOLTIP", false);

                        prefMu.putString("PREF_BOTTOM_DISPLAY", bottomDisplay);

                        final BottomMenuConfig bottomMenuConfig = BottomMenuConfig.getInstance();

                        // Slots 0 to 9 correspond to bottom menus 1 to 10. Each enabled menu gets
                        // a fresh item from createItem, which is filled only when a non-empty
                        // active image is known and is stored with setItem even if left unfilled.
                        // A disabled menu's slot is not set here, and without bottomMenuImages no
                        // slot is set.
                        BottomMenuConfig.MenuItem bottomMenuItem = bottomMenuConfig.createItem();
                        if (bottomMenuImages != null) {
                            // Values not present for a later item keep those of the previous one
                            String menuEnableImg = null;
                            String menuActiveImg = null;
                            String menuName = null;
                            // A worked case of the carry-over: menu 1 has active image A, and menu
                            // 2 is enabled with no images in bottomMenuImages. Menu 2's item then
                            // also receives A, along with menu 1's enable image and name unless
                            // menu 2 supplies its own.
                            if (useBottomMenu1.equals("true")) {
                                if (bottomMenuImages.isNull(AppConfig.BOTTOM_MENU_1_ACTIVE_IMG) != true) {
                                    menuActiveImg = bottomMenuImages.getString(AppConfig.BOTTOM_MENU_1_ACTIVE_IMG);
                                }

                                if (bottomMenuImages.isNull(AppConfig.BOTTOM_MENU_1_IMG) != true) {
                                    menuEnableImg = bottomMenuImages.getString(AppConfig.BOTTOM_MENU_1_IMG);
                                }

                                if (data.isNull(AppConfig.BOTTOM_MENU_1_NAME) != true) {
                                    menuName = data.getString(AppConfig.BOTTOM_MENU_1_NAME);
                                }

                                // The active image alone decides whether the item is filled. An
                                // enable image or a name without an active image leaves the item
                                // as createItem made it.
                                if (menuActiveImg != null && menuActiveImg.length() > 0) {
                                    bottomMenuItem.activeImage = menuActiveImg;
                                    bottomMenuItem.enableImage = menuEnableImg;
                                    bottomMenuItem.name = menuName;
                                }

                                bottomMenuConfig.setItem(0, bottomMenuItem);
                            }

                            // A new item is created even when menu 1 was disabled, so no two slots
                            // share one object.
                            bottomMenuItem = bottomMenuConfig.createItem();

                            if (useBottomMenu2.equals("true")) {

                                if (bottomMenuImages.isNull(AppConfig.BOTTOM_MENU_2_ACTIVE_IMG) != true) {
                                    menuActiveImg = bottomMenuImages.getString(AppConfig.BOTTOM_MENU_2_ACTIVE_IMG);
                                }

                                if (bottomMenuImages.isNull(AppConfig.BOTTOM_MENU_2_IMG) != true) {
                                    menuEnableImg = bottomMenuImages.getString(AppConfig.BOTTOM_MENU_2_IMG);
                                }

                                if (data.isNull(AppConfig.BOTTOM_MENU_2_NAME) != true) {
                                    menuName = data.getString(AppConfig.BOTTOM_MENU_2_NAME);
                                }

                                if (menuActiveImg != null && menuActiveImg.length() > 0) {
                                    bottomMenuItem.activeImage = menuActiveImg;
                                    bottomMenuItem.enableImage = menuEnableImg;
                                    bottomMenuItem.name = menuName;
                                }

                                bottomMenuConfig.setItem(1, bottomMenuItem);
                            }

                            bottomMenuItem = bottomMenuConfig.createItem();

                            if (useBottomMenu3.equals("true")) {
                                if (bottomMenuImages.isNull(AppConfig.BOTTOM_MENU_3_ACTIVE_IMG) != true) {
                                    menuActiveImg = bottomMenuImages.getString(AppConfig.BOTTOM_MENU_3_ACTIVE_IMG);
                                }
                                if (bottomMenuImages.isNull(AppConfig.BOTTOM_MENU_3_IMG) != true) {
                                    menuEnableImg = bottomMenuImages.getString(AppConfig.BOTTOM_MENU_3_IMG);
                                }

                                if (data.isNull(AppConfig.BOTTOM_MENU_3_NAME) != true) {
                                    menuName = data.getString(AppConfig.BOTTOM_MENU_3_NAME);
                                }

                                if (menuActiveImg != null && menuActiveImg.length() > 0) {
                                    bottomMenuItem.activeImage = menuActiveImg;
                                    bottomMenuItem.enableImage = menuEnableImg;
                                    bottomMenuItem.name = menuName;
                                }

                                bottomMenuConfig.setItem(2, bottomMenuItem);
                            }

                            bottomMenuItem = bottomMenuConfig.createItem();

                            if (useBottomMenu4.equals("true")) {

                                if (bottomMenuImages.isNull(AppConfig.BOTTOM_MENU_4_ACTIVE_IMG) != true) {
                                    menuActiveImg = bottomMenuImages.getString(AppConfig.BOTTOM_MENU_4_ACTIVE_IMG);
                                }

                                if (bottomMenuImages.isNull(AppConfig.BOTTOM_MENU_4_IMG) != true) {
                                    menuEnableImg = bottomMenuImages.getString(AppConfig.BOTTOM_MENU_4_IMG);
                                }

                                if (data.isNull(AppConfig.BOTTOM_MENU_4_NAME) != true) {
                                    menuName = data.getString(AppConfig.BOTTOM_MENU_4_NAME);
                                }

                                if (menuActiveImg != null && menuActiveImg.length() > 0) {
                                    bottomMenuItem.activeImage = menuActiveImg;
                                    bottomMenuItem.enableImage = menuEnableImg;
                                    bottomMenuItem.name = menuName;
                                }

                                bottomMenuConfig.setItem(3, bottomMenuItem);
                            }

                            bottomMenuItem = bottomMenuConfig.createItem();

                            if (useBottomMenu5.equals("true")) {

                                if (bottomMenuImages.isNull(AppConfig.BOTTOM_MENU_5_ACTIVE_IMG) != true) {
                                    menuActiveImg = bottomMenuImages.getString(AppConfig.BOTTOM_MENU_5_ACTIVE_IMG);
                                }

                                if (bottomMenuImages.isNull(AppConfig.BOTTOM_MENU_5_IMG) != true) {
                                    menuEnableImg = bottomMenuImages.getString(AppConfig.BOTTOM_MENU_5_IMG);
                                }

                                if (data.isNull(AppConfig.BOTTOM_MENU_5_NAME) != true) {
                                    menuName = data.getString(AppConfig.BOTTOM_MENU_5_NAME);
                                }

                                if (menuActiveImg != null && menuActiveImg.length() > 0) {
                                    bottomMenuItem.activeImage = menuActiveImg;
                                    bottomMenuItem.enableImage = menuEnableImg;
                                    bottomMenuItem.name = menuName;
                                }

                                bottomMenuConfig.setItem(4, bottomMenuItem);
                            }

                            bottomMenuItem = bottomMenuConfig.createItem();

                            if (useBottomMenu6.equals("true")) {
                                if (bottomMenuImages.isNull(AppConfig.BOTTOM_MENU_6_ACTIVE_IMG) != true) {
                                    menuActiveImg = bottomMenuImages.getString(AppConfig.BOTTOM_MENU_6_ACTIVE_IMG);
                                }

                                if (bottomMenuImages.isNull(AppConfig.BOTTOM_MENU_6_IMG) != true) {
                                    menuEnableImg = bottomMenuImages.getString(AppConfig.BOTTOM_MENU_6_IMG);
                                }

                                if (data.isNull(AppConfig.BOTTOM_MENU_6_NAME) != true) {
                                    menuName = data.getString(AppConfig.BOTTOM_MENU_6_NAME);
                                }

                                if (menuActiveImg != null && menuActiveImg.length() > 0) {
                                    bottomMenuItem.activeImage = menuActiveImg;
                                    bottomMenuItem.enableImage = menuEnableImg;
                                    bottomMenuItem.name = menuName;
                                }

                                bottomMenuConfig.setItem(5, bottomMenuItem);
                            }

                            bottomMenuItem = bottomMenuConfig.createItem();

                            if (useBottomMenu7.equals("true")) {

                                if (bottomMenuImages.isNull(AppConfig.BOTTOM_MENU_7_ACTIVE_IMG) != true) {
                                    menuActiveImg = bottomMenuImages.getString(AppConfig.BOTTOM_MENU_7_ACTIVE_IMG);
                                }

                                if (bottomMenuImages.isNull(AppConfig.BOTTOM_MENU_7_IMG) != true) {
                                    menuEnableImg = bottomMenuImages.getString(AppConfig.BOTTOM_MENU_7_IMG);
                                }

                                if (data.isNull(AppConfig.BOTTOM_MENU_7_NAME) != true) {
                                    menuName = data.getString(AppConfig.BOTTOM_MENU_7_NAME);
                                }

                                if (menuActiveImg != null && menuActiveImg.length() > 0) {
                                    bottomMenuItem.activeImage = menuActiveImg;
                                    bottomMenuItem.enableImage = menuEnableImg;
                                    bottomMenuItem.name = menuName;
                                }

                                bottomMenuConfig.setItem(6, bottomMenuItem);
                            }

                            bottomMenuItem = bottomMenuConfig.createItem();

                            if (useBottomMenu8.equals("true")) {
                                if (bottomMenuImages.isNull(AppConfig.BOTTOM_MENU_8_ACTIVE_IMG) != true) {
                                    menuActiveImg = bottomMenuImages.getString(AppConfig.BOTTOM_MENU_8_ACTIVE_IMG);
                                }

                                if (bottomMenuImages.isNull(AppConfig.BOTTOM_MENU_8_IMG) != true) {
                                    menuEnableImg = bottomMenuImages.getString(AppConfig.BOTTOM_MENU_8_IMG);
                                }

                                if (data.isNull(AppConfig.BOTTOM_MENU_8_NAME) != true) {
                                    menuName = data.getString(AppConfig.BOTTOM_MENU_8_NAME);
                                }

                                if (menuActiveImg != null && menuActiveImg.length() > 0) {
                                    bottomMenuItem.activeImage = menuActiveImg;
                                    bottomMenuItem.enableImage = menuEnableImg;
                                    bottomMenuItem.name = menuName;
                                }

                                bottomMenuConfig.setItem(7, bottomMenuItem);
                            }

                            bottomMenuItem = bottomMenuConfig.createItem();

                            if (useBottomMenu9.equals("true")) {
                                if (bottomMenuImages.isNull(AppConfig.BOTTOM_MENU_9_ACTIVE_IMG) != true) {
                                    menuActiveImg = bottomMenuImages.getString(AppConfig.BOTTOM_MENU_9_ACTIVE_IMG);
                                }

                                if (bottomMenuImages.isNull(AppConfig.BOTTOM_MENU_9_IMG) != true) {
                                    menuEnableImg = bottomMenuImages.getString(AppConfig.BOTTOM_MENU_9_IMG);
                                }

                                if (data.isNull(AppConfig.BOTTOM_MENU_9_NAME) != true) {
                                    menuName = data.getString(AppConfig.BOTTOM_MENU_9_NAME);
                                }

                                if (menuActiveImg != null && menuActiveImg.length() > 0) {
                                    bottomMenuItem.activeImage = menuActiveImg;
                                    bottomMenuItem.enableImage = menuEnableImg;
                                    bottomMenuItem.name = menuName;
                                }

                                bottomMenuConfig.setItem(8, bottomMenuItem);
                            }

                            bottomMenuItem = bottomMenuConfig.createItem();

                            if (useBottomMenu10.equals("true")) {
                                if (bottomMenuImages.isNull(AppConfig.BOTTOM_MENU_10_ACTIVE_IMG) != true) {
                                    menuActiveImg = bottomMenuImages.getString(AppConfig.BOTTOM_MENU_10_ACTIVE_IMG);
                                }

                                if (bottomMenuImages.isNull(AppConfig.BOTTOM_MENU_10_IMG) != true) {
                                    menuEnableImg = bottomMenuImages.getString(AppConfig.BOTTOM_MENU_10_IMG);
                                }

                                if (data.isNull(AppConfig.BOTTOM_MENU_10_NAME) != true) {
                                    menuName = data.getString(AppConfig.BOTTOM_MENU_10_NAME);
                                }

                                if (menuActiveImg != null && menuActiveImg.length() > 0) {
                                    bottomMenuItem.activeImage = menuActiveImg;
                                    bottomMenuItem.enableImage = menuEnableImg;
                                    bottomMenuItem.name = menuName;
                                }

                                bottomMenuConfig.setItem(9, bottomMenuItem);
                            }

                        }

                        String iconColor = "";
                        if (data.isNull(AppConfig.ICON_COLOR) == false) {
                            iconColor = data.getString(AppConfig.ICON_COLOR);
                        }

                        String select_iconColor = "";
                        if (data.isNull(AppConfig.SELECTED_ICON_COLOR) == false) {
                            select_iconColor = data.getString(AppConfig.SELECTED_ICON_COLOR);
                        }

                        String fontColor = "";
                        if (data.isNull(AppConfig.FONT_COLOR) == false) {
                            fontColor = data.getString(AppConfig.FONT_COLOR);
                        }

                        String menuInit = "";
                        if (data.isNull(AppConfig.MENU_INIT) == false) {
                            menuInit = data.getString(AppConfig.MENU_INIT);
                        }

                        String lcpFlag = "false";
                        if (data.isNull(AppConfig.LCP_FLAG) == false) {
                            lcpFlag = data.getString(AppConfig.LCP_FLAG);
                        }

                        String freeOption = "false";
                        if (data.isNull(AppConfig.FREE_OPTION) == false) {
                            freeOption = data.getString(AppConfig.FREE_OPTION);
                        }

                        String adultAuth = "false";
                        if (data.isNull(AppConfig.ADULT_AUTH) == false) {
                            adultAuth = data.getString(AppConfig.ADULT_AUTH);
                        }

                        String adultOption = "false";
                        if (data.isNull(AppConfig.ADULT_OPTION) == false) {
                            adultOption = data.getString(AppConfig.ADULT_OPTION);
                        }

                        String autologin = "false";
                        if (data.isNull(AppConfig.AUTO_LOGIN) == false) {
                            autologin = data.getString(AppConfig.AUTO_LOGIN);
                        }

                        String cantnotloginUrl = "";
                        if (data.isNull(AppConfig.CANNOT_LOGIN_URL) == false) {
                            cantnotloginUrl = data.getString(AppConfig.CANNOT_LOGIN_URL);
                        }

                        // When the server sends no value, a fixed set of admin ids gets the value
                        // logapp1, and every other id stores null.
                        String allapUrl = null;
                        if (data.isNull(AppConfig.ALLAP_URL) == false) {
                            allapUrl = data.getString(AppConfig.ALLAP_URL);
                        } else {
                            if (AppConfig.ADMIN_ID.equals("")
                                    || AppConfig.ADMIN_ID.equals("shopid01") || AppConfig.ADMIN_ID.equals("shopid02") || AppConfig.ADMIN_ID.equals("shopid03")
                                    || AppConfig.ADMIN_ID.equals("shopid04") || AppConfig.ADMIN_ID.equals("") || AppConfig.ADMIN_ID.equals("shopid05")
                                    || AppConfig.ADMIN_ID.equals("shopid06") || AppConfig.ADMIN_ID.equals("shopid07") || AppConfig.ADMIN_ID.equals("shopid08")
                                    || AppConfig.ADMIN_ID.equals("shopid09")) {
                                allapUrl = "logapp1";
                            }
                        }

                        String backBtnMode = "DEFAULT";
                        if (data.isNull(AppConfig.BACK_BTN_MODE) == false) {
                            backBtnMode = data.getString(AppConfig.BACK_BTN_MODE);
                        }

                        String showMenuTooltip = "";
                        if (data.isNull(AppConfig.SHOW_MENU_TOOLTIP) == false) {
                            showMenuTooltip = data.getString(AppConfig.SHOW_MENU_TOOLTIP);
                        }

                        String bottomMenuComfig = "HALF";
                        if (data.isNull(AppConfig.BOTTOM_MENU_CONFIG) == false) {
                            bottomMenuComfig = data.getString(AppConfig.BOTTOM_MENU_CONFIG);
                        }

                        String configUrl = "shop_category";
                        if (data.isNull(AppConfig.CONFIG_URL) == false) {
                            configUrl = data.getString(AppConfig.CONFIG_URL);
                        }

                        String m_sNoticeCk = "";
                        if (data.isNull(AppConfig.NOTICE_CHECK) == false) {
                            m_sNoticeCk = data.getString(AppConfig.NOTICE_CHECK);
                        }

                        String sAuthcode = "";
                        if (data.isNull(AppConfig.CHECKAUTHCODE) == false) {
                            sAuthcode = data.getString(AppConfig.CHECKAUTHCODE);
                        }

                        String sPhoneagJang = null;
                        if (data.isNull(AppConfig.ALIM_ON_USE) == false) {
                            sPhoneagJang = data.getString(AppConfig.ALIM_ON_USE);
                        }

                        String sPhonePushOnff = null;
                        if (data.isNull(AppConfig.PHONE_PUSH_ONOFF) == false) {
                            sPhonePushOnff = data.getString(AppConfig.PHONE_PUSH_ONOFF);
                        }

                        String sAlimPushOnOff = null;
                        if (data.isNull(AppConfig.ALIM_PUSH_ONOFF) == false) {
                            sAlimPushOnOff = data.getString(AppConfig.ALIM_PUSH_ONOFF);
                        }

                        String sDinamicJang = null;
                        if (data.isNull(AppConfig.DYNAMIC_SETTING) == false) {
                            sDinamicJang = data.getString(AppConfig.DYNAMIC_SETTING);
                        }

                        String sDinamicOnOff = null;
                        if (data.isNull(AppConfig.DYNAMIC_ONOFF) == false) {
                            sDinamicOnOff = data.getString(AppConfig.DYNAMIC_ONOFF);
                        }

                        String bTypeIcon = null;
                        if (data.isNull(AppConfig.BOTTOM_TYPE_ICON) == false) {
                            bTypeIcon = data.getString(AppConfig.BOTTOM_TYPE_ICON);
                        }

                        JSONObject sBottomIconObj = null;
                        if (data.isNull(AppConfig.BOTTOM_ICON) == false) {
                            sBottomIconObj = data.getJSONObject(AppConfig.BOTTOM_ICON);
                        }

                        String sFamilyImg = null;
                        if (data.isNull(AppConfig.FAMILY_IMG) == false) {
                            sFamilyImg = data.getString(AppConfig.FAMILY_IMG);
                        }

                        String sFamilyThumb = null;
                        if (data.isNull(AppConfig.FAMILY_THUMB) == false) {
                            sFamilyThumb = data.getString(AppConfig.FAMILY_THUMB);
                        }

                        String sFamilyList = null;
                        if (data.isNull(AppConfig.FAMILY_LIST) == false) {
                            sFamilyList = data.getString(AppConfig.FAMILY_LIST);
                        }

                        JSONArray jsonArrayRecomm = null;
                        if (data.isNull(AppConfig.RECOMMEND_LIST) == false) {
                            jsonArrayRecomm = data.getJSONArray(AppConfig.RECOMMEND_LIST);
                        }

                        String sTemplate = null;
                        if (data.isNull(AppConfig.TEMPLATE) == false) {
                            sTemplate = data.getString(AppConfig.TEMPLATE);
                        }

                        String sHeaderUse = null;
                        if (data.isNull(AppConfig.HEADER_USE) == false) {
                            sHeaderUse = data.getString(AppConfig.HEADER_USE);
                        }

                        // A new map replaces the old one on every parse that reaches this point,
                        // so a key the server stopped sending, or one stored only conditionally
                        // below, does not linger from an earlier run. HashMap accepts the null
                        // values that several of these entries carry.
                        AppConfig.settingMap = new HashMap<String, String>();
                        AppConfig.settingMap.put(AppConfig.USE_BARCODE, barcode_value);
                        AppConfig.settingMap.put(AppConfig.USE_SIMPLE_REVIEW, review_value);
                        AppConfig.settingMap.put(AppConfig.PUSH_COLOR, push_value);
                        AppConfig.settingMap.put(AppConfig.PUSH_RECEIVE_DAY, received_value);
                        AppConfig.settingMap.put(AppConfig.USE_POPUP, popup_value);
                        AppConfig.settingMap.put(AppConfig.POPUP_IMAGE, popup_img_url);
                        AppConfig.settingMap.put(AppConfig.POPUP_LINK, popup_link_url);
                        AppConfig.settingMap.put(AppConfig.INTRO_ANDROID, introAndroid);
                        AppConfig.settingMap.put(AppConfig.PUSH_BENEFIT, pushBenefit);
                        AppConfig.settingMap.put(AppConfig.INVITATION_BENEFIT, invitation_value);
                        AppConfig.settingMap.put(AppConfig.IS_INVITATION, mobile_invi_value);
                        AppConfig.settingMap.put(AppConfig.SERVER, mAppServer);
                        AppConfig.settingMap.put(AppConfig.IS_JOIN, mMemberState);
                        AppConfig.settingMap.put(AppConfig.BACK_PATH, backpath);
                        AppConfig.settingMap.put(AppConfig.FORWARD_PATH, forwardpath);
                        AppConfig.settingMap.put(AppConfig.DELIVERY_PATH, deliverypath);
                        AppConfig.settingMap.put(AppConfig.INVITE_PATH, invitepath);
                        AppConfig.settingMap.put(AppConfig.REVIEW_PATH, reviewpath);
                        AppConfig.settingMap.put(AppConfig.PUSH_PATH, pushpath);
                        AppConfig.settingMap.put(AppConfig.MENU_PATH, menupath);
                        AppConfig.settingMap.put(AppConfig.PASSWORD_RULE, passwordrule_value);
                        AppConfig.settingMap.put(AppConfig.UPDATE_DATE, update_value);
                        AppConfig.settingMap.put(AppConfig.HOME_PATH, homepath);
                        AppConfig.settingMap.put(AppConfig.CATEGORY_PATH, m_mbdata);
                        AppConfig.settingMap.put(AppConfig.MYPAGE_PATH, m_mypagedata);
                        AppConfig.settingMap.put(AppConfig.BASKET_PATH, m_basketdata);
                        AppConfig.settingMap.put(AppConfig.USE_BACK_BTN, use_back_data);
                        AppConfig.settingMap.put(AppConfig.USE_FORWARD_BTN, use_forward_data);
                        AppConfig.settingMap.put(AppConfig.USE_HOME_BTN, use_home_data);
                        AppConfig.settingMap.put(AppConfig.USE_CATEGORY_BTN, use_m_bd);
                        AppConfig.settingMap.put(AppConfig.USE_MYPAGE_BTN, use_m_pd);
                        AppConfig.settingMap.put(AppConfig.USE_BASKET_BTN, use_m_bad);
                        AppConfig.settingMap.put(AppConfig.USE_DELIVERY_BTN, use_m_deliverydata);
                        AppConfig.settingMap.put(AppConfig.USE_INVITE_BTN, use_m_invitedata);
                        AppConfig.settingMap.put(AppConfig.USE_REVIEW_BTN, use_m_reviewdata);
                        AppConfig.settingMap.put(AppConfig.USE_PUSH_BTN, use_m_pushd);
                        AppConfig.settingMap.put(AppConfig.USE_MENU_BTN, use_m_menud);
                        AppConfig.settingMap.put(AppConfig.END_DATE, endDate_value);
                        AppConfig.settingMap.put(AppConfig.AUTH_TYPE, mAuthtype);
                        AppConfig.settingMap.put(AppConfig.MENU_COLOR, mMenucolor);
                        AppConfig.settingMap.put(AppConfig.SHOP_NAME, mShopname);
                        AppConfig.settingMap.put(AppConfig.ANDROID_VERSION, androidVersion);
                        AppConfig.settingMap.put(AppConfig.FREE_SHOP, freeShop);
                        AppConfig.settingMap.put(AppConfig.FEATURE_ENABLED, String.valueOf(featureEnabled));
                        AppConfig.settingMap.put(AppConfig.USE_INVITATION, useInvitation);
                        AppConfig.settingMap.put(AppConfig.INVITE_TEXT, inviteText);
                        AppConfig.settingMap.put(AppConfig.INVITE_MODE, inviteMode);
                        AppConfig.settingMap.put(AppConfig.SNS_OPTION, snsOption);
                        AppConfig.settingMap.put(AppConfig.EXTRA_TEXT, extraText);
                        AppConfig.settingMap.put(AppConfig.EXTRA_VALUE, extraValue);
                        AppConfig.settingMap.put(AppConfig.ICON_COLOR, iconColor);
                        AppConfig.settingMap.put(AppConfig.SELECTED_ICON_COLOR, select_iconColor);
                        AppConfig.settingMap.put(AppConfig.FONT_COLOR, fontColor);
                        AppConfig.settingMap.put(AppConfig.BOTTOM_DISPLAY, bottomDisplay);
                        AppConfig.settingMap.put(AppConfig.USE_SCRAP_BTN, useScrapBtn);
                        AppConfig.settingMap.put(AppConfig.SCRAP_PATH, scrapPath);
                        AppConfig.settingMap.put(AppConfig.MENU_INIT, menuInit);

                        AppConfig.settingMap.put(AppConfig.LCP_FLAG, lcpFlag);
                        AppConfig.settingMap.put(AppConfig.FREE_OPTION, freeOption);
                        AppConfig.settingMap.put(AppConfig.ADULT_AUTH, adultAuth);
                        AppConfig.settingMap.put(AppConfig.ADULT_OPTION, adultOption);
                        AppConfig.settingMap.put(AppConfig.AUTO_LOGIN, autologin);
                        AppConfig.settingMap.put(AppConfig.CANNOT_LOGIN_URL, cantnotloginUrl);
                        AppConfig.settingMap.put(AppConfig.ALLAP_URL, allapUrl);
                        AppConfig.settingMap.put(AppConfig.BACK_BTN_MODE, backBtnMode);
                        AppConfig.settingMap.put(AppConfig.SHOW_MENU_TOOLTIP, showMenuTooltip);
                        AppConfig.settingMap.put(AppConfig.BOTTOM_MENU_CONFIG, bottomMenuComfig);
                        AppConfig.settingMap.put(AppConfig.CONFIG_URL, configUrl);
                        AppConfig.settingMap.put(AppConfig.NOTICE_CHECK, m_sNoticeCk);
                        AppConfig.settingMap.put(AppConfig.CHECKAUTHCODE, sAuthcode);
                        AppConfig.settingMap.put(AppConfig.PHONE_AGREE, phoneAgree);
                        AppConfig.settingMap.put(AppConfig.INTRO_TIME, introTime);
                        AppConfig.settingMap.put(AppConfig.EXPIRE_MODE, expireMode);
                        AppConfig.settingMap.put(AppConfig.ALIM_ON_USE, sPhoneagJang);
                        // This value is also written to preferences, including null when the
                        // server did not send it.
                        pref.putString("ALIM_ON_USEYN", sPhoneagJang);

                        AppConfig.settingMap.put(AppConfig.PHONE_PUSH_ONOFF, sPhonePushOnff);
                        AppConfig.settingMap.put(AppConfig.ALIM_PUSH_ONOFF, sAlimPushOnOff);
                        AppConfig.settingMap.put(AppConfig.DYNAMIC_SETTING, sDinamicJang);
                        AppConfig.settingMap.put(AppConfig.DYNAMIC_ONOFF, sDinamicOnOff);

                        // The intro image list is read only for shops whose free_shop value is
                        // exactly "false"; otherwise imageArrayJson stays null and the single
                        // intro image is used. Parsing and re-serialising keeps only text that is
                        // a valid JSON array, and an invalid list is logged and ignored.
                        if (freeShop.equals("false")) {
                            if (data.isNull(AppConfig.INTRO_IMAGE_LIST) == false) {
                                String introImageList = data.getString(AppConfig.INTRO_IMAGE_LIST);
                                if (introImageList != null) {
                                    try {
                                        JSONArray jSONArray = new JSONArray(introImageList);
                                        imageArrayJson = jSONArray.toString();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        // The nested objects and the recommend list are stored as their JSON text,
                        // and only when present. When the server omits them, these keys are absent
                        // from the map rather than holding null.
                        if (pushClass != null) {
                            AppConfig.settingMap.put(AppConfig.PUSH_CLASS, pushClass.toString());
                        }
                        AppConfig.settingMap.put(AppConfig.BOTTOM_TYPE_ICON, bTypeIcon);
                        if (sBottomIconObj != null) {
                            AppConfig.settingMap.put(AppConfig.BOTTOM_ICON, sBottomIconObj.toString());
                        }
                        AppConfig.settingMap.put(AppConfig.FAMILY_IMG, sFamilyImg);
                        AppConfig.settingMap.put(AppConfig.FAMILY_THUMB, sFamilyThumb);
                        AppConfig.settingMap.put(AppConfig.FAMILY_LIST, sFamilyList);
                        if (jsonArrayRecomm != null) {
                            AppConfig.settingMap.put(AppConfig.RECOMMEND_LIST, jsonArrayRecomm.toString());
                        }
                        AppConfig.settingMap.put(AppConfig.TEMPLATE, sTemplate);
                        AppConfig.settingMap.put(AppConfig.HEADER_USE, sHeaderUse);

                        // The auth code check applies only when the device has a code and the
                        // server sent a non-empty one. A mismatch clears the saved domain, sets
                        // resultState to "8888" and the shared statusCode to "9999", and returns
                        // false at once, although settingMap has already been filled above.
                        String mGetAuthCode = WebUtils.getAuthCode(activity);
                        WebUtils.log(WebUtils.LogLevel.ERROR, "mGetAuthCode : " + mGetAuthCode);
                        WebUtils.log(WebUtils.LogLevel.ERROR, "AppConfig.CHECKAUTHCODE : " + AppConfig.settingMap.get(AppConfig.CHECKAUTHCODE));

                        if(mGetAuthCode != null) {
                            if (sAuthcode.isEmpty()) {
                                WebUtils.log(WebUtils.LogLevel.ERROR, "인증키가 비어있음.");
                            } else {
                                if (mGetAuthCode.equals(AppConfig.settingMap.get(AppConfig.CHECKAUTHCODE)) == false) {
                                    WebUtils.log(WebUtils.LogLevel.ERROR, "인증키에 문제가 있음!");

                                    resultState = "8888";
                                    succeeded = false;
                                    statusCode = "9999";

                                    pref.putString("PREF_NEW_DOMAIN", null);

                                    // Returning here skips the fallback branches. handleResult
                                    // then sees resultState "8888" and sends message 8888 when
                                    // AppConfig.stateCode is "403".
                                    return succeeded;
                                } else {
                                    WebUtils.log(WebUtils.LogLevel.ERROR, "인증키와 동일함.");
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any exception from the parse lands here. If a saved domain was in use,
                    // stateCode is cleared and the saved domain is forgotten. resolveDomain then
                    // always runs and overwrites resultState and succeeded, so the "9999" and
                    // false set here last only until that call returns.
                    if (dataOld != null) {
                        AppConfig.stateCode = "";
                        resultState = "9999";
                        succeeded = false;
                        pref.putString("PREF_NEW_DOMAIN", null);
                    }
                    e.printStackTrace();
                    resolveDomain(httpHelper, response, pref);
                }
            } else if(resultState.equals("403")) {
                // With no response at all, a task in state "403" fails with "9999" instead of
                // looking the domain up again.
                resultState = "9999";
                succeeded = false;
            } else if (dataOld != null) {
                // A saved domain that gave no response is forgotten and stateCode is cleared,
                // without a new lookup in this run.
                AppConfig.stateCode = "";
                resultState = "9999";
                succeeded = false;
                pref.putString("PREF_NEW_DOMAIN", null);
            } else {
                // With the built-in address and no response, the domain service is asked for a new
                // host.
                resolveDomain(httpHelper, response, pref);
            }
        } else {
            succeeded = false;
        }

        return succeeded;
    }

    /**
     * Runs on the UI thread with the task result. On the success path it blocks the app with a
     * dialog when the end date has passed or the installed version is older than the server's
     * android_version, and otherwise shows an intro image and notifies the handler. On failure
     * paths it either starts a new task against AppConfig.stateCode or sends 9999 or 8888 to the
     * handler, depending on the state pair.
     */
    protected void handleResult(Boolean handlerState) {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }

        if (resultState.equals(AppConfig.stateCode)) {

            // Both a settings map and a true result are needed. settingMap is static and may still
            // hold an earlier run's values, and it is already filled when the auth code
            // mismatches, so handlerState is what keeps those cases off the success path.
            if(AppConfig.settingMap != null && handlerState) {

                completed = true;

                Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);

                // Calendar months count from 0, so 1 is added. Month and day are then padded to
                // two digits, for example month index 2 becomes "03" and day 7 becomes "07",
                // giving an eight-digit year, month and day string.
                mMonth = mMonth + 1;
                String mStrMonth = "";
                String mStrDay = "";

                if (mMonth < 10) {
                    mStrMonth = "0";
                    mStrMonth += String.valueOf(mMonth);
                } else {
                    mStrMonth += String.valueOf(mMonth);
                }
                if (mDay < 10) {
                    mStrDay = "0";
                    mStrDay += String.valueOf(mDay);
                } else {
                    mStrDay += String.valueOf(mDay);
                }

                String mNow = String.valueOf(mYear) + mStrMonth + mStrDay;
                // END_DATE is required by the parse, so it is present here. Removing dashes brings
                // a dashed date into the same eight-digit form as mNow.
                String mEnd = AppConfig.settingMap.get(AppConfig.END_DATE).replace("-", "");

                long mChecked = WebUtils.getDateDiff(mNow, mEnd);
                // A negative difference from WebUtils.getDateDiff leads to the restriction dialog;
                // zero or more continues to the version check.
                if (mChecked < 0) {

                    // Built from the same custom layout as the version dialog below, with the
                    // restriction message set in code.
                    final Dialog dialog = new Dialog(this.activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.webview_custom_dialog);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

                    Button dialogButton = (Button) dialog.findViewById(R.id.alimPush_dialog_okBtn);
                    dialogButton.setText(android.R.string.ok);

                    TextView dialogMsg = (TextView) dialog.findViewById(R.id.alimPush_dialog_message);

                    dialogMsg.setMovementMethod(new ScrollingMovementMethod());
                    dialogMsg.setText("어플 서비스 이용에 제한이 있습니다.\n쇼핑몰 고객센터로 문의 주세요.");

                    // The dialog cannot be dismissed with back or an outside tap. The OK button is
                    // the only way out, and it finishes the activity.
                    dialog.setCancelable(false);

                    WindowManager wm2 = (WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE);
                    WindowManager.LayoutParams params2 = dialog.getWindow().getAttributes();


                    int width = 0;
                    // getSize is used above Honeycomb and the older getWidth otherwise; both give
                    // the display width in pixels.
                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
                        Point size = new Point();
                        wm2.getDefaultDisplay().getSize(size);
                        width = size.x;
                    } else {
                        width = wm2.getDefaultDisplay().getWidth();
                    }

                    // The dialog takes 80% of the screen width and its message 80% of that, so a
                    // 1080-pixel screen gives 864 and then 691 pixels.
                    params2.width = (int) (width * 0.8);
                    int viewWidth = (int) (params2.width * 0.8); // Popup 내부 view width 동기화 처리

                    dialogMsg.setWidth(viewWidth);

                    dialog.show();

                    dialogButton.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            activity.finish();
                        }
                    });
                } else {
                    // A NameNotFoundException for the app's own package is only logged, and then
                    // neither a dialog nor a handler message follows.
                    String mVerSmareeight = "";
                    try {
                        PackageInfo pi = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0);
                        // The installed version name is also published in
                        // AppConfig.appVersionName.
                        AppConfig.appVersionName = pi.versionName;
                        mVerSmareeight = AppConfig.appVersionName;

                        // Compared part by part, e.g. "1.10" is newer than "1.9.5": a missing part
                        // counts as 0 and only a part's leading digits count ("2.0-beta" is "2.0").
                        String[] mVerParts = mVerSmareeight.trim().split("\\.");
                        String[] mSPVersionParts = AppConfig.settingMap.get(AppConfig.ANDROID_VERSION).trim().split("\\.");
                        int versionOrder = 0;
                        // The loop stops at the first unequal part. For example, installed "1.2"
                        // against server "1.10" compares 1 with 1, then 2 with 10, giving a
                        // negative order and the update dialog. Installed "1.2.0" against "1.2"
                        // compares the missing third part as 0, ends at 0, and lets the app
                        // continue.
                        for (int part = 0; versionOrder == 0 && part < Math.max(mVerParts.length, mSPVersionParts.length); part++) {
                            // Prefixing "0" makes an empty or non-numeric part parse as 0 instead
                            // of throwing.
                            int nVerSmareeight = part < mVerParts.length ? Integer.parseInt("0" + mVerParts[part].replaceAll("\\D.*", "")) : 0;
                            int nSservicePackversionCode = part < mSPVersionParts.length ? Integer.parseInt("0" + mSPVersionParts[part].replaceAll("\\D.*", "")) : 0;
                            versionOrder = Integer.compare(nVerSmareeight, nSservicePackversionCode);
                        }

                        // Zero or more means the installed version is equal to or newer than the
                        // server's android_version, which defaults to 1.0.0 when the server omits
                        // it.
                        if(versionOrder >= 0) {

                            // Message 1 is sent on every run that passes the version check, before
                            // the image-date branch.
                            handler.sendEmptyMessage(1);

                            PrefManager pref = new PrefManager(this.activity);
                            String lastImge = pref.getString("PREF_IMGUPLOADDATE_VALUE", "");
                            // The stored date of the last image update is compared with the
                            // server's update_date. Equal dates keep the caches and send message
                            // 0. A different or first-time date takes the else branch, which does
                            // not send message 0 here.
                            if (lastImge.equals(AppConfig.settingMap.get(AppConfig.UPDATE_DATE))) {
                                showRandomIntroImage(pref);
                                String mAutoLogin = pref.getString("PREF_AUTOLOGIN_VALUE", "");
                                WebUtils.log(WebUtils.LogLevel.ERROR, "mAutoLogin :" + mAutoLogin);
                                handler.sendEmptyMessage(0);
                            } else {
                                // 기존 캐쉬 데이터 삭제
                                MemoryCacheUtils.removeFromCache(AppConfig.settingMap.get(AppConfig.INTRO_ANDROID), ImageLoader.getInstance().getMemoryCache());
                                DiskCacheUtils.removeFromCache(AppConfig.settingMap.get(AppConfig.INTRO_ANDROID), ImageLoader.getInstance().getDiskCache());

                                WebUtils.refreshIntro(this.activity);
                                showRandomIntroImage(pref);
                                // 이전에 캐시에 저장되어있던 이미지 모두 삭제
                                clearDirectory(null);
                                // 이미지 업데이트 날짜 변수를 업데이트..
                                pref.putString("PREF_IMGUPLOADDATE_VALUE", AppConfig.settingMap.get(AppConfig.UPDATE_DATE));

                                // The new date is stored before SettingsSyncTask starts, so the
                                // next launch with the same update_date takes the cached branch
                                // above even if this sync does not finish.
                                new SettingsSyncTask(this.activity, handler).execute();
                            }
                        } else {

                            // Only this branch and the failure branches clear completed; the
                            // expired-date dialog path leaves it true.
                            this.completed = false;

                            // Same dialog setup as the restriction dialog, but the message is the
                            // version_txt resource and OK sends the user to the app's store page.
                            final Dialog dialog = new Dialog(this.activity);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.webview_custom_dialog);
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

                            Button dialogButton2 = (Button) dialog.findViewById(R.id.alimPush_dialog_okBtn);
                            dialogButton2.setText(android.R.string.ok);

                            TextView dialogMsg2 = (TextView) dialog.findViewById(R.id.alimPush_dialog_message);

                            dialogMsg2.setMovementMethod(new ScrollingMovementMethod());
                            dialogMsg2.setText(this.activity.getString(R.string.version_txt));

                            dialog.setCancelable(false);

                            WindowManager wm3 = (WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE);
                            WindowManager.LayoutParams params3 = dialog.getWindow().getAttributes();

                            int width_b = 0;

                            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
                                Point size = new Point();
                                wm3.getDefaultDisplay().getSize(size);
                                width_b = size.x;
                            } else {
                                width_b = wm3.getDefaultDisplay().getWidth();
                            }

                            params3.width = (int) (width_b * 0.8);
                            int viewWidth = (int) (params3.width * 0.8); // Popup 내부 view width 동기화 처리

                            dialogMsg2.setWidth(viewWidth);

                            dialog.show();

                            dialogButton2.setOnClickListener(new View.OnClickListener(){

                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    Intent intent2 = new Intent(Intent.ACTION_VIEW);
                                    intent2.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
                                    // The market link may have no handler on the device. The
                                    // exception is then logged, and the activity finishes either
                                    // way.
                                    try {
                                        activity.startActivity(intent2);
                                    } catch (ActivityNotFoundException e) {
                                        e.printStackTrace();
                                    }

                                    activity.finish();
                                }
                            });

                        }

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

            } else if (AppConfig.responseCode == 403) {

                // When the settings request did not succeed but AppConfig.responseCode is 403, the
                // request is retried in a new task whose state is the current stateCode, so its
                // background check passes.
                new AppConfigTask(this.activity, this.imageView, this.handler, AppConfig.stateCode).execute();
            } else {

                // Any other failure on this path reports 9999 to the handler.
                this.completed = false;

                handler.sendEmptyMessage(9999);
            }

        } else {

            // resultState "403" here means resolveDomain found a new host during this run. While
            // stateCode is "0", a new task repeats the settings request against that host.
            if (AppConfig.stateCode.equals("0") && resultState.equals("403")) {

                new AppConfigTask(this.activity, this.imageView, this.handler, AppConfig.stateCode).execute();
            }

            // completed is cleared on every path whose state does not match stateCode, including
            // the one that starts a new task.
            this.completed = false;

            // With stateCode "403", a "9999" state and an "8888" state are each passed to the
            // handler as a message with the same number. Any other pair sends nothing.
            if (AppConfig.stateCode.equals("403") && resultState.equals("9999")) {
                handler.sendEmptyMessage(9999);
            }

            if (AppConfig.stateCode.equals("403") && resultState.equals("8888")) {
                handler.sendEmptyMessage(8888);
            }
        }

        isCompleted();

    }

    /**
     * Runs loadSettingsInBackground off the UI thread. Its writes to fields such as imageArrayJson
     * and resultState are the ones handleResult later reads.
     */
    @Override
    protected Boolean doInBackground(String... params) {
        return loadSettingsInBackground(params);
    }

    /**
     * Called on the UI thread with the value returned from doInBackground.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        handleResult(result);
    }

    /**
     * Runs on the UI thread before the background work and opens the loading dialog that
     * handleResult dismisses.
     */
    @Override
    protected void onPreExecute() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }

        this.progressDialog = LoadingDialog.open(activity, "", "", true, false, null);
    }

    /**
     * Starts false. handleResult sets it true on its success path and false on a version mismatch
     * and on failures.
     */
    private boolean completed;

    /**
     * Returns whether handleResult last reached its success path without a version mismatch; it is
     * false until then.
     */
    public boolean isCompleted() {
        return completed;
    }
}
