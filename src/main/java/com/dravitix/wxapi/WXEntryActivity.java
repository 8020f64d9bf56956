/*
 * Receives callbacks from the WeChat SDK. onCreate and onNewIntent pass the intent to
 * IWXAPI.handleIntent, which calls back onReq for requests from WeChat or onResp for the result of
 * a send. onResp shows the outcome as a toast and finishes the activity. onReq routes get-message
 * and show-message requests to two helpers.
 */
package com.dravitix.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.dravitix.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wx_entry);
		// Uses the same APP_ID as WxShare.AppRegister, so both sides refer to one registered app.
		api = WXAPIFactory.createWXAPI(this, WxShare.APP_ID, false);
		// An exception from handleIntent here is only logged, so the layout still shows.
		try {
			api.handleIntent(getIntent(), this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the newest intent from now on.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
		case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
			goToGetMsg();
			break;
		case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
			goToShowMsg((ShowMessageFromWX.Req) req);
			break;
		default:

			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		String result;
		// Toast texts: send succeeded, send cancelled, send denied, unsupported; any other code
		// gets a generic "send returned" text.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = "发送成功";
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = "发送取消";
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = "发送被拒绝";
			break;
		case BaseResp.ErrCode.ERR_UNSUPPORT:
			result = "不支持错误";
			break;
		default:
			result = "发送返回";
			break;
		}
		Toast.makeText(this, result, Toast.LENGTH_LONG).show();
		// The activity closes right after showing the result, so it never stays on screen after a
		// send.
		finish();
	}

	private void goToGetMsg() {
	}

	private void goToShowMsg(ShowMessageFromWX.Req showReq) {
		WXMediaMessage wxMsg = showReq.message;
		// The cast needs the message's media object to be a WXAppExtendObject; any other type
		// throws ClassCastException.
		WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;
		StringBuffer msg = new StringBuffer(); 
		msg.append("description: ");
		msg.append(wxMsg.description);
		msg.append("\n");
		msg.append("extInfo: ");
		msg.append(obj.extInfo);
		msg.append("\n");
		msg.append("filePath: ");
		msg.append(obj.filePath);
	}
}
