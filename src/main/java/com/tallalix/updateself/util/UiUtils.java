package com.tallalix.updateself.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/**
 * Ui utils
 *
 */
public final class UiUtils {

	/**
     * Cancel touch event.
     *
     * @param v the v
     */
    public static void cancelTouchEvent(View v) {
		// A null view is ignored here, while setVisibility and setEnabled require a non-null view.
		if (v != null) {
			MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(),
					SystemClock.uptimeMillis(),
					MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
			v.dispatchTouchEvent(event);
			// The event is returned to the pool after dispatch and must not be used again.
			event.recycle();
		}
	}

	/**
     * Sets visibility.
     *
     * @param v the v
     * @param visibility the visibility
     */
    public static void setVisibility(View v, int visibility) {
		if (v.getVisibility() != visibility) {
			v.setVisibility(visibility);
		}
	}

	/**
     * Sets enabled.
     *
     * @param v the v
     * @param enabled the enabled
     */
    public static void setEnabled(View v, boolean enabled) {
		if (v.isEnabled() != enabled) {
			v.setEnabled(enabled);
		}
	}

	/**
	 * Fires onBatchTap when n clicks land within interval milliseconds, e.g. with the default 3
	 * and 500, three clicks at 0, 200 and 450 ms fire once.
	 */
	public static abstract class BatchTap implements View.OnClickListener {
		/**
		 * A sliding window of the last n tap times, oldest first; slots start at 0, so fewer than
		 * n taps never fire once uptime exceeds the interval.
		 */
		private final long mHits[];
		private final int mInterval;

		/**
         * Instantiates a new Batch tap.
         */
        public BatchTap() {
			this(3, 500);
		}

		/**
         * Instantiates a new Batch tap.
         *
         * @param n       the n
         * @param interval the interval
         */
        public BatchTap(int n, int interval) {
			// n must be at least 1; with n of 1 every click fires.
			mHits = new long[n];
			mInterval = interval;
		}

		@Override
		public void onClick(View v) {
			if (tap()) {
				onBatchTap(v);
			}
		}

		/**
         * On batch tap.
         *
         * @param v the v
         */
        public abstract void onBatchTap(View v);

		private boolean tap() {
			// Shift the window left by one, dropping the oldest tap.
			System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
			mHits[mHits.length - 1] = SystemClock.uptimeMillis();
			// True when the oldest of the last n taps is no older than the interval.
			return mHits[0] >= (SystemClock.uptimeMillis() - mInterval);
		}
	}

	/**
     * Check ui thread.
     *
     * @param ctxt the ctxt
     */
    public static void checkUiThread(Context ctxt) {
		// Throws AssertionError, an Error, so handlers catching Exception do not stop it.
		if (Thread.currentThread() != ctxt.getMainLooper().getThread()) {
			throw new AssertionError("UnExpected main thread!!!");
		}
	}

	/**
     * Sets text.
     *
     * @param view          the view
     * @param id            the id
     * @param stringResource the string resource
     */
    public static void setText(View view, int id, int stringResource) {
		((TextView) view.findViewById(id)).setText(stringResource);
	}

	/**
     * Sets text.
     *
     * @param view          the view
     * @param id            the id
     * @param stringResource the string resource
     */
    public static void setText(View view, int id, String stringResource) {
		((TextView) view.findViewById(id)).setText(stringResource);
	}

	/**
     * Sets progress.
     *
     * @param view     the view
     * @param id       the id
     * @param max      the max
     * @param progress the progress
     */
    public static void setProgress(View view, int id, int max, int progress) {
		((ProgressBar) view.findViewById(id)).setMax(max);
		((ProgressBar) view.findViewById(id)).setProgress(progress);
	}

	/**
	 * One Toast is shared so a new message replaces the current one instead of queueing; the weak
	 * reference lets it be collected and then rebuilt on the next call.
	 */
	private static WeakReference<Toast> sToast;

	/**
     * Show toast.
     *
     * @param context the context
     * @param resid   the resid
     */
    @SuppressLint("ShowToast")
	public static void showToast(Context context, int resid) {
		Toast t = sToast == null ? null : sToast.get();
		if (t == null) {
			// The application context keeps the shared Toast from holding on to an Activity.
			t = Toast.makeText(context.getApplicationContext(),
					"", Toast.LENGTH_SHORT);
			sToast = new WeakReference<Toast>(t);
		}
		t.setText(resid);
		t.show();
	}

	/**
     * Show toast.
     *
     * @param context the context
     * @param cs      the cs
     */
    @SuppressLint("ShowToast")
	public static void showToast(Context context, CharSequence cs) {
		Toast t = sToast == null ? null : sToast.get();
		if (t == null) {
			t = Toast.makeText(context.getApplicationContext(),
					"", Toast.LENGTH_SHORT);
			sToast = new WeakReference<Toast>(t);
		}
		t.setText(cs);
		t.show();
	}

	/**
     * Clear toast.
     */
    public static void clearToast() {
		// Does nothing if no toast was shown yet or it was already collected.
		Toast t = sToast == null ? null : sToast.get();
		if (t != null) {
			t.cancel();
		}
	}
}
