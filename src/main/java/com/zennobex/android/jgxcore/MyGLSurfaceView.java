/*
 * Lets the GL renderer hear, on the GL thread, that the surface is going away. setRenderer keeps
 * its own reference to the renderer, and surfaceDestroyed uses it to queue the renderer's
 * onSurfaceDestroyed as a GL event.
 */
package com.zennobex.android.jgxcore;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView whose renderer also hears, on the GL thread, that the surface has gone away.
 */
public class MyGLSurfaceView extends GLSurfaceView {
	public interface Renderer extends GLSurfaceView.Renderer {
		void onSurfaceDestroyed(GL10 gl);
	}

	/**
	 * Null until setRenderer runs; while it is null, surfaceDestroyed queues nothing.
	 */
	private Renderer mRenderer = null;

	public MyGLSurfaceView(Context context) {
		super(context);
	}

	public void setRenderer(Renderer renderer) {
		mRenderer = renderer;
		super.setRenderer(renderer);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mRenderer != null) {
			queueEvent(new Runnable() {
				public void run() {
					// The renderer gets null for its GL10 argument.
					mRenderer.onSurfaceDestroyed(null);
				}
			});
		}
		super.surfaceDestroyed(holder);
	}
}
