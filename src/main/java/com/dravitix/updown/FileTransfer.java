/*
 * Uploads files in fixed-size chunks and downloads them as a resumable byte stream, each on its
 * own BackgroundTask. Progress is saved to the upfiles or downfiles table in AppState.database and
 * posted as message 10 to a registered Handler. The static uploads and downloads maps hold the
 * active params by id. The stop methods set a param's status to 0, and the worker loops check that
 * status before each chunk; stopAll instead clears the shared running flag. The upload and
 * download handlers, and the context used for media scanning, must be set before a transfer
 * starts, or its notifications and scan are skipped.
 */
package com.dravitix.updown;

import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.app.share.BackgroundTask;
import com.app.share.AppState;
import com.app.share.BrowseFile;
import com.app.share.CustomDialog;
import com.app.share.DataBean;
import com.app.share.DateUtil;
import com.app.share.FileUtils2;
import com.app.share.HttpApi;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * 文件传输管理类
 */
public class FileTransfer 
{
	/**
	 * Active uploads keyed by param.id; a worker adds its entry once its database row is written
	 * and removes it in onComplete, and stopUpload looks entries up here.
	 */
	private static Map<String, DataBean.upFileParam> uploads = new HashMap<String, DataBean.upFileParam>();
	private static Map<String, DataBean.upFileParam> downloads = new HashMap<String, DataBean.upFileParam>();
	/**
	 * Shared by uploads and downloads: every worker sets it true on start, stopAll sets it false,
	 * and each transfer loop checks it before the next chunk.
	 */
	private static boolean running = false;
	/**
	 * Index 0 receives upload notifications, index 1 download notifications.
	 */
	private static Handler[] handlers = new Handler[2];
	/**
	 * Set by initDownload; while null, finished downloads are not passed to the media scanner.
	 */
	private static Context context = null;
	
	
	/**
	 * 开始上传
	 */
	public static boolean startUpload(DataBean.upFileParam param) 
	{ 
		// Caps active uploads at five; when full, returns false and nothing is started or
		// recorded.
		if (uploads.size() >= 5) {
			return false;
		}
		new BackgroundTask()
		{
			String sql = "";
			BrowseFile browseFile = null;
			String result = "";
			
			@Override
        	protected void onSuccess(Object result) {
        		handleResult((String)result);
        	}
			@Override
        	public Object call() {
        		return upload();
        	} 
        	public String upload() {
				try {
					// param.dataIndex holds the last chunk the server accepted, so sending resumes
					// at the following chunk; for example, dataIndex 2 restarts at chunk 3.
					int fileStart = (int) param.dataIndex+1;
					int fileSize = param.unitSize;
					
					// Number of chunks, rounded up: fileSize 250 with unitSize 100 gives 2 with
					// rem 50, so count becomes 3.
					int count = (int) (param.fileSize / param.unitSize);
					int rem = (int) (param.fileSize % param.unitSize);
					if (rem > 0) {
						count++;
					}
					// A new transfer inserts its row as active and unfinished; a resumed one only
					// flips the existing row back to active.
					if (param.isNew) {
						sql = "INSERT INTO upfiles (id,createTime,fileName,fileSize,destPath,dataIndex,unitSize,curDataSize,sucess,status,filePath)";
						sql += " values("+quote(param.id)+","+quote(DateUtil.currentDateTime())+","+quote(param.fileName)+","+param.fileSize+","+quote(param.destPath)+","+param.dataIndex+","+param.unitSize+","+param.curDataSize+",0,1,"+quote(param.filePath)+")";
					} 
					else {
						sql = "update upfiles set status=1 where id="+quote(param.id);
					}
					AppState.database.execSQL(sql);
					Log.e("上传","开始上传");
					
					param.status = 1;
					notifyUpload(param);
					running = true;
					uploads.put(param.id, param);
					
					browseFile = new BrowseFile(param.filePath, "r");
					byte[] bytes=new byte[param.unitSize];
				    ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), "UTF-8");
				    // Ends when the last chunk is sent, when stopUpload sets status to 0, or when
				    // stopAll clears running.
				    while(fileStart < count && param.status==1 && running)
				    {
				        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();  
				        entityBuilder.addTextBody("Authorization", "Bearer "+AppState.userSession[1][1], contentType);  
				        entityBuilder.addTextBody("upType", "html5", contentType);  
				        entityBuilder.addTextBody("fileName", param.fileName, contentType);  
				        entityBuilder.addTextBody("destPath", param.destPath, contentType);
				        entityBuilder.addTextBody("fileSize", String.valueOf(param.fileSize), contentType); 
				        entityBuilder.addTextBody("unitSize", String.valueOf(param.unitSize), contentType); 
				        
				        // 移动到指定的开始位置
				        browseFile.seekRead((long) fileStart * fileSize);
				        int curSize;
				        // Only the final chunk may be short: with count 3 and rem 50, chunk 2
				        // reads 50 bytes from offset 200 instead of a full unit.
				        if (fileStart >= count-1 && rem > 0) {
				        	// 最后一块只读取剩余部分
				        	byte[] lastBytes = new byte[rem];
				        	browseFile.read(lastBytes);
				        	entityBuilder.addTextBody("curDataSize", String.valueOf(rem), contentType); 
				        	entityBuilder.addBinaryBody("file",   
				        			lastBytes, ContentType.APPLICATION_OCTET_STREAM, param.fileName);  
				        	curSize = rem;
				        }
				        else {
				        	browseFile.read(bytes);
				        	entityBuilder.addTextBody("curDataSize", String.valueOf(param.unitSize), contentType); 
				        	entityBuilder.addBinaryBody("file",   
				        			bytes, ContentType.APPLICATION_OCTET_STREAM, param.fileName);  
				        	curSize = param.unitSize;
				        }
				        //增加分块序号
				        entityBuilder.addTextBody("dataIndex", String.valueOf(fileStart), contentType);
				      
				        // A reply of "100" means the chunk was accepted; "102" and "101" set an
				        // error message; any other reply, including null, still notifies and ends
				        // the loop.
				        String rtn = HttpApi.postMultipart(false, entityBuilder, HttpApi.uploadFileUrl);
				        result = rtn;
                        if (rtn!=null && rtn.equals("100")) {
    						// Each accepted chunk saves its index so a later resume continues
    						// after it; the last chunk also marks the row finished and not active.
    						if (fileStart < count-1) {
    							sql = "update upfiles set dataIndex="+fileStart+",curDataSize="+curSize+" where id="+quote(param.id);
    						}
    						else {
    							sql = "update upfiles set dataIndex="+fileStart+",curDataSize="+curSize+",status=0,sucess=1 where id="+quote(param.id);
        						param.sucess = 1;
    							param.status = 0;
    						}
    						
    						AppState.database.execSQL(sql);
    						
    						param.dataIndex = fileStart;
    						param.curDataSize = curSize;
    						notifyUpload(param);
    						
    						// 继续上传下一部分
    						fileStart++;
    			      		continue;
                        }
                        else if (rtn!=null && rtn.equals("102")) {
                        	param.errMsg = "云空间不足";
                        }
                        else if (rtn!=null && rtn.equals("101")) {
                        	param.errMsg = "上传错误";
                        }
                        
                        notifyUpload(param);
                        break;
				    }
				    Log.e("上传","正常结束");
				} catch (Exception e) {
					Log.e("上传","异常结束"+e.getMessage());
					e.printStackTrace();
				}	
				// Holds the last server reply, or an empty string if no chunk was sent.
				return result;
        	}
        	
        	protected void handleResult(String result) {
        		if (result != null) {
        			result.equals("102");
        		}
        	}
        	
        	// Clears the active entry and sets the row and param to inactive whether the upload
        	// finished or not, so a call with isNew false can resume it from the saved dataIndex.
        	@Override
            protected void onComplete() {
                try {
                	uploads.remove(param.id);
                	
                	sql = "update upfiles set status=0 where id="+quote(param.id);
                	AppState.database.execSQL(sql);
                	
					param.status = 0;
					notifyUpload(param);
					
            		if (browseFile != null) {
            			browseFile.close();
            			browseFile = null;
            		}
            		
            		Log.e("上传","finally已经结束");
            	}
            	catch (Exception ex) {}
            }
        }.execute();
        
        return true;
	}
	
	/**
	 * 停止
	 */
	public static void stopUpload(String id) 
	{ 
		// Only marks the param; the loop sees this after the chunk in flight returns.
		DataBean.upFileParam upFile = uploads.get(id);
		upFile.status = 0;
	}
	
	public static void setUploadHandler(Handler handler) {
		handlers[0] = handler;
	}
	
	/**
	 * 转为SQL字符串常量
	 */
	private static String quote(String value) {
		// String.valueOf turns null into the text "null" before sqlEscapeString wraps the value in
		// single quotes and escapes embedded quotes.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	/**
	 * 通知上传状态
	 */
	private static void notifyUpload(DataBean.upFileParam param) {
		if (handlers[0] != null) {
			// Sends the same param object each time, so the receiver reads its current fields
			// rather than a snapshot.
			Message msg = handlers[0].obtainMessage(10, param);
			handlers[0].sendMessage(msg);
		}
	}
	
	/**
	 * 开始下载
	 */
	public static boolean startDownload(DataBean.upFileParam param) 
	{ 
		if (downloads.size() >= 5) {
			return false;
		}
		new BackgroundTask()
		{
			String sql = "";
			InputStream inputStream = null;
			BrowseFile outputFile = null;
			
			@Override
        	public Object call() {
        		return download();
        	} 
        	public String download() {
				try {
					// Reads the response in 64 KiB buffers, independent of param.unitSize.
					int unitSize = 65536;
					// Unlike uploads, dataIndex here is a byte offset: the server is asked for
					// data from it and the local file is written from it.
					long dataIndex = param.dataIndex;
					
					if (param.isNew) {
						sql = "INSERT INTO downfiles (id,createTime,fileName,fileSize,destPath,dataIndex,unitSize,curDataSize,sucess,status,filePath)";
						sql += " values("+quote(param.id)+","+quote(DateUtil.currentDateTime())+","+quote(param.fileName)+","+param.fileSize+","+quote(param.destPath)+","+param.dataIndex+","+param.unitSize+","+param.curDataSize+",0,1,"+quote(param.filePath)+")";
					} 
					else {
						sql = "update downfiles set status=1 where id="+quote(param.id);
					}
					AppState.database.execSQL(sql);
					Log.e("下载","开始下载");
					
					param.status = 1;
					notifyDownload(param);
					running = true;
					downloads.put(param.id, param);
					
				    ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), "UTF-8");
			        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();  
			        entityBuilder.addTextBody("Authorization", "Bearer "+AppState.userSession[1][1], contentType);  
			        entityBuilder.addTextBody("fileName", param.fileName, contentType);
			        entityBuilder.addTextBody("filePath", param.filePath, contentType); 
			        
			        entityBuilder.addTextBody("dataIndex", String.valueOf(dataIndex), contentType);
			        inputStream = HttpApi.openMultipartStream(false, entityBuilder, HttpApi.downloadFileUrl);
			        if(inputStream != null) {
			    		byte[] bytes = new byte[unitSize];
			        	int len = 0;
			        	String filePath = param.destPath+"/"+param.fileName;  
						outputFile = new BrowseFile(filePath,"rw");
						
						//移动到指定的开始位置
						outputFile.seekWrite(dataIndex);
						// Stops when read returns 0 or -1, on stopDownload, or when stopAll clears
						// running.
						while((len = inputStream.read(bytes)) > 0 && param.status==1 && running) {
							//写到本地
							outputFile.write(bytes, 0, len);
							dataIndex += len;
							
							// 累计达到记录间隔或下载完成时更新记录
							if (dataIndex-param.dataIndex >= AppState.chunkSize || dataIndex>=param.fileSize) {
	    						if (dataIndex < param.fileSize) {
	    							sql = "update downfiles set dataIndex="+dataIndex+" where id="+quote(param.id);
	    						}
	    						else {
	    							sql = "update downfiles set dataIndex="+dataIndex+",status=0,sucess=1 where id="+quote(param.id);
		        					param.sucess = 1;
	    							param.status = 0;
	    						}
	    						AppState.database.execSQL(sql);
	    						
	    						param.dataIndex = dataIndex;
	    						notifyDownload(param);
							}
						}
						
						// Runs after the loop ends for any reason, using the path the bytes were
						// written to.
						if (context != null) {
							FileUtils2.scanMediaFile(context, filePath);
						}
			        }
				    Log.e("下载","正常结束");
				} catch (Exception e) {
					Log.e("下载","异常结束"+e.getMessage());
					e.printStackTrace();
				}	
				return "";
        	}
        	// Marks the row and param inactive, then closes the output file before the network
        	// stream.
        	@Override
            protected void onComplete() {
                try {
                	downloads.remove(param.id);
                	
                	sql = "update downfiles set status=0 where id="+quote(param.id);
                	AppState.database.execSQL(sql);
                	
					param.status = 0;
					notifyDownload(param);
					
            		if (outputFile != null) {
            			outputFile.close();
            			outputFile = null;
            		}
            		
    				if (inputStream != null) {
    					inputStream.close();
    					inputStream = null;
    				}
            		
            		Log.e("下载","finally已经结束");
            	}
            	catch (Exception ex) {}
            }
        }.execute();
        
        return true;
	}
	
	/**
	 * 停止
	 */
	public static void stopDownload(String id) 
	{ 
		// Only marks the param; the read loop sees this on its next buffer.
		DataBean.upFileParam upFile = downloads.get(id);
		upFile.status = 0;
	}
	
	/**
	 * Must be called before downloads for their notifications and media scanning to take place.
	 */
	public static void initDownload(Context ctx, Handler handler) {
		context = ctx;
		handlers[1] = handler;
	}
	
	/**
	 * 通知下载状态
	 */
	private static void notifyDownload(DataBean.upFileParam param) {
		if (handlers[1] != null) {
			Message msg = handlers[1].obtainMessage(10, param);
			handlers[1].sendMessage(msg);
		}
	}
	
	/**
	 *停止所有上传和下载 
	 */
	public static void stopAll() {
		// Lets both kinds of loop exit at their next check, then blocks the caller, polling the
		// uploads map every 100 ms for at most 20 tries (about two seconds).
		running = false;
		int timeout = 200/10;
		
		try {
			while (uploads.size()>0 && timeout>0) {
				timeout--;
				Thread.sleep(100);
			}
		}
		catch (Exception ex) {}
	}
	
	/**
	 * 显示加载对话框并在后台加载
	 */
	public static ProgressView showLoadingView(Context contexts, final boolean isUser, final String id, final String filePath, final String destPath, final Handler progressHandler, final DoneCallback callback) {
	 	// Shows a modal message dialog holding a ProgressView and returns that view at once.
	 	// HttpApi.downloadFile runs in the background and reports to progressHandler. The callback
	 	// fires from onSuccess, and the dialog is dismissed in onComplete.
	 	final ProgressView progress = new ProgressView(contexts);
	 	final CustomDialog.Builder dialogBuilder = CustomDialog.messageBox(contexts, new String[]{"加载中，请耐心等候...",null}, null, null, null, progress);
		
		new BackgroundTask()
		{
			@Override
        	protected void onSuccess(Object result) {
        		notifyDone((String)result);
        	}
			@Override
			public Object call() {
				return doLoad();
			}
			
        	public String doLoad() {
        		HttpApi.downloadFile(isUser, id, filePath, destPath, progressHandler);
        		return "";
        	}
        	
        	protected void notifyDone(String result) {
				if (callback != null) {
					callback.onComplete();
				}
        	}
        	
        	@Override
            protected void onComplete() {
				dialogBuilder.mDialog.dismiss();
            }
        }.execute();
        
        return progress;
	}
	
	/**
	 * 完成回调接口
	 */
    public interface DoneCallback 
    {
        void onComplete();
    }
}
