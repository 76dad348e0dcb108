/*
 * Stand-in for com.commonsware.cwac.cache.SimpleWebImageCache (CommonsWare's CWAC cache library,
 * not in the registry): downloads each picture once on a background thread, keeps it in memory
 * (at most maxSize pictures) and then hands the caller's message to the bus. No disk cache: the
 * cache root and policy are ignored. Only the members ThumbnailAdapter calls are here.
 */
package com.commonsware.cwac.cache;

import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SimpleWebImageCache<B extends SimpleWebImageCache.Bus<M>, M> {

	/** Receives a message once the picture it asked for is in the cache. */
	public interface Bus<M> {
		void send(M message);
	}

	private final B bus;
	private final Map<String, Drawable> memory;
	private final Map<String, List<M>> waiting = new HashMap<String, List<M>>();

	public SimpleWebImageCache(File cacheRoot, Object policy, final int maxSize, B bus) {
		this.bus = bus;
		memory = new LinkedHashMap<String, Drawable>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Drawable> eldest) {
				return size() > maxSize;
			}
		};
	}

	public B getBus() {
		return bus;
	}

	public synchronized Drawable get(String url) {
		return memory.get(url);
	}

	/** Sends the message on the bus once the picture at url is in memory (nothing if it fails). */
	public void notify(final String url, M message) {
		synchronized (this) {
			if (memory.containsKey(url)) {
				bus.send(message);
				return;
			}
			if (waiting.containsKey(url)) {
				waiting.get(url).add(message);
				return;
			}
			waiting.put(url, new ArrayList<M>(List.of(message)));
		}
		new Thread("SimpleWebImageCache") {
			@Override
			public void run() {
				Drawable d = null;
				try (InputStream in = new URL(url).openStream()) {
					d = Drawable.createFromStream(in, url);
				} catch (Exception e) {
					// l'image reste absente
				}
				List<M> messages;
				synchronized (SimpleWebImageCache.this) {
					if (d != null) {
						memory.put(url, d);
					}
					messages = waiting.remove(url);
				}
				if (d != null) {
					for (M m : messages) {
						bus.send(m);
					}
				}
			}
		}.start();
	}
}
