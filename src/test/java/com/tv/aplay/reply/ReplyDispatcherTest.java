/*
 * Gives ReplyDispatcher one request of each reply kind and dispatches the codes in turn. After
 * each code it checks that exactly the requests up to that one have changed state. The test runs
 * under the plain Application, so none of DMRApplication's setup takes part.
 */
package com.tv.aplay.reply;

import static org.junit.Assert.assertEquals;

import com.tv.aplay.protocol.message.AirPlayRequest;
import com.tv.aplay.protocol.message.AudioItem;
import com.tv.aplay.protocol.message.CommandState;
import com.tv.aplay.protocol.message.ConnectionClosedMessage;
import com.tv.aplay.protocol.message.PhotoItem;
import com.tv.aplay.protocol.message.RateCommand;
import com.tv.aplay.protocol.message.SeekCommand;
import com.tv.aplay.protocol.message.SlideshowStateCommand;
import com.tv.aplay.protocol.message.VideoItem;

import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Each reply code wakes the request that waits for that code, and no other. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReplyDispatcherTest {

	private static <T extends AirPlayRequest> T waiting(T request) {
		// Each request gets its own lock and a condition made from that lock.
		ReentrantLock lock = new ReentrantLock();
		request.setLock(lock);
		request.setCondition(lock.newCondition());
		return request;
	}

	@Test
	public void everyCodeAnswersItsOwnRequest() {
		ReplyDispatcher dispatcher = new ReplyDispatcher();
		AirPlayRequest[] requests = { waiting(new VideoItem()), waiting(new ConnectionClosedMessage()),
				waiting(new SeekCommand()), waiting(new RateCommand()), waiting(new PhotoItem()),
				waiting(new SlideshowStateCommand()), waiting(new AudioItem(false)) };
		dispatcher.setPlaybackReply((VideoItem) requests[0]);
		dispatcher.setStopReply((ConnectionClosedMessage) requests[1]);
		dispatcher.setSeekReply((SeekCommand) requests[2]);
		dispatcher.setRateReply((RateCommand) requests[3]);
		dispatcher.setPhotoReply((PhotoItem) requests[4]);
		dispatcher.setSlideshowReply((SlideshowStateCommand) requests[5]);
		dispatcher.setAudioReply((AudioItem) requests[6]);
		// codes[i] pairs with requests[i]: 100 with the VideoItem, 101 with the closed-connection
		// message, and so on up to 3001 with the AudioItem.
		int[] codes = { 100, 101, 102, 103, 201, 202, 3001 };
		for (int i = 0; i < codes.length; i++) {
			dispatcher.dispatchReply(codes[i], CommandState.SUCCESS);
			for (int j = 0; j < requests.length; j++)
				assertEquals("code " + codes[i] + ", request " + j, j <= i ? CommandState.SUCCESS : CommandState.UNKNOWN,
						requests[j].getState());
		}
		// a code that no request waits for changes none of them
		dispatcher.dispatchReply(4000, CommandState.FAILED);
		for (AirPlayRequest request : requests)
			assertEquals(CommandState.SUCCESS, request.getState());
	}
}
