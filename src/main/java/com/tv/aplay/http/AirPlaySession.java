/*
 * Client set of one peer address, kept in join order, with role slots: the first EVENT client is
 * eventClient, a later EVENT client becomes currentEventClient, and the last SLIDESHOW client is
 * slideshowClient. postEvent, queueSlideshowEvent and queueEventData add strings to the queues of
 * those roles and do nothing while the slot is empty. The server calls into it while holding its
 * clientLock.
 */
package com.tv.aplay.http;

import com.common.utils.Logger;

import java.util.LinkedList;
import java.util.ListIterator;

public class AirPlaySession {
	public AbsAirPlayHttpClient currentEventClient;
	private LinkedList clients;
	private MediaType mediaType;
	private AbsAirPlayHttpClient eventClient;
	private AbsAirPlayHttpClient slideshowClient;
	private String sessionName;

	public AirPlaySession(String sessionName) {
		this.currentEventClient = null;
		this.clients = new LinkedList();
		this.mediaType = MediaType.UNKNOWN;
		this.eventClient = null;
		this.slideshowClient = null;
		this.sessionName = sessionName;
	}

	public void removeClient(AbsAirPlayHttpClient client) {
		clients.remove(client);

		// Only the event connection that closed is dropped; the other one keeps its role.
		if (client == eventClient) {
			eventClient = null;
		}
		if (client == currentEventClient) {
			currentEventClient = null;
		}

		if (client.connectionType == ConnectionType.SLIDESHOW) {
			slideshowClient = null;
		}
	}

	public void setMediaType(MediaType type) {
		this.mediaType = type;
	}

	public boolean isNamed(String name) {
		return sessionName.compareTo(name) == 0;
	}

	public AbsAirPlayHttpClient[] getClients() {
		// Returns a new array, so callers can use it after the lock is released.
		return (AbsAirPlayHttpClient[]) clients
				.toArray(new AbsAirPlayHttpClient[0]);
	}

	public void addClient(AbsAirPlayHttpClient client) {
		clients.addLast(client);

		if (client.connectionType == ConnectionType.EVENT) {
			if (eventClient != null) {
				// Each further EVENT client replaces this slot, e.g. A, B, C joining gives
				// eventClient A and currentEventClient C.
				currentEventClient = client;
			} else {
				eventClient = client;
			}
		}

		if (client.connectionType == ConnectionType.SLIDESHOW) {
			slideshowClient = client;
		}
	}

	public void postEvent(String strEvent) {
		if (eventClient != null){
			// stopped clears pending events first, so it is the only entry left.
			if(strEvent != null && strEvent.equals("stopped")){
				((AirPlayHttpClient) (eventClient)).eventQueue.clear();
			}
			((AirPlayHttpClient) (eventClient)).eventQueue.add(strEvent);
			Logger.debug("AirPlayClientInfo", "PostEvent strEvent:" + strEvent);
		}
	}

	public AbsAirPlayHttpClient[] findPhotoClient() {
		ListIterator iter = clients.listIterator();
		AbsAirPlayHttpClient client = null;
		// Returns the first client whose user agent lacks Photos, as a one-element array, or null
		// when there is none.
		while (iter.hasNext()) {
			client = (AbsAirPlayHttpClient) iter.next();
			if (client.userAgent.contains("Photos"))
				client = null;
			else
				break;
		}
		if (client != null)
			return new AbsAirPlayHttpClient[] { client };
		else
			return null;
	}

	public void queueSlideshowEvent(String strEvent) {
		if (slideshowClient != null) {
			((AirPlayHttpClient) (slideshowClient)).slideshowQueue
					.add(strEvent);
		}
	}

	public boolean isEmpty() {
		return clients.size() == 0;
	}

	public MediaType getMediaType() {
		return this.mediaType;
	}

	public void queueEventData(String strEvent) {
		if (currentEventClient != null) {
			((AirPlayHttpClient) (currentEventClient)).photoQueue.add(strEvent);
		}
	}
}
