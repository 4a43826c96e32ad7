/*
 * Shows the user's avatar as a round image and lets the user replace it by camera or gallery,
 * followed by a square crop. On view creation a non-empty photo.jpg under Photo_Path is shown at
 * once; without that file the server is asked for a picture path through DownHandler, and the
 * image fetched by ImageLoader is cached to that file and shown. A crop result is cached, shown
 * and uploaded on a worker thread; a good upload is followed by a request that records the new
 * path, answered in UpHandler. Toasts and the local decode go through handler, keyed by msg.arg1,
 * and the bitmap in play lives in the static mybitmap.
 */
package com.quavador.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quavador.anzuo.util.Constant;
import com.quavador.anzuo.util.FDSharedPreferencesUtil;
import com.quavador.anzuo.util.NetManagement;
import com.quavador.anzuo.util.StringUtil;
import com.quavador.anzuo.util.UploadUtil;
import com.quavador.evcs.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A placeholder fragment containing a simple view.
 */
public class PlaceholderFragment extends Fragment {

    /**
     * Bound to the looper of the thread that built the fragment, so background code reaches the UI
     * only by posting here through sendMessageToHandler; msg.arg1 carries one of the codes UP
     * through ERR, and msg.what is not read.
     */
    @SuppressLint("HandlerLeak")	
	private Handler handler=new Handler()
    {
    	@Override  
        public void handleMessage(Message msg) 
    	{
    		// the user may have left the screen while the upload ran
    		if (!isAdded()) {
    			return;
    		}
    		if(msg.arg1==UP) //成功请求保存用户头像地址
    		{
    			Toast.makeText(getActivity(), getString(R.string.avatars_upload), Toast.LENGTH_SHORT).show();
    		}
    		if(msg.arg1==GET)//提交成功获取网络头像
    		{
    			byte[] temp= Base64.decode(imagestr, Base64.DEFAULT);
                mybitmap=mybitmapFromByte(temp);
                saveBitmap(mybitmap);
    			hardup.setImageBitmap(toRoundBitmap(mybitmap));
    			Toast.makeText(getActivity(), getString(R.string.Access_avatars), Toast.LENGTH_SHORT).show();
    		}
    		if(msg.arg1==GETLOCAL)//获取本地头像成功
    		{
    			System.out.println("private String imagestr;");
    			// GETLOCAL is posted only from onCreateView, after it has checked that photo.jpg
    			// exists with a non-zero length; saveBitmap writes PNG data under that name, and
    			// decodeFile detects the format from the content.
    			mybitmap=BitmapFactory.decodeFile(Photo_Path+"photo.jpg");
    			hardup.setImageBitmap(toRoundBitmap(mybitmap));
    		}
    		if(msg.arg1==UPERR)//保存用户头像地址失败
    		{
    			Toast.makeText(getActivity(), getString(R.string.avatars_upload_failed), Toast.LENGTH_SHORT).show();
    		}
    		if(msg.arg1==ERR)
    		{
    			Toast.makeText(getActivity(), getString(R.string.avatars_data_exception), Toast.LENGTH_SHORT).show();
    		}
    		if(msg.arg1==GETERR)//获取用户头像失败
    		{
    			Toast.makeText(getActivity(), getString(R.string.failed_get_avatars), Toast.LENGTH_SHORT).show();
    		}
    	}
    };
    //保存用户头像
    @SuppressLint("HandlerLeak")
	Handler UpHandler = new Handler()
    {
        // Keeps the last non-null response body across messages, so a message whose obj is null or
        // the text "null" is parsed with the previous body, which is still null on the first
        // message.
        private String resV;
       //参数消息体
		@Override
        public void handleMessage(Message msg)
        {
            if (msg.obj!=null && !msg.obj.equals("null")) {
                resV = (String) msg.obj;
            }
            // Only NetManagement.RESULT_OK is handled; any other code is ignored without a message.
            switch (msg.what) {
                case NetManagement.RESULT_OK:
                        JSONObject json = StringUtil.getJsonObject(resV);
                        if(json!=null){
                            try {
                                // Status 0 means the server stored the new path; any other value,
                                // a missing Status key or a body that StringUtil.getJsonObject
                                // turns into null all end in UPERR.
                                int status = json.getInt("Status");
                                if(status == 0)
                                {
                                	sendMessageToHandler(UP, "");
                                }else
                                {
                                	sendMessageToHandler(UPERR, "");
                                }

                            } catch (JSONException e) {

                            	sendMessageToHandler(UPERR, "");
                                e.printStackTrace();
                            }
                        }else
                        {
                        	sendMessageToHandler(UPERR, "");
                        }

                    break;
                default:
                    break;
            }
        }

    };
    //获取保存的头像
    @SuppressLint("HandlerLeak")
	private final Handler DownHandler = new Handler()
    {
        // Same carry-over of the last non-null body as in UpHandler.
        private String resV;
       //参数消息体
       @Override
       public void handleMessage(Message msg) {
           if (msg.obj != null && !msg.obj.equals("null")) {
               resV = (String) msg.obj;
           }
           switch (msg.what) {
               case NetManagement.RESULT_OK:
                       JSONObject json = StringUtil.getJsonObject(resV);
                       if (json != null) {

                           try {
                               // getString throws when PictureURL is absent, which shows the
                               // GETERR toast; a present but empty value skips loading, so the
                               // view keeps its layout image with no message. A null json also
                               // ends without any message.
                               String PictureURL = json.getString("PictureURL");
                               if (!PictureURL.isEmpty()) {



                            	   // PictureURL is relative and is appended to Constant.DOWNHOST;
                            	   // the callback runs after the asynchronous load, caches the
                            	   // bitmap to photo.jpg so the next onCreateView takes the local
                            	   // path, and shows it rounded.
                            	   ImageLoader.getInstance().loadImage(Constant.DOWNHOST+PictureURL,new SimpleImageLoadingListener(){
                                       @Override
                                       public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    	   mybitmap=loadedImage;
                                    	   saveBitmap(mybitmap);
                                    	   hardup.setImageBitmap(toRoundBitmap(mybitmap));
                                       }
                                   });


                               }
                           } catch (JSONException e) {
                        	   sendMessageToHandler(GETERR, "");
                           }
                       }
                   break;
               default:
                   break;
           }
       }

   };
	private ImageView hardup;
	/**
	 * Message codes for handler, read from msg.arg1; the values only need to differ from one
	 * another.
	 */
	private final int UP=123;
	private final int GET=124;
	private final int GETLOCAL=125;
	private final int UPERR=126;
	private final int GETERR=127;
	private final int ERR=128;
	private View view;
	private File tempFile;
	/**
	 * Request codes that tell onActivityResult which started activity returned: gallery pick,
	 * camera capture or crop.
	 */
	private final int IMAGE_REQUEST_CODE = 0;
	private final int CAMERA_REQUEST_CODE = 1;
	private final int RESULT_REQUEST_CODE = 2;
	/**
	 * Replaced in onCreateView with the app root path plus /photo2/, before any read or write of
	 * photo.jpg.
	 */
	private String Photo_Path="/storage/emulated/0/photo2/";
	private String imagestr;
	NetManagement _netManagement;
	@Override
          public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        _netManagement = NetManagement.getNetManagement(getActivity());
		Photo_Path=UploadUtil.getRootPath(getActivity())+"/photo2/";
		view=inflater.inflate(R.layout.shezhi, container, false);
		init();
		// A zero-length file is deleted and nothing is fetched, so the layout image stays until
		// the next time the view is created.
		File file=new File(Photo_Path, "photo.jpg");
		if(file.exists())
		{
			if(file.length()<=0)
			{
				file.delete();
			}
			else
			{

				sendMessageToHandler(GETLOCAL, "");
			}
			
		}
		else
		{

            // The user id comes from the "anzuo" shared preferences here; the upload path further
            // down takes it from the hosting UserInfo activity instead.
            String userid = FDSharedPreferencesUtil.get(getActivity(), "anzuo", "UserID");
            String[] key = {"UserID"};
            String[] values = {userid};
            _netManagement.getString(DownHandler, key, values, Constant.DownloadOPeratorImage, getString(R.string.downloading_avatars));
		}
		// Must follow init, which sets hardup.
		reg();
		return view;
	}
	public void init()
	{
		hardup=(ImageView) view.findViewById(R.id.hardup_image);
	}
	
	public void reg()
	{
		hardup.setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View arg0) 
			{
				modifyPicture();
			}
		});
	}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A cancelled pick returns null data, and then nothing happens.
		if (requestCode == IMAGE_REQUEST_CODE) {
			if (data != null) {
				Uri uri = data.getData();
				System.out.println("uri:" + uri);
				cutPicture(uri);
			}
		} else if (requestCode == CAMERA_REQUEST_CODE) {
			if (hasSdcard()) {
				System.out.println("xcdata:" + data);
				if(resultCode == Activity.RESULT_OK)
				{
					// The camera wrote its picture to photo.jpg at the external storage root, the
					// EXTRA_OUTPUT set in modifyPicture; the crop is pointed at that same file,
					// and tempFile is kept so the file can be deleted once the crop returns.
					tempFile = new File(Environment.getExternalStorageDirectory(),"photo.jpg");
					cutPicture(Uri.fromFile(tempFile));
				}    
			} else {
				Toast.makeText(getActivity(), getString(R.string.not_find_memory_card), Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == RESULT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			try {
				 // cutPicture asked for return-data, so the cropped bitmap arrives in the "data"
				 // extra; a null data or a host activity that is not UserInfo throws here and is
				 // caught below, before any upload starts.
				 mybitmap = data.getParcelableExtra("data");
	        	 saveBitmap(mybitmap);
				 hardup.setImageBitmap(toRoundBitmap(mybitmap));
				 // The upload runs off the main thread. Results reach the UI only through
				 // sendMessageToHandler or UpHandler; the user may leave the screen meanwhile.
				 final String userid = ((UserInfo)getActivity()).get_UserID();
				 // Resolved before the thread starts, because getString and getActivity need the
				 // fragment to be attached.
				 final String uploading = getString(R.string.uploading_avatars);
				 new Thread(){
					 @Override
				 	 public void run() 
					 {
						// uploadFile sends the in-memory bitmap and answers "code|path"; for
						// "1|img/a.jpg" the split gives ["1", "img/a.jpg"] and the path is then
						// saved for the user. A null answer ends the thread without any message.
						String returnURl = UploadUtil.uploadFile(mybitmap,Constant.UpLoadUserImage);
						if(returnURl!=null){
							String[] sReturnStr = returnURl.split("\\|");
							
							if(sReturnStr.length ==2 && sReturnStr[0].equals("1")) {
							        //上传成功
							    	
	                                String[] key = {"UserID", "PictureURL"};
	                                String[] values = {userid,sReturnStr[1]};
	                                _netManagement.getString(UpHandler, key, values, Constant.SaveOperatorImage, uploading);
							        
							} else {
							        //上传失败
							    	sendMessageToHandler(UPERR, "");
							}
						}
						
					 }
				}.start();
				 // a gallery picture leaves no camera file behind
				 if (tempFile != null) {
					 // The upload works from mybitmap, not from this file, so the camera file can
					 // be removed as soon as the thread has started.
					 boolean delete=tempFile.delete();
					 System.out.println("delete = "+delete);
				 }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Called for every request code, including results this method ignores.
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * 封装了调用摄像头和本地相册的对话框
	 */
	private void modifyPicture() {
		// dialog is assigned from builder.show() after both listeners are set; the listeners read
		// the field only when clicked, so they dismiss this dialog.
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
		// This local view shadows the fragment's view field.
		View view=LayoutInflater.from(getActivity()).inflate(R.layout.modify_picture_dialog, null);
		builder.setView(view);
		RelativeLayout paizhao=(RelativeLayout) view.findViewById(R.id.paizhao);
		RelativeLayout xiangce=(RelativeLayout) view.findViewById(R.id.xiangce);
		paizhao.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) {
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				Uri uri = Uri.fromFile(new File(
						Environment.getExternalStorageDirectory(), "photo.jpg"));
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				startActivityForResult(intent, CAMERA_REQUEST_CODE);
				dialog.dismiss();
			}
		});
		xiangce.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent=new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, IMAGE_REQUEST_CODE);
				dialog.dismiss();
			}
		});
		dialog=builder.show();
	}
	private AlertDialog dialog=null;
	public void cutPicture(Uri uri) {

		// Crops to a 400 by 400 square; EXTRA_OUTPUT is the source uri, so for a camera shot the
		// crop overwrites the captured file, and return-data makes the crop activity hand back the
		// bitmap in the "data" extra for RESULT_REQUEST_CODE.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 400);
		intent.putExtra("outputY", 400);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("return-data", true);

		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection

		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}
	/**
	 * Static, so one bitmap is shared by all instances of this fragment and outlives any one of
	 * them; it is written from the crop result, the download callback and handler, and read by the
	 * upload thread.
	 */
	private static Bitmap mybitmap;
	/**
	 * 取出Intent中的Bitmap，转换成Drawable并设置图标
	 *
	 * @param data
	 */
	private void getImageToView(Intent data) {
		// Reads the same "data" extra as onActivityResult but shows the bitmap square, without
		// rounding or saving.
		Bundle extras = data.getExtras();
		if (extras != null) {
			mybitmap = extras.getParcelable("data");
			
			Drawable drawable = new BitmapDrawable(null, mybitmap);
			hardup.setImageDrawable(drawable);
		
		}
	}

	/**
	 * Returns a bitmap of the input's size that is transparent except for a circle of diameter r =
	 * min(width, height) in its top-left corner, into which the whole input is scaled. For 400 by
	 * 300 input, r is 300: the output is 400 by 300, the circle fills the left 300 by 300 square,
	 * and the image is squeezed to 300 by 300 inside it.
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int r = 0;
		// 取最短边做边长
		if (width > height) {
			r = height;
		} else {
			r = width;
		}
		// 构建一个bitmap
		Bitmap backgroundBmp = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		// new一个Canvas，在backgroundBmp上画图
		Canvas canvas = new Canvas(backgroundBmp);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		RectF rect = new RectF(0, 0, r, r);
		// 通过制定的rect画一个圆角矩形，当圆角X轴方向的半径等于Y轴方向的半径时，
		// 且都等于r/2时，画出来的圆角矩形就是圆形
		canvas.drawRoundRect(rect, r / 2, r / 2, paint);
		// 设置当两个图形相交时的模式，SRC_IN为取SRC图形相交的部分，多余的将被去掉
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// canvas将bitmap画在backgroundBmp上
		canvas.drawBitmap(bitmap, null, rect, paint);
		return backgroundBmp;
	}

	private boolean hasSdcard() {
		String state = Environment.getExternalStorageState();
		// A card mounted read-only reports a different state and so returns false.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}

	}
	private void sendMessageToHandler(int msgId, Object o)
	{
		
		// The code goes in arg1, the field handler checks; posting through handler is what lets
		// the upload thread call this.
		Message m = new Message();
		m.arg1 = msgId;
		m.obj = o;
		handler.sendMessage(m);
	}
	//bitmap===>byte[]
		public byte[] mybitmapByte(Bitmap bitmap) {
		// JPEG at quality 100; closing a ByteArrayOutputStream keeps its buffer, so toByteArray
		// still returns the bytes afterwards.
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

		try {
		out.flush();
		out.close();
		} catch (IOException e) {
		e.printStackTrace();
		}
		return out.toByteArray();
		}
	//byte[]=====>bitmap
		public Bitmap mybitmapFromByte(byte[] temp){
			if (temp != null) 
				return BitmapFactory.decodeByteArray(temp, 0, temp.length);
		return null;
		}
		//保存文件
		public void saveBitmap(Bitmap mbitmap) {
		Log.e("TAG", "保存图片");
		// The data is PNG under a .jpg name, and the quality argument 90 has no effect for PNG. An
		// existing file is deleted first, while the directory is created only when the file was
		// missing; if opening or writing then fails, the error is printed and the old file is
		// already gone.
		File f = new File(Photo_Path, "photo.jpg");
		if (f.exists()) 
		{
			f.delete();
		}
		else
		{
			File file=new File(Photo_Path);
			file.mkdirs();
		}
		try {
		FileOutputStream out = new FileOutputStream(f);
		mbitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
		out.flush();
		out.close();
		Log.i("TAG", "已经保存");
		} catch (FileNotFoundException e) {
		e.printStackTrace();
		} catch (IOException e) {
		e.printStackTrace();
		}
		}

}
