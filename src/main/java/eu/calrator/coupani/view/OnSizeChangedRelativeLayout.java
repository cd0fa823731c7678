/*
 * A RelativeLayout that reports each change of its size to one registered callback, passing itself
 * as the clicked view.
 */
package eu.calrator.coupani.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class OnSizeChangedRelativeLayout extends RelativeLayout {

	public OnSizeChangedRelativeLayout(Context context) {
		super(context);
	}

	public OnSizeChangedRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OnSizeChangedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// an OnClickListener is reused as the size-change callback
	OnClickListener listener;

	public void setOnSizeChangedListener(OnClickListener gListener) {
		listener = gListener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Runs after the framework's own handling. The callback also fires on the first layout,
		// when the old size is 0 by 0, and is skipped while no callback is set.
		super.onSizeChanged(w, h, oldw, oldh);
		if (listener != null) {
			listener.onClick(this);
		}
	}

}
