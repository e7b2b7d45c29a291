package com.seldanix.sdk.upstream;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.seldanix.sdk.Constants;
import com.seldanix.sdk.InstanceIdStore;
import com.seldanix.sdk.SeldaNix;
import com.seldanix.sdk.ServiceException;
import com.seldanix.sdk.handler.support.InfoCollector;
import com.seldanix.sdk.handler.support.TokenResetter;
import com.seldanix.sdk.device.DeviceSettings;
import com.seldanix.sdk.message.outgoing.MessageKind;
import com.seldanix.sdk.message.MessageScheduler;
import com.seldanix.sdk.notification.BundleConverter;
import com.seldanix.sdk.notification.BundleException;
import com.seldanix.sdk.notification.JsonBundle;
import com.seldanix.sdk.util.storage.UpstreamStore;
import com.seldanix.sdk.util.log.LogFields;
import com.seldanix.sdk.util.log.Logger;
import com.seldanix.sdk.util.log.Stats;
import com.seldanix.sdk.dispatch.TaskDispatcher;
import com.seldanix.sdk.task.tasks.UpstreamRetryTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends upstream messages and schedules them to be sent again when sending fails.
 * Sent messages are stored in the DB.
 */
public final class UpstreamSender {


	private InfoCollector infoProvider;
	public Context context;
	public UpstreamSender(Context context) {
		this.context = context;
	}

	public final void send(JsonBundle msg) {
		String msgId = msg.getString(Constants.resolve(""), null);
		try {
			dispatchMessage(msg);
		} catch (IOException | BundleException | ServiceException e) {
			Logger.error(
					"Sending Upstream Message failed in UpstreamSender.sendMessage() - " + e.getLocalizedMessage(),
					new LogFields(
							"Message ID", msgId,
							"Message Type", "Refactored Upstream Message"));

			MessageScheduler.ensureStarted();
			MessageScheduler.scheduleDelayed(context, msg, msgId);

			// Schedule the message to be processed by UpstreamRetryTask
			TaskDispatcher taskDispatcher = TaskDispatcher.getInstance(context);
			taskDispatcher.schedule(UpstreamRetryTask.class, msg, null);
		}
	}

	public final void dispatchMessage(JsonBundle msg)
			throws BundleException, IOException, ServiceException {
		Stats.increment(context,"$stats_send_attempts");
		// Add device data to the message before sending
		addDeviceData(msg);

		Map<String, String> kvMap = BundleConverter.toMap(msg);
		String msgId = msg.getString(Constants.resolve(""), null);
		Logger.info("Sending Upstream Message",
				new LogFields(
						"Message ID", msgId,
						"Message Type", MessageKind.Type.REFACTORED_UPSTREAM.toString(),
						"Data", kvMap.toString(),
						"Size", String.valueOf(msg.toJson().toString().getBytes().length)));

		InstanceIdStore idstore = InstanceIdStore.getInstance(context);

		FirebaseMessaging fm =  SeldaNix.getMessaging(context, idstore	);

		RemoteMessage.Builder messageBuilder = new RemoteMessage.Builder(idstore.getAppId() + "@gcm.googleapis.com");
		messageBuilder.setMessageId(msgId);
		messageBuilder.setData(kvMap);
		fm.send(messageBuilder.build());


		UpstreamStore ups = UpstreamStore.getInstance(context);
		ups.trim();
		if(!ups.contains(msgId)) {
			ups.store(msg, msgId);
			Logger.debug("Sent Upstream Message stored in DB",
					new LogFields("Message ID", msgId,
							"Message Type ", "refactored upstream",
							"Size", String.valueOf(msg.toJson().toString().getBytes().length)));
		}

	}

	/**
	 * Adds the token, device and app data to the message.
	 *
	 * @param message message
	 */
	public final void addDeviceData(JsonBundle message) {
		if(InstanceIdStore.getInstance(context).getToken() == null){
			Logger.error("InstanceId is null, resetting token state to 0.");
			InstanceIdStore.getInstance(context).setTokenState(context,0);
			TokenResetter resetter = new TokenResetter(context);
			resetter.reset();
		}

		DeviceSettings ds = new DeviceSettings(context);
		message.put(Constants.resolve(""), InstanceIdStore.getInstance(context).getToken());
		message.put(Constants.resolve(""), ds.getDeviceId());
		message.put(Constants.resolve(""), String.valueOf(System.currentTimeMillis()));
		if (infoProvider == null) {
            infoProvider = new InfoCollector(context);
        }
		HashMap data = infoProvider.collect();
		if (data.values().size() > 0) {
            message.put(Constants.resolve(""), data);
        }

		try {
			String networkType = DeviceSettings.getNetworkType(context);
			message.put(Constants.resolve(""), networkType);
		} catch (Exception e) {
			// the value is left out when it can't be read
		}
		message.put(Constants.resolve(""), "");
		message.put(Constants.resolve(""), InstanceIdStore.getInstance(context).context.getPackageName());
	}
	
}
