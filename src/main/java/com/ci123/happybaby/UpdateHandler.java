/*
 * Downloads an APK over HTTP into the download folder of external storage and opens the system
 * installer on it. The instance path runs setName, then showDownloadDialog, whose
 * DownloadApkThread streams the file and posts DOWNLOAD and DOWNLOAD_FINISH messages to mHandler.
 * mHandler moves the progress bar and calls installApk on the handler's thread, and the dialog's
 * cancel button sets cancelUpdate, which ends the loop. The static download_extra_app runs on its
 * own thread and reports progress only by editing int[3] entries of a shared list: app index,
 * percent, and a flag where 1 means done or stop.
 */
package com.ci123.happybaby;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.lansalix.happybaby.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;

public class UpdateHandler {

	/* 下载包安装路径 */
    private  String mSavePath;
    //记录进度条数量
    private int progress;
    //是否取消更新
    private boolean cancelUpdate = false; 
	private Context mContext;
	
	private String AppName;
	
	private String UrlAddress;
	
	/* 进度条与通知UI刷新的handler和msg常量 */
	private ProgressBar mProgressBar;

    /**
     * Dismissed by the cancel button or at the end of DownloadApkThread.run.
     */
    private Dialog mDownloadDialog;

    /**
     * Message what codes handled in mHandler.
     */
    private static final int DOWNLOAD = 1;
    private static final int DOWNLOAD_FINISH = 2;
	
    public UpdateHandler(Context ct)
    {
    	
    	//构造函数,参数为上下文
    	mContext = ct;
    }
    
    public void setName(String url, String appName)
    {
    	// Must be called before showDownloadDialog, because the download thread reads UrlAddress
    	// and AppName.
    	UrlAddress = url;
    	AppName = appName;
    }
    public void showDownloadDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("正在更新，请稍等。。。");

		/* 给下载对话框增加进度条 */
		final LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.update_progress, null);
        // Assigned before the thread starts, so DOWNLOAD messages always find a progress bar.
        mProgressBar = (ProgressBar) v.findViewById(R.id.update_progress);
        builder.setView(v);
        builder.setCancelable(false);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Checked at the end of each loop pass, so the chunk being read is still written
				// before the thread stops, leaving a partial file.
				cancelUpdate = true;
			}
		});
        mDownloadDialog = builder.create();
        mDownloadDialog.show();
		
		/* 开始下载 */
        downloadApk();
	}
    private void downloadApk(){
        new DownloadApkThread().start();
    }
    

    /**
     * 下载到本地后执行安装
     */
    private void installApk(){
    	
        File apkfile = new File(mSavePath, AppName);
        
        // A missing file ends the install silently.
        if (!apkfile.exists()) {
        	
            return;
        }
        
		/* 通过Intent安装APK文件 */  
		Intent i = new Intent(Intent.ACTION_VIEW);  
		i.setDataAndType(Uri.parse("file://"+apkfile.toString()), "application/vnd.android.package-archive");  
		mContext.startActivity(i);
    }
    
    public static void download_extra_app(String Address, final float idx, final ArrayList<int[]> progress_list, final Cocos2dxActivity s_instance)
    {
    	/* 下载函数，以地址作为参数 */
    	final String UrlAddress = Address;
    	
    	Thread t = new Thread()
    	{
    		public void run() {
    			try {
    				//判断SD卡是否存在，并且是否具有读写权限
    				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    					
    					// 获得存储卡的路径 
    					String sdpath = Environment.getExternalStorageDirectory() + "/";
    					String SavePath = sdpath + "download";
    					
    					// 获取自定义应用名称 
    					String[] names = UrlAddress.split("/");
    					// The file name is the last path segment of the URL, e.g. app.apk for a
    					// URL ending in /files/app.apk.
    					String AppName = names[names.length - 1];
    					System.out.println("url: " + UrlAddress);
    					System.out.println("Appname: " + AppName);

						// An invalid URL throws MalformedURLException, which is only printed, so
						// the list entry is never created.
						URL url = new URL(UrlAddress);  
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.connect();
						
						System.out.println("java cp 1");
						//获取文件大小
						int length = conn.getContentLength();
						
						// 获取文件流
						InputStream is = conn.getInputStream();
						
						// mkdir creates only the last directory level; the parent is the external
						// storage root.
						File file = new File(SavePath);
						// 判断文件目录是否存在
						if (!file.exists()) {
						    file.mkdir();
						}
						boolean cancel_download = false;
						// 创建文件，并比较大小，若大小相等则直接取消下载并安装 
						File apkFile = new File(SavePath, AppName);
						// A file already on disk whose length equals the server's content length
						// counts as downloaded: its entry becomes percent 100, flag 1, and the
						// installer opens without reading the stream.
						if(apkFile.length() == length){
							// 更新进度读条progress_list
					    	int[] pro_pair = new int[3];
					    	pro_pair[0] = (int)idx;
					    	pro_pair[1] = 100;
					    	pro_pair[2] = 1;
					    	boolean pair = false;
					    	for(int i = 0; i < progress_list.size(); i++){
					    		if(progress_list.get(i)[0] == (int)idx){
					    			progress_list.get(i)[1] = 100;
					    			progress_list.get(i)[2] = 1;
					    			pair = true;
					    		}
					    	}
					    	if(!pair){
					    		progress_list.add(pro_pair);
					    	}
							/* 通过Intent安装APK文件 */  
							Intent i = new Intent(Intent.ACTION_VIEW);  
							i.setDataAndType(Uri.parse("file://"+apkFile.toString()), "application/vnd.android.package-archive");  
							s_instance.startActivity(i);
							return;
						}
						// Any stale or partial file is removed, and the entry is reset to percent
						// 0, flag 0 before writing starts.
						apkFile.delete();
						apkFile = new File(SavePath, AppName);
						FileOutputStream fos = new FileOutputStream(apkFile);
						int count = 0;
						// 缓存
						byte buf[] = new byte[1024];
						// 写入到文件中
						int[] pro_pair = new int[3];
				    	pro_pair[0] = (int)idx;
				    	pro_pair[1] = 0;
				    	pro_pair[2] = 0;
				    	boolean pair = false;
				    	// 若进度读条队列中已有该应用，则重置其进度
				    	for(int i = 0; i < progress_list.size(); i++){
				    		if(progress_list.get(i)[0] == pro_pair[0]){
				    			progress_list.get(i)[1] = pro_pair[1];
				    			progress_list.get(i)[2] = pro_pair[2];
				    			pair = true;
				    		}
				    	}
				    	// 若是没有该应用则添加进去
				    	if(!pair){
				    		progress_list.add(pro_pair);
				    	}
				    	if(progress_list.size() == 0){
				    		progress_list.add(pro_pair);
				    	}
				    	System.out.println("java cp 2");
						do {
							// 循环读取
		                    int numread = is.read(buf);
		                    // read returns -1 at end of stream, and Math.max keeps count from
		                    // dropping. The percent below is count / length * 100, e.g. 512 of
		                    // 2048 bytes gives 25.
		                    count += Math.max(numread, 0);
		                    // 计算进度条位置
		                    pro_pair[1] = (int)(((float)count / length) * 100);
							// 更新进度读条progress_list
							for(int i = 0; i < progress_list.size(); i++){
					    		if(progress_list.get(i)[0] == pro_pair[0]){
					    			progress_list.get(i)[1] = pro_pair[1];
					    			// Another thread setting this entry's flag to 1 stops the loop
					    			// after the current chunk is written.
					    			if(progress_list.get(i)[2] == 1){
					    				cancel_download = true;
					    			}
					    			else{
					    				cancel_download = false;
					    			}
					    		}
					    	}
		                    // End of stream opens the installer on the finished file and leaves
		                    // the loop.
		                    if (numread <= 0) {
		                        // 下载完成
		                    	File apkfile = new File(SavePath, AppName);
		                        if (!apkfile.exists()) {
		                            return;
		                        }						
								//通过Intent安装APK文件
								Intent i = new Intent(Intent.ACTION_VIEW);  
								i.setDataAndType(Uri.parse("file://"+apkfile.toString()), "application/vnd.android.package-archive");  
								s_instance.startActivity(i);
		                        break;
		                    }
		                    fos.write(buf, 0, numread);
						} while (!cancel_download);//点击取消就停止下载.
						fos.close();
						is.close();
					}
    			} catch (MalformedURLException e) { 
    				e.printStackTrace(); 
    			} catch(IOException e){  
    				e.printStackTrace();  
    			}
    		}
    	};
    	t.start();
    }
    
    //下载线程
    private class DownloadApkThread extends Thread{
    	
    	public void run(){
    		
			try {
				//判断SD卡是否存在，并且是否具有读写权限
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					
					// 获得存储卡的路径 
					String sdpath = Environment.getExternalStorageDirectory() + "/";
					// Stored in the field so installApk can find the file later.
					mSavePath = sdpath + "download";
					
					URL url = new URL(UpdateHandler.this.UrlAddress);  
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					
					//获取文件大小
					int length = conn.getContentLength();
					
					// 获取文件流
					InputStream is = conn.getInputStream();
					
					File file = new File(mSavePath);
					// 判断文件目录是否存在
					if (!file.exists()) {
					    file.mkdir();
					}
					
					// 创建文件
					File apkFile = new File(mSavePath, AppName);
					FileOutputStream fos = new FileOutputStream(apkFile);
					int count = 0;
					// 缓存
					byte buf[] = new byte[1024];
					// 写入到文件中
					do {
						// 循环读取
	                    int numread = is.read(buf);
	                    count += Math.max(numread, 0);
	                    // 计算进度条位置
	                    progress = (int)(((float)count / length) * 100);
	                    // 更新进度
	                    mHandler.sendEmptyMessage(DOWNLOAD);
	                    // DOWNLOAD_FINISH goes out only at end of stream, never after cancel, so a
	                    // cancelled download is not installed.
	                    if (numread <= 0) {
	                        // 下载完成
	                        mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
	                        break;
	                    }
	                    fos.write(buf, 0, numread);
					} while (!cancelUpdate);//点击取消就停止下载.
					fos.close();
					is.close();
				}
			} catch (MalformedURLException e) { 
				e.printStackTrace(); 
			} catch(FileNotFoundException e){  
				// A file that cannot be created is reported through
				// Happybaby.call_pop_download_error instead of a stack trace.
				Happybaby.call_pop_download_error();
			} catch(IOException e){  
				e.printStackTrace();  
			}
			// 取消下载对话框显示 
			mDownloadDialog.dismiss();
    	};
    };
    
	/**
	 * The no-argument Handler binds to the Looper of the thread constructing UpdateHandler, so
	 * progress updates and installApk run there; constructing it on a thread without a Looper
	 * throws.
	 */
	private Handler mHandler = new Handler()
	{
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
            // 正在下载
            case DOWNLOAD:
            	System.out.println(progress);
                // 设置进度条位置
                mProgressBar.setProgress(progress);
                break;
            case DOWNLOAD_FINISH:
                // 安装文件
                installApk();
                break;
            default:
                break;
            }
        };
    };
}
