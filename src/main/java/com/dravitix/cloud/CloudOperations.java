/*
 * Runs the cloud drive's remote file and link operations and opens files in viewer activities.
 * Each instance method except loadFolderSize shows a Loading dialog that a tap outside cannot
 * dismiss. It then fills a DataBean parameter object and runs a BackgroundTask whose request()
 * posts that object as JSON through HttpApi.postJson to one endpoint. The String reply is parsed
 * in handleResult, and when errCode is 100 a protected hook fires. Errors from the task show
 * AppState.remoteErrorMsg as a toast in most operations, and onComplete closes the dialog. Callers
 * subclass and override onSuccess, onFolderSizeLoaded or onCloudSizeLoaded to react. The static
 * openFile and openWebPage launch activities, and the shared gson does all JSON work.
 */
package com.dravitix.cloud;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravitix.mycenter.header.ConstantSet;
import com.dravitix.photoview.DisplayImageActivity;
import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.DataBean;
import com.app.share.HttpApi;
import com.app.share.Loading;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CloudOperations {
   /**
    * Holds no state; each call's data lives in the anonymous task that the method creates.
    */
   public CloudOperations(){
   }

    /**
     * The list is assigned to the param as is, and it is turned into JSON only when request()
     * runs.
     */
    public void deleteFiles(final Context context,List<DataBean.CloudFileInfo> list){
        // Created and shown before the task starts. The only place it is closed is onComplete.
        final Loading loading =new Loading( context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        final DataBean.DeleteFilesParam  param=new DataBean.DeleteFilesParam();
        param.data=list;
        BackgroundTask request=new BackgroundTask() {
            // request() returns the reply body as a String, which is what onSuccess expects, since
            // it casts its argument to String.
            @Override
            public Object call() {
                return request();
            }

            @Override
            protected void onSuccess(Object result) {
                handleResult((String)result);
            }

            @Override
            protected void dispatchException(Exception e) {
                super.dispatchException(e);
                Toast.makeText(context, AppState.remoteErrorMsg,Toast.LENGTH_LONG).show();
            }

            // The catch only rethrows, so any exception from postJson leaves request() unchanged.
            public String request(){
                try {
                    return HttpApi.postJson(true,gson.toJson(param),HttpApi.deleteFilesUrl);
                }catch (Exception e){
                    throw e;
                }
            }

            // A null or empty body, a code other than 100, or malformed JSON all end silently:
            // nothing is shown and onSuccess is not called. Parse errors are only printed.
            protected void handleResult(String result) {
                try {
                    if (result != null && !result.equals("")) {
                        DataBean.Result getResult = gson.fromJson(result, DataBean.Result.class);
                        if (getResult.errCode == 100) {
                            // The qualifier is required because the anonymous task has its own
                            // onSuccess(Object). An unqualified onSuccess() would be looked up
                            // only there and would not compile.
                            CloudOperations.this.onSuccess();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            protected void onComplete() {
               // Closes the dialog; no other method in this task does.
               loading.cancel();
            }
        };
        // Results come back only through the hooks; this method returns nothing.
        request.execute();
    }

    /**
     * Same flow as deleteFiles, with the destination folder sent alongside the list in
     * MoveFilesParam.
     */
    public void moveFiles(final Context context,List<DataBean.CloudFileInfo> list,String folder){
        final Loading loading =new Loading( context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        final DataBean.MoveFilesParam  param=new DataBean.MoveFilesParam();
        // The folder string is sent exactly as given; no path joining or slash handling happens
        // here.
        param.destFolder=folder;
        param.data=list;
        BackgroundTask request=new BackgroundTask() {
            @Override
            public Object call() {
                return request();
            }

            @Override
            protected void onSuccess(Object result) {
                handleResult((String)result);
            }

            @Override
            protected void dispatchException(Exception e) {
                super.dispatchException(e);
                Toast.makeText(context, AppState.remoteErrorMsg,Toast.LENGTH_LONG).show();
            }

            public String request(){
                try {
                    return HttpApi.postJson(true,gson.toJson(param),HttpApi.moveFilesUrl);
                }catch (Exception e){
                    throw e;
                }
            }

            protected void handleResult(String result) {
                try {
                    if (result != null && !result.equals("")) {
                        DataBean.Result getResult = gson.fromJson(result, DataBean.Result.class);
                        if (getResult.errCode == 100) {
                            CloudOperations.this.onSuccess();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            protected void onComplete() {
                loading.cancel();
            }
        };
        request.execute();
    }

    public void renameFile(final Context context,DataBean.CloudFileInfo cloudFileInfo, String newname){
        final Loading loading =new Loading( context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        final DataBean.ReNameFileParam  param=new DataBean.ReNameFileParam();
        param.fileName=cloudFileInfo.fileName;
        param.filePath=cloudFileInfo.filePath;
        param.isFolder=cloudFileInfo.isFolder;
        // newName is a full path: the part of filePath up to and including the last slash,
        // followed by the new name. For filePath "/docs/a.txt" and newname "b.txt", pos is 5 and
        // newName becomes "/docs/b.txt". A path with no slash gives pos -1, so newName is just
        // "b.txt".
        int pos=param.filePath.lastIndexOf("/");
        param.newName=param.filePath.substring(0,pos+1) +newname;

        BackgroundTask request=new BackgroundTask() {
            @Override
            public Object call() {
                return request();
            }

            @Override
            protected void onSuccess(Object result) {
                handleResult((String)result);
            }

            @Override
            protected void dispatchException(Exception e) {
                super.dispatchException(e);
                Toast.makeText(context, AppState.remoteErrorMsg,Toast.LENGTH_LONG).show();
            }

            public String request(){
                try {
                    return HttpApi.postJson(true,gson.toJson(param),HttpApi.renameFileUrl);
                }catch (Exception e){
                    throw e;
                }
            }

            protected void handleResult(String result) {
                try {
                    if (result != null && !result.equals("")) {
                        DataBean.Result getResult = gson.fromJson(result, DataBean.Result.class);
                        if (getResult.errCode == 100) {
                            CloudOperations.this.onSuccess();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            protected void onComplete() {
                loading.cancel();
            }
        };
        request.execute();
    }

    /**
     * Runs with no Loading dialog and no error toast, so a failure or a non-100 code never reaches
     * the user. Only the name and path are sent, using the rename parameter type.
     */
    public void loadFolderSize(DataBean.CloudFileInfo cloudFileInfo){
        final DataBean.ReNameFileParam  param=new DataBean.ReNameFileParam();
        param.fileName=cloudFileInfo.fileName;
        param.filePath=cloudFileInfo.filePath;
        BackgroundTask request=new BackgroundTask() {
            @Override
            public Object call() {
                return request();
            }

            @Override
            protected void onSuccess(Object result) {
                handleResult((String)result);
            }

            @Override
            protected void dispatchException(Exception e) {
                super.dispatchException(e);
            }

            public String request(){
                try {
                    return HttpApi.postJson(true,gson.toJson(param),HttpApi.folderSizeUrl);
                }catch (Exception e){
                    throw e;
                }
            }

            protected void handleResult(String result) {
                try {
                    if (result != null && !result.equals("")) {
                        DataBean.getFolderSizeResult getResult = gson.fromJson(result, DataBean.getFolderSizeResult.class);
                        if (getResult.errCode == 100) {
                            // The int Size widens to the long parameter of onFolderSizeLoaded.
                            int size = getResult.data.Size;
                            onFolderSizeLoaded(size);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        };
        request.execute();
    }

    /**
     * Called only when the folder size reply has errCode 100; it does nothing in this class.
     */
    protected void onFolderSizeLoaded(long foldsize){

    }

    public void createFolder(final Context context, String parent, String foldername){
        final Loading loading =new Loading( context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        final DataBean.ReNameFileParam  param=new DataBean.ReNameFileParam();
        param.fileName=foldername;
        // The new path joins parent and name with one slash; for example, parent "/docs" and name
        // "new" give "/docs/new". newName stays unset in this parameter object.
        param.filePath=parent+"/"+param.fileName;

        BackgroundTask request=new BackgroundTask() {
            @Override
            public Object call() {
                return request();
            }

            @Override
            protected void onSuccess(Object result) {
                handleResult((String)result);
            }

            @Override
            protected void dispatchException(Exception e) {
                super.dispatchException(e);
                Toast.makeText(context, AppState.remoteErrorMsg,Toast.LENGTH_LONG).show();
            }

            public String request(){
                try {
                    return HttpApi.postJson(true,gson.toJson(param),HttpApi.newFolderUrl);
                }catch (Exception e){
                    throw e;
                }
            }

            protected void handleResult(String result) {
                try {
                    if (result != null && !result.equals("")) {
                        DataBean.Result getResult = gson.fromJson(result, DataBean.Result.class);
                        if (getResult.errCode == 100) {
                            CloudOperations.this.onSuccess();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            protected void onComplete() {
                loading.cancel();
            }
        };
        request.execute();
    }

    public void shareFile(final Context context,DataBean.CloudFileInfo cloudFileInfo,boolean isShare){
        final Loading loading =new Loading( context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        // A fresh CloudFileInfo gets only the listed fields, so the caller's entry is not modified
        // and every other field keeps its default. IsShare comes from the argument, not from the
        // entry.
        final DataBean.CloudFileInfo  param=new DataBean.CloudFileInfo();
        param.Id=cloudFileInfo.Id;
        param.fileName=cloudFileInfo.fileName;
        param.filePath=cloudFileInfo.filePath;
        param.isFolder=cloudFileInfo.isFolder;
        param.IsShare=isShare;
        param.Author=cloudFileInfo.Author;
        param.Summary=cloudFileInfo.Summary;
        param.Remark=cloudFileInfo.Remark;
        BackgroundTask request=new BackgroundTask() {
            @Override
            public Object call() {
                return request();
            }

            @Override
            protected void onSuccess(Object result) {
                handleResult((String)result);
            }

            @Override
            protected void dispatchException(Exception e) {
                super.dispatchException(e);
                Toast.makeText(context, AppState.remoteErrorMsg,Toast.LENGTH_LONG).show();
            }

            public String request(){
                try {
                    return HttpApi.postJson(true,gson.toJson(param),HttpApi.setShareFileUrl);
                }catch (Exception e){
                    throw e;
                }
            }

            protected void handleResult(String result) {
                try {
                    if (result != null && !result.equals("")) {
                        DataBean.Result getResult = gson.fromJson(result, DataBean.Result.class);
                        if (getResult.errCode == 100) {
                            CloudOperations.this.onSuccess();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            protected void onComplete() {
                loading.cancel();
            }
        };
        request.execute();
    }

    /**
     * This one hook is fired by all eight mutating operations (delete, move, rename, create
     * folder, share, friends, create link and delete links). It takes no argument, so a subclass
     * that starts several operations cannot tell from this call alone which one succeeded.
     */
    protected void onSuccess(){

    }

    public void updateFriends(final Context context, List<DataBean.FriendInfo> friendInfos, String id,boolean isAdd){
        final Loading loading =new Loading( context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        final DataBean.FriendParam param=new DataBean.FriendParam();
        param.id=id;
        param.isAdd=isAdd;
        // Each friend becomes its own FriendParam holding only followUserID, taken from
        // FriendInfo.Id. The outer FriendParam carries the id, the isAdd flag and this list. An
        // empty input list still sends a request with an empty data list.
        List<DataBean.FriendParam> friends=new LinkedList<>();
        for (int i=0;i<friendInfos.size();i++){
            DataBean.FriendParam  friend=new DataBean.FriendParam();
            friend.followUserID=friendInfos.get(i).Id;
            friends.add(friend);
        }
        param.data=friends;
        BackgroundTask request=new BackgroundTask() {
            @Override
            public Object call() {
                return request();
            }

            @Override
            protected void onSuccess(Object result) {
                handleResult((String)result);
            }

            @Override
            protected void dispatchException(Exception e) {
                super.dispatchException(e);
                Toast.makeText(context, AppState.remoteErrorMsg,Toast.LENGTH_LONG).show();
            }

            public String request(){
                try {
                    return HttpApi.postJson(true,gson.toJson(param),HttpApi.setShareFileUsersUrl);
                }catch (Exception e){
                    throw e;
                }
            }

            protected void handleResult(String result) {
                try {
                    if (result != null && !result.equals("")) {
                        DataBean.Result getResult = gson.fromJson(result, DataBean.Result.class);
                        if (getResult.errCode == 100) {
                            CloudOperations.this.onSuccess();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            protected void onComplete() {
                loading.cancel();
            }
        };
        request.execute();
    }

    public void createLink(final Context context,  List<DataBean.CloudFileInfo> linkFiles, String title){
        final Loading loading =new Loading( context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        final DataBean.NewLinkParams param=new DataBean.NewLinkParams();
        param.LinkTitle=title;
        // Only each file's Id is sent, as LinkInfo.FileId, in the input order. The title goes on
        // the outer NewLinkParams.
        List<DataBean.LinkInfo> files=new LinkedList<>();
        for (int i=0;i<linkFiles.size();i++){
            DataBean.LinkInfo  file=new DataBean.LinkInfo();
            file.FileId=linkFiles.get(i).Id;
            files.add(file);
        }
        param.data=files;
        BackgroundTask request=new BackgroundTask() {
            @Override
            public Object call() {
                return request();
            }

            @Override
            protected void onSuccess(Object result) {
                handleResult((String)result);
            }

            @Override
            protected void dispatchException(Exception e) {
                super.dispatchException(e);
                Toast.makeText(context, AppState.remoteErrorMsg,Toast.LENGTH_LONG).show();
            }

            public String request(){
                try {
                    return HttpApi.postJson(true,gson.toJson(param),HttpApi.newLinkUrl);
                }catch (Exception e){
                    throw e;
                }
            }

            protected void handleResult(String result) {
                try {
                    if (result != null && !result.equals("")) {
                        DataBean.Result getResult = gson.fromJson(result, DataBean.Result.class);
                        if (getResult.errCode == 100) {
                            CloudOperations.this.onSuccess();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            protected void onComplete() {
                loading.cancel();
            }
        };
        request.execute();
    }

    public void deleteLinks(final Context context,  List<DataBean.LinkInfo> linkInfos){
        final Loading loading =new Loading( context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        // Reuses NewLinkParams with LinkTitle left unset and the caller's LinkInfo list placed in
        // data as is.
        final DataBean.NewLinkParams param=new DataBean.NewLinkParams();
        param.data= linkInfos;
        BackgroundTask request=new BackgroundTask() {
            @Override
            public Object call() {
                return request();
            }

            @Override
            protected void onSuccess(Object result) {
                handleResult((String)result);
            }

            @Override
            protected void dispatchException(Exception e) {
                super.dispatchException(e);
                Toast.makeText(context, AppState.remoteErrorMsg,Toast.LENGTH_LONG).show();
            }

            public String request(){
                try {
                    return HttpApi.postJson(true,gson.toJson(param),HttpApi.deleteLinkUrl);
                }catch (Exception e){
                    throw e;
                }
            }

            protected void handleResult(String result) {
                try {
                    if (result != null && !result.equals("")) {
                        DataBean.Result getResult = gson.fromJson(result, DataBean.Result.class);
                        if (getResult.errCode == 100) {
                            CloudOperations.this.onSuccess();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            protected void onComplete() {
                loading.cancel();
            }
        };
        request.execute();
    }

    public void loadCloudSize(final Context context){
        final Loading loading=new Loading(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        BackgroundTask request =new BackgroundTask() {
            @Override
            public Object call() {
                return request();
            }

            @Override
            protected void onSuccess(Object result) {
                handleResult((String)result);
            }

            @Override
            protected void dispatchException(Exception e) {
                // Unlike the mutating operations, a failure here shows no toast; only the base
                // handling runs.
                super.dispatchException(e);
            }

            public String request(){
                try {
                    // The body is an empty string rather than a serialized parameter object.
                    return HttpApi.postJson(true,"",HttpApi.cloudSizeUrl);

                }catch (Exception e){
                    throw e;
                }
            }

            protected void handleResult(String result) {
                try {
                    if (result != null && !result.equals("")){
                        DataBean.getCloudSizeResult sizeResult =gson.fromJson(result, DataBean.getCloudSizeResult.class);
                        // Unlike the other handlers, a non-100 code here is reported with a short
                        // toast instead of being ignored.
                        if(sizeResult.errCode==100){
                            onCloudSizeLoaded(sizeResult);
                        }else {
                            Toast.makeText(context,"获取信息失败!",Toast.LENGTH_SHORT).show();
                        }

                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            protected void onComplete() {
                loading.cancel();
            }

        };

        request.execute();

    }

    /**
     * Receives the whole parsed reply, not just a size, and runs only when errCode is 100.
     */
    protected void onCloudSizeLoaded(DataBean.getCloudSizeResult result) {
    }

    /**
     * Chooses a viewer from select.PlayType. Images open DisplayImageActivity with a list of URLs,
     * video and audio open a full-screen WebBrowsActivity page, and everything else goes to
     * OpenFileActivity. The image branch writes userId, Authorization and OpenType into entries of
     * cloudFileInfos, and the last branch sets OpenType on select, so callers see those fields
     * changed.
     */
    public  static void openFile(Context context,DataBean.CloudFileInfo select, List<DataBean.CloudFileInfo> cloudFileInfos){
        if(select.PlayType==ConstantSet.imageType){
            // imgidx counts only the images kept, not positions in cloudFileInfos. For [folder,
            // image A, document, image B] with B selected, filelist holds A then B and imgidx is
            // 1. If no image matches select.filePath, it stays 0.
            int imgidx=0;
            int index=0;
            String httpurl= HttpApi.shareFileUrl+"&param=";
            ArrayList<String> filelist=new ArrayList<>();
            for (int i=0;i<cloudFileInfos.size();i++){
                DataBean.CloudFileInfo item=cloudFileInfos.get(i);
                // Each non-folder image gets the selected entry's userId and Authorization and
                // OpenType 1. Its JSON is then URI-encoded as the param value, so one URL carries
                // the whole entry.
                if(item.isFolder==false && item.PlayType==ConstantSet.imageType){
                    item.userId=select.userId;
                    item.Authorization=select.Authorization;
                    item.OpenType=1;
                    String json=gson.toJson(item);
                    String url=httpurl+Uri.encode(json);
                    if(item.filePath.equals(select.filePath)){
                        imgidx=index;
                    }
                    filelist.add(url);
                    index++;
                }
            }

            Intent intent = new Intent(context, DisplayImageActivity.class);
            intent.putStringArrayListExtra("FILELIST",filelist);
            intent.putExtra("CURINDEX",imgidx);
            context.startActivity(intent);

        }else if(select.PlayType==ConstantSet.videoType || select.PlayType==ConstantSet.audioType){
            String  url;
            if(select.PlayType==ConstantSet.videoType){
                url= HttpApi.showVideoUrl;
            }else {
                url=HttpApi.showSoundUrl;
            }

            // Uses the shared gson, so any Date fields in select are written with the yyyy-MM-dd
            // pattern.
            String json=gson.toJson(select);
            Intent intent = new Intent(context, WebBrowsActivity.class);
            intent.putExtra("URL", url);
            intent.putExtra("PARAM", json);
            intent.putExtra("ISFULL",true);
            context.startActivity(intent);
        }else {
            // Sets OpenType to 1, the same value the image branch sets, before bundling.
            select.OpenType=1;
            Bundle bundle = new Bundle();
            bundle.putString("URL", HttpApi.shareFileUrl);
            // The entry travels as a Serializable extra rather than as JSON, and the URL is the
            // base shareFileUrl with no param appended.
            bundle.putSerializable("PARAM", select);
            Intent intent = new Intent(context, OpenFileActivity.class);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    }

    /**
     * Opens the same activity as the media branch of openFile, but with no PARAM extra; the caller
     * chooses full screen.
     */
    public static  void openWebPage(Context context,String url,boolean isFull){
        Intent intent = new Intent(context, WebBrowsActivity.class);
        intent.putExtra("URL", url);
        intent.putExtra("ISFULL",isFull);
        context.startActivity(intent);
    }


    /**
     * One shared instance is used by every request body, reply parse and openFile. setDateFormat
     * makes Date fields read and write as year-month-day text only, so no time of day is carried.
     */
    public static  Gson  gson= new  GsonBuilder().setDateFormat("yyyy-MM-dd").create();

}
