/*
 * Posts a list of messages to HttpApi.delUserMessageUrl in a background task while a loading
 * dialog is shown, and calls onSubmitted when the server answers with error code 100. The messages
 * are wrapped in a GetUserMsgResult and serialised with the shared gson. A failed request shows
 * AppState.remoteErrorMsg as a toast, and onComplete cancels the dialog. Subclasses override
 * onSubmitted to react to a successful post.
 */
package com.dravitix.mycenter;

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

public class MsgSubmitter {
    /**
     * Shared by every instance; dates are written and read as year-month-day.
     */
    public static Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();

    public void submitMessages(final Context context, List<DataBean.UserMsgInfo> msgItems) {
        final Loading loading = new Loading(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        // Tapping outside does not close the dialog; onComplete cancels it.
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        final DataBean.GetUserMsgResult result = new DataBean.GetUserMsgResult();
        result.data = msgItems;
        new BackgroundTask() {
            @Override
            public Object call() {
                return sendRequest();
            }

            @Override
            protected void dispatchException(Exception e) {
                super.dispatchException(e);
                Toast.makeText(context, AppState.remoteErrorMsg, Toast.LENGTH_LONG).show();
            }

            public String sendRequest() {
                try {
                    String requestData = MsgSubmitter.gson.toJson(result);
                    return HttpApi.postJson(true, requestData, HttpApi.delUserMessageUrl);
                } catch (Exception e) {
                    throw e;
                }
            }

            @Override
            protected void onSuccess(Object param) {
                handleResult((String) param);
            }

            protected void handleResult(String response) {
                try {
                    // A null or empty response, any other error code and unparsable JSON all skip
                    // onSubmitted without telling the user; parse errors are only printed.
                    if (response != null && !response.equals("")) {
                        DataBean.Result resultData = MsgSubmitter.gson.fromJson(response, DataBean.Result.class);
                        if (resultData.errCode == 100) {
                            MsgSubmitter.this.onSubmitted();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onComplete() {
                loading.cancel();
            }
        }.execute();
    }

    protected void onSubmitted() {
    }
}
