/*
 * Stand-in for Vitamio's MediaPlayer, a video player with native code that can't run on a JVM.
 * It decodes nothing: prepareAsync reads its data source on a background thread, which answers the
 * stream's frame size as text "WIDTHxHEIGHT" (the portal stand-in in stubs/portal serves it), and then,
 * on the main thread, reports the player ready and that size to the listeners. A source that can't be
 * read gets no answer, like a player that never gets ready. start, stop, reset and release only change
 * its state.
 */
package io.vov.vitamio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Map;

public class MediaPlayer
{
	public interface OnBufferingUpdateListener
	{
		void onBufferingUpdate(MediaPlayer mp, int percent);
	}

	public interface OnCompletionListener
	{
		void onCompletion(MediaPlayer mp);
	}

	public interface OnPreparedListener
	{
		void onPrepared(MediaPlayer mp);
	}

	public interface OnVideoSizeChangedListener
	{
		void onVideoSizeChanged(MediaPlayer mp, int width, int height);
	}

	enum State { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, STOPPED, RELEASED }

	private State state = State.IDLE;
	private String path;
	private OnPreparedListener preparedListener;
	private OnVideoSizeChangedListener sizeListener;
	private final Handler main = new Handler(Looper.getMainLooper());

	/**
	 * The context is ignored and nothing native is loaded, whereas Vitamio's player needs its
	 * native libraries in place before it can be built.
	 */
	public MediaPlayer(Context context)
	{
	}

	// A live stream here neither buffers nor ends, so these two listeners are never called.
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener)
	{
	}

	public void setOnCompletionListener(OnCompletionListener listener)
	{
	}

	public void setOnPreparedListener(OnPreparedListener listener)
	{
		preparedListener = listener;
	}

	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener)
	{
		sizeListener = listener;
	}

	public void setDataSource(String path, Map<String, String> options)
	{
		this.path = path;
		state = State.INITIALIZED;
	}

	// Nothing is drawn.
	public void setDisplay(SurfaceHolder holder)
	{
	}

	public synchronized void prepareAsync()
	{
		if (state != State.INITIALIZED && state != State.STOPPED)
		{
			throw new IllegalStateException("prepareAsync in state " + state);
		}
		state = State.PREPARING;
		final String source = path;
		Thread reader = new Thread(new Runnable()
		{
			public void run()
			{
				final int[] size = readFrameSize(source);
				if (size == null)
				{
					return;
				}
				main.post(new Runnable()
				{
					public void run()
					{
						synchronized (MediaPlayer.this)
						{
							// reset, stop or release since prepareAsync: the answer is stale
							if (state != State.PREPARING || !source.equals(path))
							{
								return;
							}
							state = State.PREPARED;
						}
						if (preparedListener != null)
						{
							preparedListener.onPrepared(MediaPlayer.this);
						}
						if (sizeListener != null)
						{
							sizeListener.onVideoSizeChanged(MediaPlayer.this, size[0], size[1]);
						}
					}
				});
			}
		}, "vitamio-stand-in");
		reader.setDaemon(true);
		reader.start();
	}

	private static int[] readFrameSize(String source)
	{
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(new URL(source).openStream()));
			try
			{
				String[] parts = in.readLine().trim().split("x");
				return new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public synchronized void start()
	{
		if (state != State.PREPARED && state != State.STARTED)
		{
			throw new IllegalStateException("start in state " + state);
		}
		state = State.STARTED;
	}

	public synchronized void stop()
	{
		if (state != State.RELEASED)
		{
			state = State.STOPPED;
		}
	}

	public synchronized void reset()
	{
		if (state != State.RELEASED)
		{
			state = State.IDLE;
			path = null;
		}
	}

	public synchronized void release()
	{
		state = State.RELEASED;
	}
}
