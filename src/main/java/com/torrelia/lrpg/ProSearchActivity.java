/*
 * Runs a product search screen. onCreate sizes a status-bar spacer, wires the back button, starts
 * loading hot words and focuses the keyword box with the soft keyboard shown. Hot words come from
 * the hot-word endpoint. When that reply's code isn't "1", they come from the search_hot array in
 * the cached loginInfo instead. The search button and a tapped hot word both call search_pro,
 * whose asynchronous callback replaces the result list with one inflated row per product. Tapping
 * a row opens ProDetailActivity with the product id and its full JSON.
 */
package com.torrelia.lrpg;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.gyf.immersionbar.ImmersionBar;
import com.torrelia.lrpg.utils.AjaxHttp;
import com.torrelia.lrpg.utils.Cache;
import com.torrelia.lrpg.utils.TextJustification;
import com.torrelia.lrpg.utils.UIUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProSearchActivity extends AppCompatActivity {
  TextView pageTitle;
  LinearLayout status_bar;
  Cache cache;
  FrameLayout backPage;
  /**
   * The last search reply's data array, replaced on each successful callback; row listeners do not
   * read it later.
   */
  JSONArray pList;
  LinearLayout pro_search_list;
  FrameLayout pro_search_loading;
  WarpLinearLayout pro_search_hot_box;
  /**
   * Parsed from the cache only when the hot-word reply lacks code "1".
   */
  JSONObject uObj;
  /**
   * Declared as a TextView but cast to EditText in onCreate, so the layout view must be an
   * EditText or the cast throws ClassCastException.
   */
  TextView pro_search_keyword;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_pro_search);
    ImmersionBar.with(this)
      .reset()
      .statusBarDarkFont(true)
      .navigationBarColor(R.color.white)
      .init();
    cache = new Cache(this);
    //透明状态栏
    status_bar = findViewById(R.id.prodetail_status_bar);
    // The spacer takes the status-bar height so the page content starts below the transparent bar;
    // the cast assumes the spacer's parent is a LinearLayout.
    LinearLayout.LayoutParams layoutParams= (LinearLayout.LayoutParams) status_bar.getLayoutParams() ;
    layoutParams.height= UIUtils.status_bar_height() ;
    status_bar.setLayoutParams(layoutParams);
    backPage = findViewById(R.id.back_page);
    backPage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    pro_search_hot_box = findViewById(R.id.pro_search_hot_box);
    initHot();
    pro_search_list = findViewById(R.id.pro_search_result);
    pro_search_keyword = findViewById(R.id.pro_search_keyword);
    // Focus and keyboard are requested at once so typing can begin without tapping the box.
    showKeyboard((EditText) pro_search_keyword);
    pro_search_loading = findViewById(R.id.pro_search_loading);
    findViewById(R.id.pro_search_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      String key  =  pro_search_keyword.getText().toString();
      // toString never yields null, so only an empty keyword reaches the toast; whitespace-only
      // text still searches.
      if(key!=null && !key.equals("")){
        // Old rows are cleared and the loader shown before the request, so stale results are not
        // left beside the spinner while the reply is pending.
        if (pro_search_list.getChildCount() > 0) {
          pro_search_list.removeAllViews();
        }
        hideKeyboard();
        pro_search_loading.setVisibility(View.VISIBLE);
        search_pro(key);
      }else{
        UIUtils.toast("请输入关键字");
      }
      }
    });
  }

  /**
   * Adds one tappable item per hot word to the box without clearing it first, so a second call
   * appends a second set of items.
   */
  public  void  initHot(){
    LayoutInflater inflater = LayoutInflater.from(this);
    JSONObject httpObj = new JSONObject();
    AjaxHttp.getInstance().get(UIUtils.apiUrl("taobao/hotword"), httpObj, new AjaxHttp.DoneFunction() {
      @Override
      public void callBack(JSONObject rs) throws JSONException {
        if(rs.has("code") && rs.getString("code").equals("1")) {
          JSONArray hotLs = rs.getJSONArray("data");
          for(int h=0;h<hotLs.length();h++){
            // Inflating with a null parent drops the item root's XML layout params, so addView
            // gives the item the box's default params.
            View hotview = inflater.inflate(R.layout.activity_pro_search_hot_item, null);
            TextView hot_word = hotview.findViewById(R.id.hot_word);
            hot_word.setText(hotLs.getString(h));
            pro_search_hot_box.addView(hotview);
            // Each listener captures its own hot_word view; unlike the button path, it neither
            // shows the loader nor hides the keyboard.
            hot_word.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                pro_search_keyword.setText(hot_word.getText().toString());
                search_pro(hot_word.getText().toString());
              }
            });
          }
        }else{
          // If the cache is empty or search_hot is missing or empty, the box stays empty.
          if(cache.haskey("loginInfo") && !cache.get("loginInfo","").equals("")){
            uObj = new JSONObject( cache.get("loginInfo","") );
            if(uObj.has("config_data") && uObj.getJSONObject("config_data").has("search_hot") && uObj.getJSONObject("config_data").getJSONArray("search_hot").length()>0 ){
              JSONArray hotLs = uObj.getJSONObject("config_data").getJSONArray("search_hot");
              for(int h=0;h<hotLs.length();h++){
                View hotview = inflater.inflate(R.layout.activity_pro_search_hot_item, null);
                TextView hot_word = hotview.findViewById(R.id.hot_word);
                hot_word.setText(hotLs.getString(h));
                pro_search_hot_box.addView(hotview);
                hot_word.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    pro_search_keyword.setText(hot_word.getText().toString());
                    search_pro(hot_word.getText().toString());
                  }
                });
              }
            }
          }
        }
      }
    });
  }
  /**
   * Posts the keyword to taobao/keywordsearch and hides the loader. A reply whose code is "1" and
   * that has data rebuilds the list; any other reply toasts its msg.
   */
  private  void  search_pro(String keyword){
    LayoutInflater inflater = LayoutInflater.from(this);
    try {
      JSONObject httpObj = new JSONObject();
      httpObj.put("search", keyword);
      // The endpoint URL travels inside the body as reqUrl, since post receives only this object.
      httpObj.put("reqUrl",UIUtils.apiUrl("taobao/keywordsearch"));
      AjaxHttp.getInstance().post(httpObj, new AjaxHttp.DoneFunction() {
        @Override
        public void callBack(JSONObject rs) throws JSONException {
          if(rs.has("code") && rs.getString("code").equals("1")){
            if(rs.has("data")){
              pro_search_loading.setVisibility(View.GONE);
              pList = rs.getJSONArray("data");
              // 图片 圆角
              // Glide's RoundedCorners radius is in pixels, so the corner size does not scale with
              // screen density.
              RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(30));
              // Clearing here also covers the hot-word path, which does not clear rows before
              // searching.
              if (pro_search_list.getChildCount() > 0) {
                pro_search_list.removeAllViews();
              }
              for(int i=0;i<pList.length();i++){
                // Each row is added before its fields are filled, so a JSONException from a later
                // field (a missing item_id, say) stops the loop and leaves that row on screen.
                View pView = inflater.inflate(R.layout.activity_pro_item, null);
                pro_search_list.addView(pView);
                // 获取 商品 id 放到fram 中
                String proId = pList.getJSONObject(i).getString("item_id");
                JSONObject proInfo = pList.getJSONObject(i);
                pView.findViewById(R.id.pro_detail).setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View prodetail) {
                    Intent prodetailIntent = new Intent(ProSearchActivity.this,ProDetailActivity.class);
                    prodetailIntent.putExtra("proId",proId);
                    // Sent as a JSON string because an Intent extra cannot hold a JSONObject
                    // directly.
                    prodetailIntent.putExtra("proInfo",proInfo.toString());
                    startActivity(prodetailIntent);
                  }
                });
                ImageView pro_img = pView.findViewById(R.id.pro_img);
                if(pList.getJSONObject(i).has("pict_url")){
                  String imgUrl = pList.getJSONObject(i).getString("pict_url");
                  if(imgUrl.indexOf("http:")<0 &&  imgUrl.indexOf("https:")<0){
                    imgUrl = "http:"+imgUrl;
                  }
                  Glide.with(ProSearchActivity.this).load(imgUrl).apply(options).into(pro_img);
                }
                TextView pro_title = pView.findViewById(R.id.pro_title);
                if(pList.getJSONObject(i).has("title")){
                  String title = pList.getJSONObject(i).getString("title");
                  // A 40-character title keeps its first 35 characters plus "...", 38 in all; a
                  // title of 35 or fewer is shown whole.
                  if(title.length()>35){
                    title = title.substring(0,35)+"...";
                  }
                  SpannableString str = new SpannableString(title);
                  pro_title.setText(str);
                  TextJustification.justify(pro_title);
                }
                TextView pro_price1 = pView.findViewById(R.id.pro_price1);
                if(pList.getJSONObject(i).has("zk_final_price")){
                  String price = "到手价:￥"+ pList.getJSONObject(i).getString("zk_final_price");
                  // The prefix 到手价:￥ is five characters, so the span from 5 to the end covers only
                  // the amount; for "到手价:￥9.9" it runs from 5 to 8.
                  pro_price1.setText(UIUtils.changeTextColor(price, Color.parseColor("#F85F0C"),5,price.length(),20));
                }
                TextView pro_price0 = pView.findViewById(R.id.pro_price0);
                if(pList.getJSONObject(i).has("reserve_price")){
                  String prodetail_price0 = "￥"+pList.getJSONObject(i).getString("reserve_price");
                  pro_price0.setText(UIUtils.textStrikethrough(prodetail_price0,0,prodetail_price0.length()));
                }else{
                  // Without reserve_price, the struck price reuses the final price: substring(4)
                  // drops the four-character label, so "到手价:￥9.9" becomes "￥9.9". This relies on
                  // pro_price1 having been set just above.
                  String prodetail_price0 = pro_price1.getText().toString().substring(4);
                  pro_price0.setText(UIUtils.textStrikethrough(prodetail_price0,0,prodetail_price0.length()));
                }
                TextView pro_volume = pView.findViewById(R.id.pro_volume);
                if(pList.getJSONObject(i).has("volume")){
                  String sold = pList.getJSONObject(i).getString("volume");
                  // volume must parse as an int or parseInt throws. Only values above 10000 go
                  // through price_two_chu with "10000" and get the 万 suffix, so exactly 10000
                  // shows as is.
                  if(Integer.parseInt(pList.getJSONObject(i).getString("volume"))>10000){
                    sold = UIUtils.price_two_chu(pList.getJSONObject(i).getString("volume"),"10000")+"万";
                  }
                  pro_volume.setText("已售:"+sold);
                }
              }
            }else{
              pro_search_loading.setVisibility(View.GONE);
              UIUtils.toast(rs.getString("msg"));
            }
          }else{
            pro_search_loading.setVisibility(View.GONE);
            UIUtils.toast(rs.getString("msg"));
          }
        }
      });
    }catch (JSONException e){
      e.fillInStackTrace();
    }
  }

  /**
   * 弹出键盘
   */
  private void showKeyboard(final  EditText et){
    // Focusability is turned on before requestFocus, because a view that cannot take focus ignores
    // the request and showSoftInput then has no focused editor.
    if (et != null) {
      et.setFocusable(true);
      et.setFocusableInTouchMode(true);
      et.requestFocus();
      InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      inputManager.showSoftInput(et,0);
    }
  }
  /**
   * 隐藏键盘
   */
  private void hideKeyboard(){
    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    // hideSoftInputFromWindow needs the focused view's window token, so with nothing focused the
    // call is skipped.
    if(inputManager.isActive() && getCurrentFocus()!=null){
      if (getCurrentFocus().getWindowToken()!=null) {
        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
      }
    }

  }
}
