/*
 * Completes a WeChat sign-in from WeChat open SDK callbacks: the auth code is posted, along with a
 * pid read from clipboard JSON, to the app/wxlogin endpoint. onCreate and onNewIntent hand each
 * incoming intent to the IWXAPI, which dispatches to onReq or onResp. A result of "1" stores the
 * returned data under "loginInfo" in Cache and opens MainActivity, while any other result opens
 * LoginActivity. The api field is set in onCreate, so onNewIntent relies on onCreate having run
 * first.
 */
package com.torrelia.lrpg.wxapi;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.torrelia.lrpg.LoginActivity;
import com.torrelia.lrpg.MainActivity;
import com.torrelia.lrpg.utils.AjaxHttp;
import com.torrelia.lrpg.utils.Cache;
import com.torrelia.lrpg.utils.UIUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * SDK handle created once in onCreate with MainActivity.wxAppid and reused by onNewIntent.
     */
    private IWXAPI api;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, MainActivity.wxAppid, false);
        api.handleIntent(this.getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the intent being handled.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        baseReq.getType();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Only auth responses are acted on; every other response type goes straight to finish.
        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH){
            // The cast holds because responses of type COMMAND_SENDAUTH are SendAuth.Resp.
            String code = ((SendAuth.Resp)baseResp).code;
            // Yields "0" when the clipboard holds no usable pid.
            String pid = cmbText();
            Log.e("WXEntryActivity-cmb",pid);
            try {
                JSONObject postJson = new JSONObject();
                postJson.put("code",code);
                postJson.put("pid",pid);
                postJson.put("reqUrl", UIUtils.apiUrl("app/wxlogin"));
                // The callback runs asynchronously, and its result decides which activity starts
                // next.
                AjaxHttp.getInstance().post(postJson, new AjaxHttp.DoneFunction() {
                    @Override
                    public void callBack(JSONObject row) {
                        Log.e("WXEntryActivity-row:88",row.toString());
                        try {
                            // Only the exact string "1" counts as success; a missing result or any
                            // other value leads to the login screen.
                            if(row.has("result")&&row.getString("result").equals("1")){

                                Cache cache = new Cache(WXEntryActivity.this);
                                // Missing or empty data leaves any previously cached loginInfo
                                // unchanged.
                                if(row.has("data") && ! row.getString("data").equals("")){
                                    cache.put("loginInfo",row.getString("data"));
                                }

                                Intent intent = new Intent(WXEntryActivity.this,MainActivity.class);
                                startActivity(intent);
                                WXEntryActivity.this.finish();
                            }else{
                                Intent intent = new Intent(WXEntryActivity.this,LoginActivity.class);
                                startActivity(intent);
                                WXEntryActivity.this.finish();
                            }

                        } catch (JSONException e) {
                            e.fillInStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Runs for every response, so the activity finishes right after the request is posted
        // rather than after the callback.
        finish();

    }

    /**
     * 处理微信发出的获取消息请求，仅关闭当前页面
     */
    private void goToGetMsg() {
        finish();
    }

    /**
     * 处理微信向第三方应用发起的消息
     *
     * @param showReq 具体消息内容
     */
    private void goToShowMsg(ShowMessageFromWX.Req showReq) {
        WXMediaMessage wxMsg = showReq.message;
        // The cast requires the media object to be a WXAppExtendObject; any other type throws
        // ClassCastException.
        WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;

        StringBuffer msg = new StringBuffer(); // 组织消息内容
        msg.append("description: ");
        msg.append(wxMsg.description);
        msg.append("\n");
        msg.append("extInfo: ");
        msg.append(obj.extInfo);
        msg.append("\n");
        msg.append("filePath: ");
        msg.append(obj.filePath);

        finish();
    }

    /**
     * Reads the first clip item as JSON, so text such as {"pid":"42"} returns "42", while non-JSON
     * text, a missing pid key or an empty clipboard returns "0".
     */
    private String cmbText(){
        View view = new View(this);
        // A temporary View supplies the context used to look up the clipboard service.
        ClipboardManager cmb = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        String r = "0";

        if(cmb.hasPrimaryClip() && cmb.getPrimaryClip().getItemCount() > 0){
            CharSequence clipText = cmb.getPrimaryClip().getItemAt(0).getText();
            // 剪贴板内容不是文本（如图片、链接）时保留默认值
            if(clipText == null){
                return r;
            }
            String rowStr = clipText.toString();
            try {
                JSONObject rowJson = new JSONObject(rowStr);
                Log.e("WXEntryActivity-row:175",rowJson.toString());
                if(rowJson.has("pid")){
                    r = rowJson.getString("pid");
                }
            } catch (JSONException e) {
                // Parse failures are swallowed, so r keeps its default of "0".
                e.fillInStackTrace();
            }
        }

        return r;
    }
}
