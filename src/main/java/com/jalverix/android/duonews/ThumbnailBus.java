/*
 * Broadcast bus between the image cache and ThumbnailAdapter instances. Adapters register once,
 * and send hands each message to every receiver in turn on the caller's thread.
 */
package com.jalverix.android.duonews;

import com.commonsware.cwac.cache.SimpleWebImageCache;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Porte les messages du cache d'images (miniature arrivée) aux adaptateurs abonnés. Les messages
 * arrivent sur le thread du téléchargement.
 */
public class ThumbnailBus implements SimpleWebImageCache.Bus<ThumbnailMessage> {

	public interface Receiver {
		void onThumbnail(ThumbnailMessage message);
	}

	/**
	 * Copy-on-write lets a registration from the UI thread happen while send iterates on a
	 * download thread.
	 */
	private final List<Receiver> receivers = new CopyOnWriteArrayList<Receiver>();

	public void register(Receiver receiver) {
		receivers.add(receiver);
	}

	@Override
	public void send(ThumbnailMessage message) {
		for (Receiver r : receivers) {
			r.onThumbnail(message);
		}
	}
}
