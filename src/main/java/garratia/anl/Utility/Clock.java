package garratia.anl.Utility;

import android.content.Context;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Counts elapsed seconds for recording and playback. The context must implement ClockListener;
 * onClockUpdate comes from the timer thread, so listeners post to their own handler.
 */
public class Clock {

	public interface ClockListener {
		public void onClockStart();

		public void onClockUpdate(String time);

		public void onClockStop();
	}

	private ClockListener listener;
	private Timer timer;

	public Clock(Context context) {
		listener = (ClockListener) context;
	}

	//Starts again from 00:00, ticking every second
	public synchronized void start() {
		if (timer != null) {
			timer.cancel();
		}
		listener.onClockStart();
		timer = new Timer(true);
		timer.schedule(new TimerTask() {
			// each run keeps its own count, so a late tick of an old timer cannot disturb a new one
			private int seconds = 0;

			@Override
			public void run() {
				seconds++;
				listener.onClockUpdate(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
			}
		}, 1000, 1000);
	}

	//Does nothing when not running
	public synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
			listener.onClockStop();
		}
	}
}
