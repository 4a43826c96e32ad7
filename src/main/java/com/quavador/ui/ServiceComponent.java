/*
 * Lays out a list of InitFun entries as a grid of paramButton cells, each with the entry's display
 * text and an icon loaded with the shared image options. setParams stores the list and builds the
 * grid; because populate does nothing while the measured width is zero, onSizeChanged rebuilds it
 * once the width is known and again whenever the width changes. Column count, padding, image size
 * and the click listener are read only by populate, so they must be set before the build that
 * should use them.
 */
package com.quavador.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.quavador.api.InitFun;
import com.quavador.evcs.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import java.util.List;

public class ServiceComponent extends TableLayout {

	private Context context;
	private DisplayImageOptions options;
	private View.OnClickListener onClickListener;
	private int Columns = 0;
	private int hPading =0;

	private float density;
	private List<InitFun> ComponentParams;
	private int PhotoWidth;

	public ServiceComponent(Context context) {
		this(context, null);
		
	}
	
	public ServiceComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		density = getResources().getDisplayMetrics().density;
		// 60 dp in pixels, e.g. 120 at density 2.
		PhotoWidth =(int) (60 * density); //默认60dp 
		// Loading, empty-uri and failed loads all show the same grey drawable, and decoded icons
		// are cached in memory as RGB_565.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.evcs_grey) // resource or
															// drawable
				.showImageForEmptyUri(R.drawable.evcs_grey) // resource or
															// drawable
				.showImageOnFail(R.drawable.evcs_grey) // resource or drawable
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				// The options keep one displayer: this one rounds the corners, then fades in.
				.displayer(new RoundedBitmapDisplayer(20) {
					@Override
					public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
						super.display(bitmap, imageAware, loadedFrom);
						FadeInBitmapDisplayer.animate(imageAware.getWrappedView(), 300);
					}
				})
				.build();
	}

	public void setImageSize(int width) {
		// Takes dp and stores pixels; the grid is not rebuilt here.
		this.PhotoWidth = (int) (width * density);
	}

	public void setParams(List<InitFun> cp) {

		this.ComponentParams = cp;

		if (ComponentParams != null) {
			int size = ComponentParams.size();
			if (size > 0)
				populate(size);

		}
	}

	/**
	 * Each cell needs PhotoWidth + 2 * hPading pixels. With Columns 0 the count is whatever fits;
	 * a fixed Columns is kept only when the width is strictly larger than that many cells,
	 * otherwise the count falls back to what fits. Spare width is split evenly over the columns.
	 * Example: width 720, PhotoWidth 120, hPading 10 gives cells of 140, 5 columns, wPading (720 -
	 * 700) / 5 = 4 and a cell width of 144; 12 entries then need 3 rows, the last holding 2.
	 */
	@SuppressLint("ClickableViewAccessibility")
	synchronized void populate(int size) {

		int totalWidth = getWidth() - (getPaddingRight() + getPaddingLeft());

		if (totalWidth == 0)
			return;

		int numColumns;

		if (Columns == 0) {
			numColumns = totalWidth / (PhotoWidth+hPading*2);
		} else {
			if(totalWidth>Columns *(PhotoWidth+hPading*2))
			{
				numColumns = Columns;
			} else
			{
			// 如果可以显示列数-小于设定的，则自动调整
			
			numColumns = totalWidth / (PhotoWidth+hPading*2);
			}
		}

		// A cell wider than the grid still gets a column of its own.
		if (numColumns == 0)
			numColumns = 1;

		// 直接算出外边距
		int wPading = (totalWidth - (PhotoWidth +hPading*2)* numColumns)
				/ numColumns;

		// Negative only when a single column was forced for a cell wider than the grid.
		if (wPading < 0)
			wPading = 0;

		// 算出总有多少行
		int numRows = size / numColumns;
		if (size % numColumns > 0)
			numRows++;

		int countTr;

		// One LayoutParams object is shared by every cell.
		TableRow.LayoutParams params = new TableRow.LayoutParams(PhotoWidth+hPading*2 + wPading,
				LayoutParams.WRAP_CONTENT);


		paramButton[] buttons = new paramButton[size];
		for (int i = 0; i < size; i++) {
			buttons[i] = new paramButton(context);
			buttons[i].setLayoutParams(params,PhotoWidth);
		}

		// All cells are built before the old rows are removed.
		removeAllViews();

		// 2.循环行
		for (int i = 0; i < numRows; i++) {
			TableRow tr = new TableRow(context);

			countTr = 0;
			// 3.循环列
			InitFun temp;
			for (int j = 0; j < numColumns; j++) {
				// countTr + numColumns * i is the row-major index of the cell, column countTr of
				// row i; the break ends the last row when the entries run out.
				if (countTr + numColumns * i >= size)
					break;
				// 添加单元
				temp = ComponentParams.get(countTr + numColumns * i);

				buttons[countTr + numColumns * i].setText(temp.getAppDisplay());
				buttons[countTr + numColumns * i].setPadding(hPading, hPading, hPading,
						hPading);
				buttons[countTr + numColumns * i].setPerfix(temp.getPerfix());
				buttons[countTr + numColumns * i].setAccessCode(temp
						.getAccessCode());
				buttons[countTr + numColumns * i].setIconUrl(temp.getIconUrl(),
						options);
				buttons[countTr + numColumns * i].setOnClickListener(onClickListener);
				// Transparent at rest; TouchListener raises the alpha only while the cell is
				// pressed.
				buttons[countTr + numColumns * i].getBackground().setAlpha(0);

				buttons[countTr + numColumns * i].setTextColor(Color.BLACK);
				
				buttons[countTr + numColumns * i].setOnTouchListener(TouchListener);
				tr.addView(buttons[countTr + numColumns * i]);
				countTr++;
			}
			addView(tr,new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Dims the pressed cell's background to alpha 150 and clears it on release or cancel;
	 * returning false lets the click listener still fire.
	 */
	private OnTouchListener TouchListener = new OnTouchListener() {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.getBackground().setAlpha(150);
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				v.getBackground().setAlpha(0);
			}
			return false;
		}
	};

	@Override
	public void setOnClickListener(OnClickListener l) {
		// Not passed to the table itself: the listener is kept and attached to each cell by
		// populate, so it must be set before setParams for the cells to get it.
		this.onClickListener = l;
	}

	public int getColumns() {
		return Columns;
	}

	public void setColumns(int columns) {
		Columns = columns;
	}

	public int gethPading() {
		return hPading;
	}

	public void sethPading(int hPading) {
		this.hPading = hPading;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// 这里要处理如果两个一样的宽 就不在重建view了
		if (ComponentParams != null && w != oldw) {
			int size = ComponentParams.size();
			if (size > 0)
				populate(size);
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

}
