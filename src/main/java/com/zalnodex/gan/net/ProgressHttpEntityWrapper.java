package com.zalnodex.gan.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Wraps a request entity and reports, while it is written, the share sent so far as a percentage
 * from 0 to 100.
 */
public class ProgressHttpEntityWrapper extends HttpEntityWrapper {

	private final ProgressCallback progressCallback;

	public ProgressHttpEntityWrapper(HttpEntity entity, ProgressCallback progressCallback) {
		super(entity);
		this.progressCallback = progressCallback;
	}

	@Override
	public void writeTo(final OutputStream out) throws IOException {
		final long total = getContentLength();
		super.writeTo(new FilterOutputStream(out) {
			private long sent = 0;
			private int lastPercent = -1;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				sent += len;
				report();
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				sent++;
				report();
			}

			private void report() {
				// Reported once per whole percent, so the notification is not redrawn for each block.
				int percent = total > 0 ? (int) (100 * sent / total) : -1;
				if (percent > lastPercent) {
					lastPercent = percent;
					progressCallback.progress(100f * sent / total);
				}
			}
		});
	}

	public interface ProgressCallback {
		void progress(float progress);
	}
}
