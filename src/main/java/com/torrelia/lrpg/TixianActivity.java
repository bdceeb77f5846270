/*
 * Shows a cached balance and a grid of fixed amount options, lets the user pick one, and posts the
 * pick to the "member/tx" endpoint. onCreate calls getTxData, which parses the cached "loginInfo"
 * into uObj and txBalance, rebuilds the hard-coded txData array with one button per shown option,
 * and preselects the first option through showTxTiaoOne. Tapping a button restyles all buttons via
 * clearBtnSelected and then calls showTxTiao, which stores txAmount and swaps the submit and
 * disabled buttons by comparing balance and amount in cents. txSubmit sends txAmount; on success
 * it writes the returned balance fields back to uObj, the cache and MainActivity.loginInfo, then
 * calls getTxData again to redraw.
 */
package com.torrelia.lrpg;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;
import com.torrelia.lrpg.ad.Ad;
import com.torrelia.lrpg.utils.AjaxHttp;
import com.torrelia.lrpg.utils.Cache;
import com.torrelia.lrpg.utils.UIUtils;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

////--------------------------------------------------------------------------------------------------------------------------
////--------------------------------------------------------------------------------------------------------------------------
public class TixianActivity extends AppCompatActivity {
    LinearLayout status_bar;
    TextView tv_tx_tip,tv_tx_desc,tv_tx_chb,tv_tx_zd,tv_tx_hy;
    /**
     * The two submit buttons are swapped by the show methods, so after either one runs exactly one
     * of them is visible.
     */
    Button btn_tx_submit, btn_tx_disable;
    FrameLayout backPage;
    /**
     * txAmount is the selected option's "amount" string exactly as stored in txData. txSubmit
     * compares it with equals, so "1.0" and "1" do not match. txBalance is the cached "jbtocny"
     * value in yuan, 0 until one is read.
     */
    String txAmount,txBalance = "0";
    /**
     * Login info parsed from the cache in getTxData. txSubmit reads its "id" and overwrites its
     * balance fields after a successful request, so it must be set before txSubmit runs.
     */
    JSONObject uObj;
    Cache cache;
    /**
     * Rebuilt from scratch on each getTxData call. Each entry holds "amount", "desc", "tiaojian"
     * and "show", all as strings, and txSubmit and both show methods look rows up by "amount".
     */
    JSONArray txData;
    /**
     * Holds the option buttons. Its children are cleared and re-added on every refresh, so they
     * follow txData order, with at most one placeholder at the end.
     */
    WarpLinearLayout pageLayout;
    //--------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tixian);
        //透明状态栏
        ImmersionBar.with(TixianActivity.this).reset().statusBarDarkFont(true).navigationBarColor(R.color.white).init();
        // The cache has to exist before getTxData runs, because getTxData reads "loginInfo" from
        // it.
        cache = new Cache(this);

        status_bar = findViewById(R.id.tx_status_bar);
        // The spacer is grown to the status bar height so content starts below the transparent
        // status bar that ImmersionBar sets up; the cast requires the spacer to sit in a
        // LinearLayout.
        LinearLayout.LayoutParams  params = (LinearLayout.LayoutParams)status_bar.getLayoutParams();
        params.height  = UIUtils.status_bar_height();
        status_bar.setLayoutParams(params);

        //返回
        backPage = findViewById(R.id.back_page);
        backPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TixianActivity.this.finish();
            }
        });
        //===============================================
        btn_tx_submit = findViewById(R.id.btn_tx_submit);
        btn_tx_disable = findViewById(R.id.btn_tx_disable);
        tv_tx_tip = findViewById(R.id.tv_tx_tip);
        // Fake bold draws the tip text thicker without needing a bold font.
        tv_tx_tip.getPaint().setFakeBoldText(true);
        tv_tx_desc = findViewById(R.id.tv_tx_desc);
        tv_tx_chb = findViewById(R.id.tv_tx_chb);
        tv_tx_zd = findViewById(R.id.tv_tx_zd);
        tv_tx_hy = findViewById(R.id.tv_tx_hy);

        // Must come after the view lookups above, since the show methods it triggers toggle the
        // submit, disabled and tip views.
        getTxData();

        // Requests an interstitial ad sized to the screen width in dp minus 50; the callback
        // ignores the result.
        Ad.ad_interstitial(this, TixianActivity.this, UIUtils.px2dp(UIUtils.winWidth()) - 50, 0, new Ad.DoneFunction() {
            @Override
            public void callBack(int adType, View ad) throws JSONException {
            }
        });
    }
    //----------------------------------------------------------------------------------------------
    // 提交提现
    public void txSubmit(View view){
        // Nothing happens when txData is empty. txData and uObj must already have been built by
        // getTxData.
        if(txData.length()>0){
            try {
                for (int i = 0; i < txData.length(); i++) {
                    // The match is a plain string comparison against the stored "amount", so a
                    // txAmount set by showTxTiao or showTxTiaoOne always matches its own row.
                    if(txData.getJSONObject(i).getString("amount").equals(txAmount)){
                        //申请提现
                        JSONObject paramsObj = new JSONObject();
                        paramsObj.put("amount", txAmount);
                        // Falls back to user id "0" when the cached login info has no "id".
                        paramsObj.put("user_id", uObj.has("id") ? uObj.getString("id"):"0");
                        paramsObj.put("reqUrl", UIUtils.apiUrl("member/tx"));
                        AjaxHttp.getInstance().post(paramsObj, new AjaxHttp.DoneFunction() {
                            @Override
                            public void callBack(JSONObject resObj) throws JSONException {
                                // Success means "code" equals the string "1". Any other code, or
                                // none, shows the server "msg" or, if there is no "msg", a generic
                                // network toast.
                                if (resObj.has("code") && resObj.getString("code").equals("1")){
                                    //设置新的用户信息
                                    if(uObj.has("balance") && resObj.getJSONObject("data").has("balance")){
                                        // A field is copied only when uObj already has the key and
                                        // the response "data" object carries it, so the login info
                                        // never gains new keys here.
                                        uObj.put("balance",resObj.getJSONObject("data").getString("balance"));
                                    }
                                    if(uObj.has("jinbi") && resObj.getJSONObject("data").has("jinbi")){
                                        uObj.put("jinbi",resObj.getJSONObject("data").getString("jinbi"));
                                    }
                                    if(uObj.has("jbtocny") && resObj.getJSONObject("data").has("jbtocny")){
                                        uObj.put("jbtocny",resObj.getJSONObject("data").getString("jbtocny"));
                                    }
                                    // Persisting before getTxData matters: getTxData re-reads
                                    // "loginInfo" from the cache, so the updated "jbtocny" becomes
                                    // the new txBalance and the buttons are re-evaluated against
                                    // it.
                                    cache.put("loginInfo",uObj.toString());
                                    // Keeps the static copy in MainActivity equal to the cached
                                    // string.
                                    MainActivity.loginInfo = uObj.toString();
                                    UIUtils.toast(resObj.getString("msg"));
                                    getTxData();
                                }else{
                                    if (resObj.has("msg")) {
                                        UIUtils.toast(resObj.getString("msg"));
                                    } else {
                                        UIUtils.toast("网络异常,请稍后在试");
                                    }
                                }
                            }
                        });
                        // Stops after the first matching row, so one tap sends at most one request
                        // even if two rows shared an amount.
                        break;
                    }
                }
            } catch (JSONException e) {
                // Any JSON error while building the request ends in a generic toast.
                e.fillInStackTrace();
                UIUtils.toast("系统异常,请稍后在试");
            }
        }
    }
    //----------------------------------------------------------------------------------------------
    private void getTxData() {
        // Runs on create and after each successful submit. Every step below is skipped when
        // "loginInfo" is missing or empty, which leaves the screen, uObj and txData as they were.
        try {
            if (cache.haskey("loginInfo") && !cache.get("loginInfo","").equals("")) {
                uObj = new JSONObject(cache.get("loginInfo",""));
                //====================================================
                if (uObj.has("jbtocny")) {
                    // Without "jbtocny", txBalance keeps its previous value, which is "0" on the
                    // first run.
                    txBalance = uObj.getString("jbtocny");
                }
                TextView tixian_balance = findViewById(R.id.tixian_balance);
                tixian_balance.setText("￥" + txBalance);
                //===============
                TextView wx_account = findViewById(R.id.wx_account);
                //=====================================================
                //提现数据
                txData = new JSONArray();
                // Five fixed options, all with "show" set to "1". Amounts are strings such as
                // "0.5" and "100.0", and the button labels and later lookups use that exact text.
                txData.put(new JSONObject("{\"amount\":\"0.5\",\"desc\":\"当天拆红包60个\",\"tiaojian\":{\"chbCount\":\"0\",\"chbLimit\":\"60\",\"hydCount\":\"0\",\"hydLimit\":\"5\"},\"show\":\"1\"}"));
                txData.put(new JSONObject("{\"amount\":\"1.0\",\"desc\":\"当天拆红包90个\",\"tiaojian\":{\"chbCount\":\"0\",\"chbLimit\":\"90\",\"hydCount\":\"0\",\"hydLimit\":\"7\"},\"show\":\"1\"}"));
                txData.put(new JSONObject("{\"amount\":\"100.0\",\"desc\":\"当天拆红包150个\",\"tiaojian\":{\"chbCount\":\"0\",\"chbLimit\":\"150\",\"hydCount\":\"0\",\"hydLimit\":\"12\"},\"show\":\"1\"}"));
                txData.put(new JSONObject("{\"amount\":\"200.0\",\"desc\":\"当天拆红包200个\",\"tiaojian\":{\"chbCount\":\"0\",\"chbLimit\":\"200\",\"hydCount\":\"0\",\"hydLimit\":\"18\"},\"show\":\"1\"}"));
                txData.put(new JSONObject("{\"amount\":\"300.0\",\"desc\":\"当天拆红包260个\",\"tiaojian\":{\"chbCount\":\"0\",\"chbLimit\":\"260\",\"hydCount\":\"0\",\"hydLimit\":\"30\"},\"show\":\"1\"}"));




                Log.e("TixianActivity:67",txData.toString());


                pageLayout = findViewById(R.id.layout_txbtn_list);
                // Clearing first keeps a refresh from appending a second set of buttons.
                if(pageLayout.getChildCount()>0){
                    pageLayout.removeAllViews();
                }
                LayoutInflater inflater = LayoutInflater.from(this);

                int vsum = 0;
                for(int i=0;i<txData.length();i++){
                    // Inflated without a parent, so the row's root layout attributes are not
                    // resolved against pageLayout here.
                    View inflate = inflater.inflate(R.layout.activity_txbtn_list, null);
                    // Rows whose "show" is not "1" get no button and are not counted in vsum.
                    if (txData.getJSONObject(i).getString("show").equals("1")) {
                        vsum ++;
                        TextView btn_amount = inflate.findViewById(R.id.btn_amount);
                        //============================
                        btn_amount.setText(txData.getJSONObject(i).getString("amount")+"元");
                        //============================
                        int finalI = i;
                        inflate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Resets every child to the unselected style before marking this
                                // one, so only one button looks selected at a time.
                                clearBtnSelected(pageLayout);
                                btn_amount.setBackgroundResource(R.drawable.border_red_bgred);
                                btn_amount.setTextColor(Color.WHITE);
                                //================
                                showTxTiao(finalI);
                            }
                        });
                        //============================
                        pageLayout.addView(inflate);
                    }
                }

                // 按钮数量为奇数时补一个空位
                if (vsum % 2 >0 ){
                    // With the five shown options, vsum is 5, so one placeholder row is appended
                    // to make six cells. Its amount text is hidden, its empty text is shown, and
                    // it gets no click listener.
                    View inflate = inflater.inflate(R.layout.activity_txbtn_list, null);
                    TextView txtEmpty = inflate.findViewById(R.id.btn_amount);
                    txtEmpty.setVisibility(View.GONE);
                    TextView txtEmpty2 = inflate.findViewById(R.id.btn_amount_none);
                    txtEmpty2.setVisibility(View.VISIBLE);
                    pageLayout.addView(inflate);
                }
                //=======================================================
                TextView firstAmount = pageLayout.getChildAt(0).findViewById(R.id.btn_amount);
                firstAmount.setBackgroundResource(R.drawable.border_red_bgred);
                firstAmount.setTextColor(Color.WHITE);
                showTxTiaoOne(firstAmount.getText().toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------
    private void clearBtnSelected(WarpLinearLayout pLayout) {
        // Also restyles the placeholder cell, but its amount text is hidden, so the change does
        // not show there.
        for (int i = 0; i < pLayout.getChildCount(); i++) {
            TextView amountText = pLayout.getChildAt(i).findViewById(R.id.btn_amount);
            amountText.setBackgroundResource(R.drawable.border_red_bgwhite);
            amountText.setTextColor(Color.parseColor("#ff2153"));
        }
    }
    //----------------------------------------------------------------------------------------------
    private void showTxTiao(int row){
        // Works on the row index passed by the click listener, while showTxTiaoOne works from a
        // label. Both set txAmount, which txSubmit later sends.
        try {
            Log.e("TixianActivity-row:202",txData.getJSONObject(row).toString());
            BigDecimal moneyCent = new BigDecimal("100");
            //当前用户余额(分)
            BigDecimal balance = new BigDecimal(txBalance).multiply(moneyCent);
            txAmount = txData.getJSONObject(row).getString("amount");
            //要提现金额(分)
            BigDecimal txAmountCent = new BigDecimal(txAmount).multiply(moneyCent);
            // Compares whole cents. A balance of "0.8" gives 80 and an amount of "0.5" gives 50,
            // so submit is shown. A balance of exactly "0.5" gives 50, which is not greater than
            // 50, so the disabled button is shown instead. intValue drops any fraction of a cent.
            if(balance.intValue() > txAmountCent.intValue()) {
                btn_tx_submit.setVisibility(View.VISIBLE);
                btn_tx_disable.setVisibility(View.GONE);
                //====================================================================================
                if(txData.getJSONObject(row).getString("amount").equals("0.3")){
                    //今天拆红包(已拆次数)
                    String txt1 = txData.getJSONObject(row).getJSONObject("tiaojian").getString("chbCount");
                    //最少拆红包(要拆次数)
                    String txt2 = txData.getJSONObject(row).getJSONObject("tiaojian").getString("chbLimit");
                }
            } else {
                //不可提现
                tv_tx_chb.setVisibility(View.GONE);
                tv_tx_zd.setVisibility(View.GONE);
                tv_tx_hy.setVisibility(View.GONE);
                btn_tx_submit.setVisibility(View.GONE);
                btn_tx_disable.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------
    private void showTxTiaoOne(String inputText){
        try {
            // Matches rows by "amount" plus the 元 suffix, the same text the buttons display. With
            // no match nothing changes, and because the loop has no break, the last matching row
            // decides if two rows share an amount.
            for (int i = 0; i < txData.length(); i++) {
                if ((txData.getJSONObject(i).getString("amount")+"元").equals(inputText)) {
                    Log.e("TixianActivity-row:255",txData.getJSONObject(i).toString());
                    BigDecimal moneyCent = new BigDecimal("100");
                    //当前用户余额(分)
                    BigDecimal balance = new BigDecimal(txBalance).multiply(moneyCent);
                    txAmount = txData.getJSONObject(i).getString("amount");
                    //要提现金额(分)
                    BigDecimal txAmountCent = new BigDecimal(txAmount).multiply(moneyCent);
                    // Uses the same cent comparison as showTxTiao, so a preselected option and a
                    // tapped one give the same button state.
                    if(balance.intValue() > txAmountCent.intValue()) {
                        btn_tx_submit.setVisibility(View.VISIBLE);
                        btn_tx_disable.setVisibility(View.GONE);
                        //====================================================================================
                        if(txData.getJSONObject(i).getString("amount").equals("0.3")){
                            //今天拆红包(已拆次数)
                            String txt1 = txData.getJSONObject(i).getJSONObject("tiaojian").getString("chbCount");
                            //最少拆红包(要拆次数)
                            String txt2 = txData.getJSONObject(i).getJSONObject("tiaojian").getString("chbLimit");
                        }
                    } else {
                        //不可提现
                        tv_tx_chb.setVisibility(View.GONE);
                        tv_tx_zd.setVisibility(View.GONE);
                        tv_tx_hy.setVisibility(View.GONE);
                        btn_tx_submit.setVisibility(View.GONE);
                        btn_tx_disable.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
