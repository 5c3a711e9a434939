/*
 * Stand-in for the drawing kit's NiuDrawingView, which cannot be had. Only the members the app
 * calls are here. The kit's R is in src/main/java/com/belsavo/niudrawingkit/R.java.
 */
package com.belsavo.drawingview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import garratia.anl.Utility.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * ImageView whose picture (background or drawable) can be drawn on with pen strokes and texts.
 * Every stroke or text is one item; undo and redo move items between the two lists.
 */
public class NiuDrawingView extends ImageView {

	public enum ShapeCode {
		PEN, TEXT
	}

	private ShapeCode shape = ShapeCode.PEN;
	private int paintColor = Color.BLACK;
	private int textSize = 24;
	private String text;

	private ArrayList<Item> items = new ArrayList<Item>();
	private ArrayList<Item> redoItems = new ArrayList<Item>();
	private PathItem currentStroke;

	public NiuDrawingView(Context context) {
		super(context);
	}

	public NiuDrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPaintColor(int color) {
		paintColor = color;
	}

	public void setShape(ShapeCode shape) {
		this.shape = shape;
	}

	public void setSize(int textSize) {
		this.textSize = textSize;
	}

	public void setText(String text) {
		this.text = text;
	}

	/** Places the current text at x, y as a new item. */
	public void invalidateTextView(int x, int y) {
		if (text == null || text.length() == 0)
			return;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(paintColor);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
				getResources().getDisplayMetrics()));
		addItem(new TextItem(text, x, y, paint));
		invalidate();
	}

	public void undo() {
		if (items.size() > 0) {
			redoItems.add(items.remove(items.size() - 1));
			invalidate();
		}
	}

	public void redo() {
		if (redoItems.size() > 0) {
			items.add(redoItems.remove(redoItems.size() - 1));
			invalidate();
		}
	}

	/**
	 * Writes the picture with its items as a PNG into the app folder.
	 * @return the file's absolute path, null when it cannot be written
	 */
	public String save() {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		draw(new Canvas(bitmap));
		File file = new File(Utils.getAPPFileDirPath() + "annotated_" + System.currentTimeMillis() + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			bitmap.recycle();
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (shape != ShapeCode.PEN)
			return super.onTouchEvent(event);
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(paintColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
			currentStroke = new PathItem(paint);
			currentStroke.path.moveTo(x, y);
			addItem(currentStroke);
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (currentStroke != null)
				currentStroke.path.lineTo(x, y);
			if (event.getAction() == MotionEvent.ACTION_UP)
				currentStroke = null;
			break;
		default:
			currentStroke = null;
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Item item : items)
			item.draw(canvas);
	}

	// a new item makes the undone ones unreachable
	private void addItem(Item item) {
		items.add(item);
		redoItems.clear();
	}

	private interface Item {
		void draw(Canvas canvas);
	}

	private static class PathItem implements Item {
		Path path = new Path();
		Paint paint;

		PathItem(Paint paint) {
			this.paint = paint;
		}

		public void draw(Canvas canvas) {
			canvas.drawPath(path, paint);
		}
	}

	private static class TextItem implements Item {
		String text;
		float x, y;
		Paint paint;

		TextItem(String text, float x, float y, Paint paint) {
			this.text = text;
			this.x = x;
			this.y = y;
			this.paint = paint;
		}

		public void draw(Canvas canvas) {
			canvas.drawText(text, x, y, paint);
		}
	}
}
