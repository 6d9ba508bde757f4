/*
 * Drives one YouTube live broadcast through the YouTube Data API. Each callback setter lazily
 * builds the shared YouTube client and starts its own AsyncTask on a newly created cached thread
 * pool. A task copies the client and the broadcast, stream or chat id when it is created and makes
 * its network calls in doInBackground. It reports on the main thread through onPostExecute, or
 * through onCancelled after any exception, since each catch calls cancel(true). setFailureCallback
 * starts the go-live sequence and keeps that task so setCompleteCallback can cancel it before
 * ending the broadcast.
 */
package com.torrodor.live;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveChatMessage;
import com.google.api.services.youtube.model.LiveChatMessageAuthorDetails;
import com.google.api.services.youtube.model.LiveChatMessageListResponse;
import com.google.api.services.youtube.model.LiveChatMessageSnippet;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.torrodor.config.GaTracker;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.util.ConfigManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

public class LiveActionYt extends LiveSession implements android.os.Parcelable {
	/**
	 * OAuth2 scopes passed to GoogleAccountCredential when the client is first built.
	 */
	private static final String[] SCOPES = {
			"https://www.googleapis.com/auth/youtube",
			"https://www.googleapis.com/auth/youtube.force-ssl"};
	
	/**
	 * Maps privacyCode to a privacy status: 1 gives "private", 2 gives "unlisted", and any other
	 * value, including 0 or negatives, gives "public".
	 */
	public static String toPrivacyString(int privacyCode) {
		String privacy = "public";
		switch (privacyCode) {
		case 1: privacy = "private"; break;
		case 2: privacy = "unlisted"; break;
		}
		return privacy;
	}

	private String accountName;
	/**
	 * Holds the privacy status string, starting as "public". It is changed only by setState or the
	 * Parcel constructor, and getPrivacyCode and privacyLabelRes read it.
	 */
	private String privacy = "public";
	private String broadcastId;
	private String streamId;
	private String chatId;
	/**
	 * Package-private and built once by ensureYouTube; every task receives this same instance.
	 */
	YouTube youTube;
	/**
	 * Kept so setCompleteCallback can cancel a start sequence that is still running.
	 */
	private StartBroadcastTask startTask;

	/**
	 * YouTube Data API root: config.ini [Live] youtubeRootUrl (the stand-in server on this machine),
	 * else the client library's default.
	 */
	public static String getRootUrl() {
		String url = ConfigManager.getInstance().getConfig("Live", "youtubeRootUrl");
		return TextUtils.isEmpty(url) ? YouTube.DEFAULT_ROOT_URL : url;
	}

	private void ensureYouTube() {
		// The client is built only once, and accountName is read only here. Calling setAccountName
		// after the first build does not change the client already in use.
		if (youTube == null) {
			final GoogleAccountCredential credential = GoogleAccountCredential
					.usingOAuth2(WFApp.getInstance(), Arrays.asList(SCOPES))
					.setBackOff(new ExponentialBackOff());
			credential.setSelectedAccountName(accountName);

			final HttpTransport transport = AndroidHttp.newCompatibleTransport();
			final JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

			// The root URL comes from getRootUrl, so the config value redirects every request this
			// client makes.
			youTube = new YouTube
					.Builder(transport, jsonFactory, credential)
					.setApplicationName(WFApp.getInstance().getApplicationInfo().name)
					.setRootUrl(getRootUrl())
					.build();
		}
	}

	/**
	 * Maps privacy to a string resource id for the tracker. The comparison ignores case, and any
	 * other value, including null, gives the everyone label.
	 */
	private int privacyLabelRes() {
		if ("unlisted".equalsIgnoreCase(privacy)) {
			return R.string.ga_live_privacy_friend;
		} else if ("private".equalsIgnoreCase(privacy)) {
			return R.string.ga_live_privacy_self;
		}
		return R.string.ga_live_privacy_everyone;
	}

	@Override
	public int getPrivacyCode() {
		// Unlike privacyLabelRes, this match is case-sensitive: "Public" falls through and returns
		// -1.
		switch (privacy) {
		case "private": return 1;
		case "unlisted": return 2;
		case "public": return 0;
		}

		return -1;
	}

	@Override
	public void setState(int privacyCode) {
		// Round trip: setState(5) stores "public", so getPrivacyCode then returns 0, not 5.
		this.privacy = toPrivacyString(privacyCode);
	}

	@Override
	public void setStatusCallback(StatusCallback callback) {
		ensureYouTube();
		// broadcastId is copied into the task now, so a later setBroadcastId does not affect this
		// check.
		BroadcastReadyTask task = new BroadcastReadyTask(youTube, broadcastId, callback);
		task.executeOnExecutor(Executors.newCachedThreadPool());
	}

	@Override
	public void setActionCallback(ActionCallback callback) {
		ensureYouTube();
		DeleteBroadcastTask task = new DeleteBroadcastTask(youTube, broadcastId, callback);
		task.executeOnExecutor(Executors.newCachedThreadPool());
	}

	/**
	 * Queries the broadcast's lifecycle status once and reports whether it lies outside the active
	 * set. If the request fails, onCancelled sends onStatus(0) instead.
	 */
	private static class BroadcastReadyTask extends AsyncTask<Void, Integer, Boolean> {
		YouTube youTube;
		String broadcastId;
		StatusCallback callback;
		BroadcastReadyTask(YouTube youTube, String broadcastId, StatusCallback callback) {
			this.youTube = youTube;
			this.broadcastId = broadcastId;
			this.callback = callback;
		}

		private boolean hasStatusIn(String ... statuses) throws IOException {
			// Requests only the id and status parts for the single broadcastId; an empty or null
			// item list yields false.
			LiveBroadcastListResponse response = youTube.liveBroadcasts()
					.list("id,status")
					.setId(broadcastId)
					.execute();
			List<LiveBroadcast> items = response.getItems();
			if (items != null && items.size() > 0) {
				LiveBroadcast broadcast = items.get(0);
				if (broadcast != null) {
					String lifeCycleStatus = broadcast.getStatus().getLifeCycleStatus();
					Logger.debug(BroadcastReadyTask.class, "orinLiveLifeCycleStatus:" + lifeCycleStatus);
					// Exact, case-sensitive match against each given status; the first match
					// returns true.
					for (String status : statuses) {
						if (broadcast.getStatus().getLifeCycleStatus().equals(status)) {
							return true;
						}
					}
				}
			}
			return false;
		}

		protected Boolean checkReadyInBackground(Void... p) {
			try {
				// The check is negated, so the result is true only when the status matches none of
				// the six listed. For example, "complete" makes hasStatusIn false and the result
				// true, and a missing broadcast also gives true.
				return !hasStatusIn("created", "live", "liveStarting", "ready", "testStarting", "testing");
			} catch (Exception e) {
				e.printStackTrace();
				// cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so a
				// failure reaches the callback as onStatus(0) and the returned false is never
				// delivered.
				cancel(true);
				return false;
			}
		}

		protected void onReadyChecked(Boolean ready) {
			callback.onResult(ready);
		}

		@Override
		protected Boolean doInBackground(Void... p) {
			return checkReadyInBackground(p);
		}

		@Override
		protected void onCancelled() {
			callback.onStatus(0);
		}

		@Override
		protected void onPostExecute(Boolean ready) {
			onReadyChecked(ready);
		}
	}

	/**
	 * Deletes the broadcast on the server. Success reaches onDone and a logged delete; failure
	 * reaches onFail(0).
	 */
	private static class DeleteBroadcastTask extends AsyncTask<Void, Integer, Boolean> {
		YouTube youTube;
		String broadcastId;
		ActionCallback callback;
		DeleteBroadcastTask(YouTube youTube, String broadcastId, ActionCallback callback) {
			this.youTube = youTube;
			this.broadcastId = broadcastId;
			this.callback = callback;
		}

		private boolean deleteBroadcastNow() throws IOException {
			youTube.liveBroadcasts()
					.delete(broadcastId)
					.execute();
			return true;
		}

		protected Boolean deleteInBackground(Void... p) {
			try {
				deleteBroadcastNow();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				cancel(true);
				return false;
			}
		}

		protected void onBroadcastDeleted(Boolean success) {
			// Runs only when no exception occurred, because a failure cancels the task, so success
			// is always true here.
			callback.onDone();
			GaTracker.getInstance().logYtLiveDelete();
		}

		@Override
		protected Boolean doInBackground(Void... p) {
			return deleteInBackground(p);
		}

		@Override
		protected void onCancelled() {
			callback.onFail(0);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			onBroadcastDeleted(success);
		}
	}

	/**
	 * Sends privacyCode to the server broadcast only; the local privacy field is not changed.
	 */
	@Override
	public void connect(int privacyCode, ConnectCallback callback) {
		ensureYouTube();
		PrivacyUpdateTask privacyTask = new PrivacyUpdateTask(youTube, broadcastId, callback);
		// The code travels as the task's single Integer parameter and is mapped to a string in the
		// background.
		privacyTask.executeOnExecutor(Executors.newCachedThreadPool(), privacyCode);
	}

	/**
	 * Sends a status-only update for broadcastId holding the mapped privacy string. On success it
	 * calls onConnected; on any exception, onConnectError(0).
	 */
	private static class PrivacyUpdateTask extends AsyncTask<Integer, Integer, Boolean> {
		YouTube youTube;
		String broadcastId;
		ConnectCallback callback;
		PrivacyUpdateTask(YouTube youTube, String broadcastId, ConnectCallback callback) {
			this.youTube = youTube;
			this.broadcastId = broadcastId;
			this.callback = callback;
		}

		private boolean updatePrivacyStatus(String privacy) throws IOException {
			// A new LiveBroadcast with only the id and status set; the "status" part argument
			// limits the update to that part.
			LiveBroadcast broadcast = new LiveBroadcast();
			broadcast.setId(broadcastId);

			LiveBroadcastStatus status = new LiveBroadcastStatus();
			status.setPrivacyStatus(privacy);
			broadcast.setStatus(status);

			youTube.liveBroadcasts()
					.update("status", broadcast)
					.execute();
			return true;
		}

		/**
		 * Example: privacyArray[0] of 2 becomes "unlisted", and 7 becomes "public".
		 */
		protected Boolean updatePrivacyInBackground(Integer... privacyArray) {
			try {
				// Expects at least one value; connect passes exactly privacyCode.
				updatePrivacyStatus(toPrivacyString(privacyArray[0]));
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				cancel(true);
				return false;
			}
		}

		protected void onPrivacyUpdated(Boolean arg) {
			callback.onConnected();
		}

		@Override
		protected Boolean doInBackground(Integer... privacyArray) {
			return updatePrivacyInBackground(privacyArray);
		}

		@Override
		protected void onCancelled() {
			callback.onConnectError(0);
		}

		@Override
		protected void onPostExecute(Boolean arg) {
			onPrivacyUpdated(arg);
		}
	}

	@Override
	public void setListCallback(ListCallback callback) {
		ensureYouTube();
		// chatId is copied now, so it must be set before this call.
		ChatPollTask task = new ChatPollTask(youTube, chatId, callback);
		task.executeOnExecutor(Executors.newCachedThreadPool());
	}

	/**
	 * Makes one chat-list request per setListCallback call and converts the messages that have
	 * display content into LiveItem objects.
	 */
	private static class ChatPollTask extends AsyncTask<Void, Integer, List<LiveItem>> {
		YouTube youTube;
		String chatId;
		ListCallback callback;
		ChatPollTask(YouTube youTube, String chatId, ListCallback callback) {
			this.youTube = youTube;
			this.chatId = chatId;
			this.callback = callback;
		}

		private List<LiveItem> fetchChatMessages() throws IOException {
			// A single list request for the snippet and authorDetails parts of chatId; only the
			// items of this one response are converted.
			LiveChatMessageListResponse chatMessageListResponse = youTube.liveChatMessages()
					.list(chatId, "snippet, authorDetails")
					.execute();

			List<LiveChatMessage> messages = chatMessageListResponse.getItems();
			List<LiveItem> comments = new ArrayList<>();
			for (LiveChatMessage msg : messages) {
				LiveChatMessageSnippet snippet = msg.getSnippet();
				// Messages whose snippet reports no display content are skipped, so the list can
				// be empty even when the response had items.
				if (!snippet.getHasDisplayContent()) {
					continue;
				}
				LiveChatMessageAuthorDetails author = msg.getAuthorDetails();
				// Argument order: message id, display text, author channel id, display name,
				// profile image URL.
				LiveItem commentItem = new LiveItem(
						msg.getId(),
						snippet.getDisplayMessage(),
						author.getChannelId(),
						author.getDisplayName(),
						author.getProfileImageUrl());
				comments.add(commentItem);
			}
			return comments;
		}

		protected List<LiveItem> doInBackgroundChat(Void... p) {
			try {
				return fetchChatMessages();
			} catch (Exception e) {
				e.printStackTrace();
				cancel(true);
				// This null is not delivered, because cancel(true) routes the outcome to
				// onCancelled and onCode(0).
				return null;
			}
		}

		protected void deliverChatMessages(List<LiveItem> messages) {
			// An empty list still goes to onList; only null maps to onCode(0).
			if (messages != null) {
				callback.onList(messages);
			} else {
				callback.onCode(0);
			}
		}

		@Override
		protected List<LiveItem> doInBackground(Void... p) {
			return doInBackgroundChat(p);
		}

		@Override
		protected void onCancelled() {
			callback.onCode(0);
		}

		@Override
		protected void onPostExecute(List<LiveItem> messages) {
			deliverChatMessages(messages);
		}
	}

	@Override
	public void setItems(List<LiveComment> items) {
	}

	@Override
	public void setFailureCallback(FailureCallback callback) {
		ensureYouTube();
		// Replaces any earlier startTask reference without cancelling it, so only the latest start
		// can be cancelled by setCompleteCallback.
		startTask = new StartBroadcastTask(youTube, broadcastId, streamId, callback);
		startTask.executeOnExecutor(Executors.newCachedThreadPool());
		// The open event is logged at once with the current privacy label, before the start
		// sequence has any result.
		GaTracker.getInstance().logYtLiveOpen(privacyLabelRes());
	}

	@Override
	public void setCompleteCallback(CompleteCallback callback) {
		ensureYouTube();
		// A start task that is pending or running is cancelled with interruption before the
		// broadcast is ended. Its sleep then throws, and it reports onAbortCode(0) instead of
		// onAbort.
		if (startTask != null && !startTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			startTask.cancel(true);
			startTask = null;
		}
		// Passes the inherited startTime so the close can be logged with it.
		EndBroadcastTask task = new EndBroadcastTask(youTube, broadcastId, startTime, callback);
		task.executeOnExecutor(Executors.newCachedThreadPool());
	}

	/**
	 * Polls every 10 seconds until the stream is active, then moves the broadcast to testing and
	 * then to live. It publishes progress on a 23-step scale as it goes.
	 */
	private static class StartBroadcastTask extends AsyncTask<Void, Integer, Boolean> {
		/**
		 * progress and maxProgress are changed only in onProgressUpdate, which AsyncTask runs on
		 * the main thread.
		 */
		private int progress = 0;
		private int maxProgress = 0;
		YouTube youTube;
		String broadcastId;
		String streamId;
		FailureCallback callback;

		StartBroadcastTask(YouTube youTube, String broadcastId, String streamId, FailureCallback callback) {
			this.youTube = youTube;
			this.broadcastId = broadcastId;
			this.streamId = streamId;
			this.callback = callback;
		}

		private boolean runStartSequence() throws IOException {
			// A broadcast that is already complete fails at once; the IOException leads to cancel
			// and onAbortCode(0).
			if (hasBroadcastStatus("complete")) {
				throw new IOException();
			}
			// progress steps: stream 1-5, testing 6-17, live 18-23
			publishProgress(1, 5);
			// Each publishProgress(start, max) before a wait sets progress to the phase start and
			// the cap to the phase end. The one-step ticks during the wait then climb to that cap:
			// in the stream phase, 1, 2, ... stops at 5.
			waitForActive();
			publishProgress(6, 17);
			waitForTesting();
			publishProgress(18, 23);
			waitForLive();
			// A single value sets progress to 23 and keeps the cap of 23 set before waitForLive.
			publishProgress(23);
			return true;
		}

		private boolean hasBroadcastStatus(String status) throws IOException {
			LiveBroadcastListResponse response = youTube.liveBroadcasts()
					.list("id,status")
					.setId(broadcastId)
					.execute();
			List<LiveBroadcast> items = response.getItems();
			if (items != null && items.size() > 0) {
				LiveBroadcast broadcast = items.get(0);
				if (broadcast != null) {
					String lifeCycleStatus = broadcast.getStatus().getLifeCycleStatus();
					Logger.debug(StartBroadcastTask.class, "orinLiveLifeCycleStatus:" + lifeCycleStatus);
					// Case-sensitive equality on the lifecycle status; a missing broadcast counts
					// as no match.
					return broadcast.getStatus().getLifeCycleStatus().equals(status);
				}
			}
			return false;
		}

		private boolean waitForActive() throws IOException {
			// The wait has no upper bound: it loops until the stream status is active. An
			// interruption from cancel(true) is rethrown as IOException, which ends the task.
			while (!hasStreamStatus("active")) {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				// An empty publishProgress adds one step, capped at the current phase maximum.
				publishProgress();
			}
			return true;
		}

		/**
		 * Same shape as hasBroadcastStatus, but it queries liveStreams by streamId and compares
		 * streamStatus.
		 */
		private boolean hasStreamStatus(String status) throws IOException {
			LiveStreamListResponse response = youTube.liveStreams()
					.list("id,status")
					.setId(streamId)
					.execute();
			List<LiveStream> items = response.getItems();
			if (items != null && items.size() > 0) {
				LiveStream stream = items.get(0);
				if (stream != null) {
					String streamStatus = stream.getStatus().getStreamStatus();
					Logger.debug(StartBroadcastTask.class, "orinLiveStreamStatus:" + streamStatus);
					return stream.getStatus().getStreamStatus().equals(status);
				}
			}
			return false;
		}

		private boolean waitForTesting() throws IOException {
			// If the broadcast is already testing or live, no transition request is sent. Each
			// check is a separate list request.
			if (hasBroadcastStatus("testing") || hasBroadcastStatus("live")) {
				return true;
			}
			// After the transition request, polls every 10 seconds until the server reports
			// testing.
			youTube.liveBroadcasts().transition("testing", broadcastId, "status").execute();
			publishProgress();
			while (!hasBroadcastStatus("testing")) {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				publishProgress();
			}
			return true;
		}

		private boolean waitForLive() throws IOException {
			// If the broadcast is already live, the live transition is not requested.
			if (hasBroadcastStatus("live")) {
				return true;
			}
			youTube.liveBroadcasts().transition("live", broadcastId, "status").execute();
			publishProgress();
			while (!hasBroadcastStatus("live")) {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				publishProgress();
			}
			return true;
		}

		protected Boolean startInBackground(Void... p) {
			try {
				runStartSequence();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				// Covers the IOException thrown for a complete broadcast, interrupted sleeps and
				// API errors; cancel routes all of them to onAbortCode(0).
				cancel(true);
			}
			return false;
		}

		protected void onStartFinished(Boolean result) {
			// This is the success path, reached only when runStartSequence returned, and it
			// signals the caller through onAbort.
			callback.onAbort();
		}

		protected void onStartProgress(Integer... values) {
			super.onProgressUpdate(values);
			// No values means one step forward. The first value sets the step, and a second value
			// sets the cap, clamped to 100.
			if (values == null || values.length == 0) {
				progress++;
			} else {
				if (values.length > 0) {
					progress = values[0];
				}
				if (values.length == 2) {
					maxProgress = values[1];
					if (maxProgress > 100) {
						maxProgress = 100;
					}
				}
			}
			// Keeps progress at or below the cap. With cap 5 and progress 5, one more tick gives
			// 6, which is clamped back to 5.
			if (progress > maxProgress) {
				progress = maxProgress;
			}
			String description = "";
			// The phase label comes from the step range: 0-5 stream, 6-17 testing, 18-23 live. A
			// step above 23 would keep the empty string.
			if (progress <= 5) description = WFApp.getInstance().getString(R.string.gw_live_yt_start_stream);
			else if (progress <= 17) description = WFApp.getInstance().getString(R.string.gw_live_yt_start_testing);
			else if (progress <= 23) description = WFApp.getInstance().getString(R.string.gw_live_yt_start_living);
			// The total is always reported as 23, whatever maxProgress holds.
			callback.onFailure(23, progress, description);
		}

		@Override
		protected Boolean doInBackground(Void... p) {
			return startInBackground(p);
		}

		@Override
		protected void onCancelled() {
			callback.onAbortCode(0);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onStartFinished(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			onStartProgress(values);
		}
	}

	/**
	 * Moves the broadcast to complete and polls every second until the server confirms. Success
	 * reports onComplete and logs the close with startTime; failure reports onCompleteError(0).
	 */
	private static class EndBroadcastTask extends AsyncTask<Void, Integer, Boolean> {
		YouTube youTube;
		String broadcastId;
		long startTime;
		CompleteCallback callback;
		EndBroadcastTask(YouTube youTube, String broadcastId, long startTime, CompleteCallback callback) {
			this.youTube = youTube;
			this.broadcastId = broadcastId;
			this.startTime = startTime;
			this.callback = callback;
		}

		private boolean completeBroadcast() throws IOException {
			// If the broadcast is already complete, no transition request is sent.
			if (hasLifeCycleStatus("complete")) {
				return true;
			}
			youTube.liveBroadcasts().transition("complete", broadcastId, "status").execute();
			while (!hasLifeCycleStatus("complete")) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// An interruption is only logged and the loop keeps polling, so cancelling
					// this task does not stop the wait; only an IOException from the list call
					// ends it.
					e.printStackTrace();
				}
			}
			return true;
		}

		private boolean hasLifeCycleStatus(String status) throws IOException {
			LiveBroadcastListResponse response = youTube.liveBroadcasts()
					.list("id,status")
					.setId(broadcastId)
					.execute();
			List<LiveBroadcast> items = response.getItems();
			if (items != null && items.size() > 0) {
				LiveBroadcast broadcast = items.get(0);
				if (broadcast != null) {
					String lifeCycleStatus = broadcast.getStatus().getLifeCycleStatus();
					Logger.debug(EndBroadcastTask.class, "orinLiveLifeCycleStatus:" + lifeCycleStatus);
					return broadcast.getStatus().getLifeCycleStatus().equals(status);
				}
			}
			return false;
		}

		protected Boolean completeInBackground(Void... p) {
			try {
				completeBroadcast();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				cancel(true);
				return false;
			}
		}

		protected void onBroadcastCompleted(Boolean success) {
			callback.onComplete();
			GaTracker.getInstance().logYtLiveClose(startTime);
		}

		@Override
		protected Boolean doInBackground(Void... p) {
			return completeInBackground(p);
		}

		@Override
		protected void onCancelled() {
			callback.onCompleteError(0);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			onBroadcastCompleted(success);
		}
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public int getPrivacyLayoutId() {
		return R.layout.gw_create_live_yt_privacy;
	}

	@Override
	public String getOwnerName() {
		return null;
	}

	@Override
	public String getOwnerImageUrl() {
		return null;
	}

	@Override
	public boolean isPlaying() {
		return true;
	}

	@Override
	public boolean isPaused() {
		return false;
	}

	@Override
	public int getMode() {
		return 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Read only when ensureYouTube first builds the client, so it must be set before any callback
	 * setter runs.
	 */
	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	/**
	 * Copied into each task when the task is created, so it must be set before the setters that
	 * use it.
	 */
	public void setBroadcastId(String broadcastId) {
		this.broadcastId = broadcastId;
	}

	public void setStreamId(String streamId) {
		this.streamId = streamId;
	}

	public void setChatId(String chatId) {
		this.chatId = chatId;
	}

	@Override
	public boolean isRecording() {
		return true;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the five inherited fields, then privacy, accountName and the three ids; the
		// Parcel constructor must read them in this same order.
		dest.writeString(super.streamUrl);
		dest.writeString(super.title);
		dest.writeLong(super.startTime);
		dest.writeString(super.streamName);
		dest.writeString(super.thumbnailPath);
		dest.writeString(privacy);
		dest.writeString(accountName);
		dest.writeString(broadcastId);
		dest.writeString(streamId);
		dest.writeString(chatId);
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<LiveActionYt> CREATOR = new Parcelable.Creator<LiveActionYt>() {
		@Override
		public LiveActionYt createFromParcel(Parcel in) {
			return new LiveActionYt(in);
		}

		@Override
		public LiveActionYt[] newArray(int size) {
			return new LiveActionYt[size];
		}
	};

	public LiveActionYt() {

	}

	/**
	 * The youTube client and startTask are not restored, so a rebuilt object creates a new client
	 * on first use and has no start task to cancel.
	 */
	protected LiveActionYt(Parcel in) {
		streamUrl = in.readString();
		title = in.readString();
		startTime = in.readLong();
		streamName = in.readString();
		thumbnailPath = in.readString();
		privacy = in.readString();
		accountName = in.readString();
		broadcastId = in.readString();
		streamId = in.readString();
		chatId = in.readString();
	}
}
