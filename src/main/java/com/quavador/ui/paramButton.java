/*
 * Vertical LinearLayout used as a button: an image sits above centered text on the default button
 * background, and the whole view is clickable and focusable. setLayoutParams makes the image
 * square and centers it with equal side margins. The icon is loaded from a URL through Universal
 * Image Loader. The view also holds two strings, AccessCode and Perfix, which callers read and
 * set.
 */
package com.quavador.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class paramButton extends LinearLayout 
{
	private ImageView imageViewbutton;
	private TextView textView;
	private String AccessCode;
	private String Perfix;
	
	public paramButton(Context context) 
	{
		super(context);
		imageViewbutton= new ImageView(context);
		imageViewbutton.setPadding(0, 0, 0, 0);
		
		textView = new TextView(context);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);	
		textView.setPadding(0, 0, 0, 0);
		
		this.setClickable(true);
		this.setFocusable(true);	
		this.setBackgroundResource(android.R.drawable.btn_default);
		this.setOrientation(LinearLayout.VERTICAL);
		
		this.addView(imageViewbutton);
		this.addView(textView);
	}	
 
	/*设置按钮图片大小以及布局参数*/ 
	public void setLayoutParams(LayoutParams params,int PhotoWidth)
	{  
		LayoutParams btnparams = new LayoutParams(PhotoWidth,PhotoWidth);
		// Assumes params.width is an exact pixel width; for a width of 200 and PhotoWidth 80, each
		// side margin is 60.
		int Marginleft = (params.width-PhotoWidth)/2;
		btnparams.setMargins(Marginleft, 0, Marginleft, 0);
		imageViewbutton.setLayoutParams(btnparams);	
		
		// The outer size is applied to the whole view after the image is sized.
		super.setLayoutParams(params);
	}
	
	
	/*设置按钮间距*/
	public void setPadding(int left, int top, int right, int bottom)   
	 {               
		// The image gets only the horizontal padding; vertical padding applies to the whole
		// container.
		imageViewbutton.setPadding(left, 0, right, 0);  
		super.setPadding(left, top, right, bottom);     
	 } 
	
	public String getAccessCode() {
		return AccessCode;
	}


	public void setAccessCode(String accessCode) {
		AccessCode = accessCode;
	}


	public String getPerfix() {
		return Perfix;
	}


	public void setPerfix(String perfix) {
		Perfix = perfix;
	}


	/*设置按钮文字*/
	public void setText(String text) {
		textView.setText(text);
	}
	
	
	public void setTextColor(int color) {
		textView.setTextColor(color);
	}

	/*设置图标的网络Url*/
	public void setIconUrl(String IconUrl,DisplayImageOptions options) 
	{
		// The image loads into the icon view under the given display options.
		ImageLoader.getInstance().displayImage(IconUrl,imageViewbutton,options);
	}
}
