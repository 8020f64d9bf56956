/*
 * Static helpers that send text or web-page links to WeChat through one shared IWXAPI. AppRegister
 * must run first: sendText and sendLinkUrl call sendReq on the static api field, which is null
 * until then. The link overloads chain from a resource id to a decoded bitmap to a 150 by 150 JPEG
 * thumbnail stored in the message. Each request gets a transaction made of a type prefix and the
 * current milliseconds.
 */
package com.dravitix.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dravitix.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

public class WxShare {

	private static IWXAPI api;
	/**
	 * WXEntryActivity builds its own IWXAPI from this same id.
	 */
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	/**
	 * Width and height in pixels of the link thumbnail.
	 */
	public static final int THUMB_SIZE = 150;
	public static final int SHARETYPE_SESSION = 0;
	public static final int SHARETYPE_TIMELINE = 1;
	public static final int SHARETYPE_FAVORITE = 2;
	
	
	

	/**
	 * Example: type "text" gives "text" followed by the millisecond count; a null type gives the
	 * digits alone, and two requests of one type in the same millisecond get the same transaction.
	 */
	private static String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	private static byte[] bmpToByteArray(final Bitmap bmp,
			final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Quality 100 keeps the JPEG at full quality; any transparency in the bitmap is lost in
		// the JPEG form.
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
		// Recycling is safe only here because the compressed bytes are already in output.
		if (needRecycle) {
			bmp.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static void AppRegister(Context context) {
		api = WXAPIFactory.createWXAPI(context, APP_ID, false);
		api.registerApp(APP_ID);
	}

	public static void sendText(String text, int scene) {
		// Null or empty text sends nothing.
		if (text == null || text.length() == 0) {
			return;
		}
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;

		// 用 WXTextObject 对象初始化一个 WXMediaMessage 对象
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		// The description repeats the text itself.
		msg.description = text;

		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
		req.message = msg;
		// The SHARETYPE_ constants 0, 1 and 2 are the values meant for scene.
		req.scene = scene;

		// 调用api接口发送数据到微信
		api.sendReq(req);
	}

	public static void sendLinkUrl(Context context, String url, String title,
			String description, int scene) {
		// Uses the app icon R.mipmap.sys_ico as the thumbnail.
		sendLinkUrl(context, url, title, description, scene,R.mipmap.sys_ico);
	}

	public static void sendLinkUrl(Context context, String url, String title,
			String description, int scene,int iconid) {
		Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), iconid);
		sendLinkUrl(url, title, description, scene, thumb);
	}

	public static void sendLinkUrl(String url, String title,
			String description, int scene, Bitmap thumb) {

		// 初始化一个WXWebpageObject对象
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;

		// 用WXWebpageObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = description;
		 
		// Scaled to 150 by 150 whatever the aspect ratio. The caller's bitmap is recycled and
		// cannot be used after this call; one already 150 by 150 comes back as the same bitmap
		// and is recycled after compressing.
		Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, THUMB_SIZE,
				THUMB_SIZE, true);
		if (thumbBmp != thumb) thumb.recycle();
		// Passing true recycles thumbBmp once its bytes are taken.
		msg.thumbData = bmpToByteArray(thumbBmp, true);

		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage"); // transaction字段用于唯一标识一个请求
		req.message = msg;
		// scene is passed on unchecked.
		req.scene = scene;

		// 调用api接口发送数据到微信
		api.sendReq(req);
	}

}
