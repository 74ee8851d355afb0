/*
 * Decodes encoded image bytes and rasterizes text into int ARGB pixel arrays held in public fields
 * for the caller to read. Images follow a fixed order: fillImageFileData allocates aImageFileData
 * and the caller fills it. Then loadImage or loadImageAsTexture decodes it, drops the input, and
 * sets the iImage fields and aImageData. Text is drawn white onto one shared 64 by 64 bitmap, and
 * the pixels land in aTextData alongside the iText fields. A custom typeface, scaled by
 * mFontSizeScale, is tried first, with the default system font as fallback.
 */
package com.zennobex.android.jgxcore;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class JNIGraphUtils {
	public  Paint		mCustomFont		= null;
	private Paint		mSystemFont		= new Paint();
	
	/**
	 * Shared 64 by 64 scratch bitmap reused by every text draw, so any text wider or taller than
	 * 64 pixels is clipped.
	 */
	public	Bitmap		fontImage		= null;
	public  Canvas		fontCanvas		= null;
    public byte[]		aImageFileData	= null;
    public int			iImageWidth		= 0;
    public int			iImageHeight	= 0;
    public int			iImagePitch		= 0;
    public int			iImageAlpha		= 0;
    public int[]		aImageData		= null;

    public int			iTextWidth		= 0;
    public int			iTextHeight		= 0;
    public int			iTextPitch		= 0;
    public int			iTextAlpha		= 0;
    public int[]		aTextData		= null;
    
    /**
     * Applied only to the custom font; the system font fallback uses the requested size unscaled.
     */
    private float		mFontSizeScale	= 1.0f;			// for multi resolution
    private Rect  		mTextRect		= new Rect();

    
	JNIGraphUtils() {
	    int		width = 64; 
	    int		height = 64;

		fontImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		fontCanvas = new Canvas(fontImage);
		fontImage.eraseColor(Color.TRANSPARENT);
		
		aTextData = new int[width * height];
		
		mSystemFont.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
		mSystemFont.setAntiAlias(true);
	}

	public void setFontFace(Typeface fontFace) {
		if (fontFace != null) {
			mCustomFont = new Paint();
			mCustomFont.setTypeface(fontFace);
			mCustomFont.setAntiAlias(true);
		}
		else
			mCustomFont = null;
	}
	
	public void setFontSizeScale(float s) {
		mFontSizeScale = s;
	}

	public void fillImageFileData(int size) {
		aImageFileData = new byte[size];
	}
	
	public int loadImage() {
		Bitmap		mImage		= null;

		mImage = BitmapFactory.decodeByteArray(aImageFileData, 0, aImageFileData.length);

		// The input buffer is dropped even when decoding fails, so a retry needs a fresh
		// fillImageFileData and refill.
		aImageFileData = null;
		
		if (mImage == null)
			return -1;
		
		iImageWidth = mImage.getWidth();
		iImageHeight = mImage.getHeight();
		// Pitch is bytes per row at 4 bytes per int pixel, for example 400 for an image 100 pixels
		// wide.
		iImagePitch = iImageWidth * 4;
		iImageAlpha = mImage.hasAlpha() ? 1 : 0;
		aImageData = new int[iImageWidth * iImageHeight];
		mImage.getPixels(aImageData, 0, iImageWidth, 0, 0, iImageWidth, iImageHeight);

		mImage.recycle();
		
		return 0;
	}

	public int loadImageAsTexture() {
		Bitmap		mImage		= null;
		Bitmap		mSrcImage	= null;
		int			dest_w		= 0;
		int			dest_h		= 0;
		
		mSrcImage = BitmapFactory.decodeByteArray(aImageFileData, 0, aImageFileData.length);

		aImageFileData = null;
		
		if (mSrcImage == null)
			return -1;
		
		dest_w = nextPOT(mSrcImage.getWidth());
		dest_h = nextPOT(mSrcImage.getHeight());
		
		// Sources whose sides are not powers of two are stretched, not padded, to the next power
		// of two on each axis; a 100 by 60 image becomes 128 by 64.
		if (dest_w != mSrcImage.getWidth() || dest_h != mSrcImage.getHeight()) {
			mImage = Bitmap.createBitmap(dest_w, dest_h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(mImage);
			canvas.drawBitmap(mSrcImage, new Rect(0, 0, mSrcImage.getWidth(), mSrcImage.getHeight()), new Rect(0, 0, dest_w, dest_h), null);

			mSrcImage.recycle();
		}
		else
			mImage = mSrcImage;
		
		if (mImage == null)
			return -1;
		
		iImageWidth = mImage.getWidth();
		iImageHeight = mImage.getHeight();
		iImagePitch = iImageWidth * 4;
		iImageAlpha = mImage.hasAlpha() ? 1 : 0;
		aImageData = new int[iImageWidth * iImageHeight];
		mImage.getPixels(aImageData, 0, iImageWidth, 0, 0, iImageWidth, iImageHeight);

		mImage.recycle();
		
		return 0;
	}
	
	public void releaseImageData() {
		aImageFileData = null;
		aImageData = null;
	}
	
	public int getTextWidth(String text, int fontSize) {
		int width = 0;
		
		if (mCustomFont != null)
			width = getTextWidthWithFont(mCustomFont, text, fontSize * mFontSizeScale);
		
		// A zero width from the custom font, or having no custom font at all, falls back to
		// measuring with the system font.
		if (width == 0)
			width = getTextWidthWithFont(mSystemFont, text, fontSize);
		
		return width;
	}
	
	private int getTextWidthWithFont(Paint f, String text, float fontSize) {
		f.setTextSize(fontSize);
		f.getTextBounds(text, 0, text.length(), mTextRect);
		
		if (mTextRect.width() <0 )
			return 0;
		
		return mTextRect.width();
	}
	
	public void drawText(char text, int fontSize) {
		String	sTemp;
		
		// Wraps the single char in a String so both draw paths can share drawTextWithFont.
		sTemp = String.format("%c", text);
		iTextHeight = 0;
		iTextWidth = 0;

		if (mCustomFont != null)
			drawTextWithFont(mCustomFont, sTemp, fontSize * mFontSizeScale);
		
	    // The fallback runs when the custom font produced no width or no height, and it overwrites
	    // the shared bitmap and text fields.
	    if (iTextWidth == 0 || iTextHeight == 0)
	    	drawTextWithFont(mSystemFont, sTemp, fontSize);
	}

	public void drawTextEx(String text, int fontSize) {
		String	sTemp;
		
		sTemp = text;
		iTextHeight = 0;
		iTextWidth = 0;

		if (mCustomFont != null)
			drawTextWithFont(mCustomFont, sTemp, fontSize * mFontSizeScale);
		
	    if (iTextWidth == 0 || iTextHeight == 0)
	    	drawTextWithFont(mSystemFont, sTemp, fontSize);
	}

	private void drawTextWithFont(Paint f, String text, float fontSize) {
		f.setTextSize(fontSize);
		
	    // Cleared first because the shared bitmap still holds the previously drawn text.
	    fontImage.eraseColor(Color.TRANSPARENT);
		
		f.getTextBounds(text, 0, text.length(), mTextRect);
		f.setColor(Color.WHITE);
		iTextWidth = Math.max(0, mTextRect.right);
		// Height spans ascent plus descent plus how far the glyph bounds reach below the baseline;
		// ascent -20, descent 5 and bounds bottom 3 give 28.
		iTextHeight = Math.max(0, (int)(-f.ascent() + f.descent() + mTextRect.bottom));

		// Drawing at y equal to minus ascent places the baseline that far down, so the top of the
		// line sits at row 0.
		fontCanvas.drawText(text, 0, -f.ascent(), f);
		
	    if (iTextWidth > 0)
	    	fontImage.getPixels(aTextData, 0, fontImage.getWidth(), 0, 0, Math.min(iTextWidth, fontImage.getWidth()), Math.min(iTextHeight,fontImage.getHeight()));
	    
		iTextPitch = fontImage.getWidth() * 4;
	}
	
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
	    double w = options.outWidth;
	    double h = options.outHeight;
	    
	    // lowerBound is the smallest factor that keeps the pixel count within maxNumOfPixels;
	    // upperBound is the largest that keeps both sides at least minSideLength; -1 disables
	    // either limit.
	    int lowerBound = (maxNumOfPixels == -1) ? 1 :
	    			(int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
	    
	    int upperBound = (minSideLength == -1) ? 128 :
	    			(int) Math.min(Math.floor(w / minSideLength),  Math.floor(h / minSideLength));

	    int initialSize;
	    if (upperBound < lowerBound) {
	        // return the larger one when there is no overlapping zone.
	        initialSize = lowerBound;
	    } else if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
	        initialSize = 1;
	    } else if (minSideLength == -1) {
	        initialSize = lowerBound;
	    } else {
	        initialSize = upperBound;
	    }

	    // round up to a power of two, or to a multiple of 8 above 8
	    int roundedSize;
	    // Example: a 1000 by 800 image with maxNumOfPixels 100000 and minSideLength -1 gives
	    // lowerBound ceil(sqrt(8)) = 3, so initialSize is 3 and rounds up to 4; an initialSize of
	    // 10 would become 16.
	    if (initialSize <= 8) {
	        roundedSize = 1;
	        while (roundedSize < initialSize) {
	            roundedSize <<= 1;
	        }
	    } else {
	        roundedSize = (initialSize + 7) / 8 * 8;
	    }

	    return roundedSize;
	}

	static int nextPOT(int v) {
		// Decrementing first keeps an exact power of two unchanged, and the shifts copy the top
		// set bit into every lower bit: 100 becomes 99, then 127, then 128, while 0 returns 0.
		v--;
		v |= v >> 1;
		v |= v >> 2;
		v |= v >> 4;
		v |= v >> 8;
		v |= v >>16;
		v++;
		return v;
	}
}
