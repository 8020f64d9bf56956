/*
 * Sends lists of web works to three server endpoints: delete, send with a status and pop count,
 * and remove from favorites. Each public method shows a loading dialog, wraps the list in a
 * GetWebInfoResult, posts it as JSON on a BackgroundTask and cancels the dialog in onComplete. A
 * response whose errCode is 100 calls onUploaded, an empty hook meant to be overridden; an
 * exception routed to dispatchException shows AppState.remoteErrorMsg in a long toast. The methods
 * differ only in the URL and in which request fields they fill.
 */
package com.dravitix.webhtml;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.DataBean;
import com.app.share.HttpApi;
import com.app.share.Loading;

import java.util.List;

public class WebInfoUploader {

	/**
	 * One static Gson shared by every instance for both the request body and the reply.
	 */
	public static Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
	public WebInfoUploader() {
		
	}
	
	public void deleteWebInfos(final Context context,final List<DataBean.WebInfo> data){
		final Loading loading = new Loading(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		loading.setCanceledOnTouchOutside(false);
		loading.show();
		// GetWebInfoResult doubles as the request body; only data is set, so every other field
		// goes out with its default value.
		final DataBean.GetWebInfoResult obj = new DataBean.GetWebInfoResult();
		obj.data = data;
		new BackgroundTask() {
			@Override
			protected void onSuccess(Object result) {
				handleResult((String) result);
			}
			@Override
			public Object call() {
				return send();
			}

			@Override
			protected void dispatchException(final Exception ex) {
				super.dispatchException(ex);
				Toast.makeText(context,
						AppState.remoteErrorMsg, Toast.LENGTH_LONG)
						.show();
			}

			public String send() {
				try{
					// The raw reply is returned unparsed; handleResult decides whether it counts
					// as success.
					return HttpApi.postJson(true,gson.toJson(obj),
									HttpApi.webTxtImgDelUrl);
				}
				catch(Exception ex){
					throw ex;
				}
				
			}

			protected void handleResult(final String result) {
				try{
					// A null or empty reply calls nothing and shows no toast; the user only sees
					// the dialog close.
					if (result != null && !result.equals("")) {
						DataBean.Result refreshResult = gson.fromJson(
								result, DataBean.Result.class);
						// Any errCode other than 100 is dropped without a message and onUploaded
						// is not called.
						if (refreshResult.errCode == 100) {
							onUploaded();
						}
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}

			@Override
			protected void onComplete() {
				loading.cancel();
			}

		}.execute();
	}
	
	
	public void uploadWebInfosWithStatus(final Context context,final List<DataBean.WebInfo> data,final int SendStatus,final int PopNum){
		final Loading loading = new Loading(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		loading.setCanceledOnTouchOutside(false);
		loading.show();
		final DataBean.GetWebInfoResult obj = new DataBean.GetWebInfoResult();
		// SendStatus and PopNum go into the request exactly as the caller gives them.
		obj.SendStatus = SendStatus;
		obj.PopNum = PopNum;
		obj.data = data;
		new BackgroundTask() {
			@Override
			protected void onSuccess(Object result) {
				handleResult((String) result);
			}
			@Override
			public Object call() {
				return send();
			}

			@Override
			protected void dispatchException(final Exception ex) {
				super.dispatchException(ex);
				Toast.makeText(context,
						AppState.remoteErrorMsg, Toast.LENGTH_LONG)
						.show();
			}

			public String send() {
				try{
					return HttpApi.postJson(true,gson.toJson(obj),
									HttpApi.webTxtImgSendUrl);
				}
				catch(Exception ex){
					throw ex;
				}
				
			}

			protected void handleResult(final String result) {
				try{
					if (result != null && !result.equals("")) {
						DataBean.Result refreshResult = gson.fromJson(
								result, DataBean.Result.class);
						if (refreshResult.errCode == 100) {
							onUploaded();
						}
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}

			@Override
			protected void onComplete() {
				loading.cancel();
			}

		}.execute();
	}
	
	
	public void removeFavoriteWebInfos(final Context context,final List<DataBean.WebInfo> data){
		final Loading loading = new Loading(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		loading.setCanceledOnTouchOutside(false);
		loading.show();
		final DataBean.GetWebInfoResult obj = new DataBean.GetWebInfoResult();
		// Same body shape as deleteWebInfos; only the target URL differs.
		obj.data = data;
		new BackgroundTask() {
			@Override
			protected void onSuccess(Object result) {
				handleResult((String) result);
			}
			@Override
			public Object call() {
				return send();
			}

			@Override
			protected void dispatchException(final Exception ex) {
				super.dispatchException(ex);
				Toast.makeText(context,
						AppState.remoteErrorMsg, Toast.LENGTH_LONG)
						.show();
			}

			public String send() {
				try{
					return HttpApi.postJson(true,gson.toJson(obj),
									HttpApi.favoriteWebDelUrl);
				}
				catch(Exception ex){
					throw ex;
				}
				
			}

			protected void handleResult(final String result) {
				try{
					if (result != null && !result.equals("")) {
						DataBean.Result refreshResult = gson.fromJson(
								result, DataBean.Result.class);
						if (refreshResult.errCode == 100) {
							onUploaded();
						}
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}

			@Override
			protected void onComplete() {
				loading.cancel();
			}

		}.execute();
	}
	
	
	/**
	 * Called at most once per request, and only when the reply parses with errCode 100; subclasses
	 * override it to refresh their view after a change.
	 */
	protected void onUploaded(){
		
	}
	
	

}
