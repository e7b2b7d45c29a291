package com.seldanix.sdk.upstream;

import android.content.ContentValues;
import android.content.Context;

import com.seldanix.sdk.Constants;
import com.seldanix.sdk.message.outgoing.CollectionPacker;
import com.seldanix.sdk.notification.JsonBundle;
import com.seldanix.sdk.notification.ObjectList;
import com.seldanix.sdk.util.storage.CollectionDb;
import com.seldanix.sdk.util.storage.Prefs;
import com.seldanix.sdk.util.log.LogFields;
import com.seldanix.sdk.util.log.Logger;

import java.util.Map;

/**
	 * singleton
	 */
public class SendManager {
		private Context context;
		private static SendManager instance;
		private SendManager(Context context) {
			this.context =context;
		}

		public static SendManager getInstance(Context context) {
			if (instance == null) {
				synchronized (SendManager.class) {
					if (instance == null) instance = new SendManager(context);
				}
			}

			instance.context = context.getApplicationContext();
			return instance;
		}

		private synchronized void trimIfOverLimit() {
			//check count and flush

			Prefs prefs  = Prefs.getInstance(context);
			long total = prefs.getInt("_$_sch_total_size", 0);
			if (total >= 3000L) {
				flushCollections(false);
			}
		}

		/**
		 * Whether payloads of the given type are sent right away instead of being stored.
		 */
		private boolean shouldSendImmediately(String type) {
			boolean result = false;
			if (type.equals(Constants.resolve(""))) {

				result = Prefs.getInstance(context).getBoolean("$send_immediate_" + type, true);
			}
			else if(type.equals(Constants.resolve("")) || type.equals(Constants.resolve(""))){
				result = Prefs.getInstance(context).getBoolean("$send_immediate_" + type, true);
			}
			else {
				result = Prefs.getInstance(context).getBoolean("$send_immediate_" + type, false);

			}
			return result;
		}


		private void sendListPackNow(String type, ObjectList listPack) {
			JsonBundle json = new JsonBundle();
			CollectionPacker.Helper helper = new CollectionPacker.Helper();
			helper.addHeader(json);
			json.put(type, listPack);
			UpstreamSender upstreamSender = new UpstreamSender(context);
			upstreamSender.send(json);
		}

		private void sendPackNow(String type, JsonBundle pack) {
			ObjectList objects = new ObjectList();
			objects.add(pack);
			sendListPackNow(type, objects);
		}

		private void sendStringNow(String type, String json) {
			JsonBundle jb = new JsonBundle();
			jb.put(type, json);
			sendPackNow(type, jb);
		}

		private synchronized void saveListPack(String type, ObjectList listPack) {
			new CollectionDb(context).saveList(listPack, type);

			Logger.info("SendManager saved ListPack to DB",
					new LogFields("Type", type,
							"listPack", listPack.serialize(),
							"size", String.valueOf(listPack.serialize().getBytes().length)));

			trimIfOverLimit();
		}

		private synchronized void savePack(String type, JsonBundle pack) {
			CollectionDb cdb = new CollectionDb(context);
			long lastId;
			if (pack == null) {
				lastId = 0L;
			} else {
				String json = pack.toJson().toString();
				ContentValues values = new ContentValues();
				values.put("col_json", json);
				values.put("col_type", type);
				lastId = cdb.db.insert("_collection_data", null, values);
				if (lastId == -1L) {
					Logger.warn("Inserting data to CollectionDB failed.",
							new LogFields("collection-type", type, "Data", json));
				} else {
					cdb.addToTotalSize(json.getBytes().length);
				}
			}

			if(lastId>0) Logger.info("SendManager saved pack to DB",
					new LogFields("Type", type,
							"data", pack.toJson().toString(),
							"size", String.valueOf(pack.toJson().toString().getBytes().length)));
			trimIfOverLimit();
		}

		private synchronized void saveString(String type, String json) {
			CollectionDb cdb = new CollectionDb(context);
			long lastId;
			if (json != null && !json.isEmpty()) {
				ContentValues values = new ContentValues();
				values.put("col_json", json);
				values.put("col_type", type);
				lastId = cdb.db.insert("_collection_data", null, values);
				cdb.addToTotalSize(json.getBytes().length);
			} else {
				lastId = 0L;
			}
			if (lastId>0) Logger.info("SendManager saved string to DB",
					new LogFields("Type", type,
							"data", json,
							"size", String.valueOf(json.getBytes().length)));

			trimIfOverLimit();
		}

		/**
		 * enqueue a list object that may or may not be deferred based on setSendImmediate
		 * @param type collection type
		 * @param listPack objectList
		 */
		public final void enqueueListPack(String type, ObjectList listPack) {
			if (shouldSendImmediately(type)) sendListPackNow(type, listPack);
			else saveListPack(type, listPack);
		}

		/**
		 * enqueue a JsonBundle object that may or may not be deferred based on setSendImmediate
		 * @param type collection type
		 * @param jsonBundle payload
		 */
		public final void enqueuePack(String type, JsonBundle jsonBundle) {
			if (shouldSendImmediately(type)) sendPackNow(type, jsonBundle);
			else savePack(type, jsonBundle);
		}

		/**
		 * enqueue a string that may or may not be deferred based on setSendImmediate
		 * @param type collection type
		 * @param json payload
		 */
		public final void enqueueString(String type, String json) {
			if (shouldSendImmediately(type)) sendStringNow(type, json);
			else saveString(type, json);
		}


		/**
		 * @param type payload type
		 * @param immediate if true, payloads of this type are sent immediately; otherwise, they are saved in the collection DB
		 */
		public final void setSendImmediate(String type, boolean immediate) {
			Prefs.getInstance(context).putBoolean("$send_immediate_" + type, immediate);
		}

		/**
		 * Sends the stored collections in chunks and clears the collection DB.
		 * If force is true the last partial chunk is sent too, otherwise it is saved back.
		 * @param force true if the last partial chunk should be sent as well
		 */
		public final synchronized void flushCollections(boolean force) {
			long max = 3000;
			CollectionDb cdb = new CollectionDb(context);
			Map<String, ObjectList> collections = cdb.loadAll();
			UpstreamSender upstreamSender = new UpstreamSender(context);

			JsonBundle jb = new JsonBundle();
			long total= 0;
			for(String col : collections.keySet()) {
				for(int i=0; i<collections.get(col).size(); ++i) {
					if (!jb.containsKey(col)) {
						jb.put(col, new ObjectList());
					}
					int length;
					try {
						JsonBundle bundle = collections.get(col).getBundle(i);
						jb.getList(col).add(bundle);

						String s = bundle.toJson().toString();
						length = s.getBytes().length;
					} catch (ClassCastException cce) {
						String s = collections.get(col).getString(i);
						jb.getList(col).add(s);

						length = s.getBytes().length;
					}

					total+=length;
					if (total >= max) {
						CollectionPacker.Helper helper = new CollectionPacker.Helper();
						helper.addHeader(jb);
						upstreamSender.send(jb);
						jb = new JsonBundle();

						total = 0;
					}
				}

			}

			cdb.db.delete("_collection_data", null, null);
			cdb.db.execSQL("VACUUM");
			Prefs.getInstance(context).putInt("_$_sch_total_size", 0);

			// if not empty since last clear, pack up last collections and send
			if (force && total > 0) {
				CollectionPacker.Helper helper = new CollectionPacker.Helper();
				helper.addHeader(jb);
				upstreamSender.send(jb);
			}

			// rebuild collections
			if (!force) for(String key : jb.keySet()) {
				cdb.saveList(jb.getList(key), key);
			}
		}
	}
