/*
 * Wraps an input stream so that skip(n) keeps calling the wrapped skip until n bytes are gone or
 * the stream ends.
 */
package com.jalverix.android.duonews.initial;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Flux pour BitmapFactory : skip() saute vraiment le nombre d'octets demandé, même quand le flux
 * réseau n'en saute que moins (ou aucun) d'un coup, sauf en fin de flux.
 */
public class FlushedInputStream extends FilterInputStream {

	public FlushedInputStream(InputStream inputStream) {
		super(inputStream);
	}

	@Override
	public long skip(long n) throws IOException {
		long totalBytesSkipped = 0L;
		while (totalBytesSkipped < n) {
			long bytesSkipped = in.skip(n - totalBytesSkipped);
			if (bytesSkipped == 0L) {
				// Rien de sauté : on lit un octet pour savoir si c'est la fin du flux
				if (read() < 0) {
					break;
				}
				// Example: n = 100, and the wrapped skip returns 60, then 0; one byte is read
				// instead, so the total is 61 and the loop goes on with 39 left.
				bytesSkipped = 1;
			}
			totalBytesSkipped += bytesSkipped;
		}
		return totalBytesSkipped;
	}
}
