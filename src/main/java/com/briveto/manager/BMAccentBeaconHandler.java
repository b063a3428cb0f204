package com.briveto.manager;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.briveto.Beacon;
import com.briveto.Completion;
import com.briveto.Config;
import com.briveto.MainLoop;
import com.briveto.Peripheral;
import com.briveto.Util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Drives one beacon family over GATT: it unlocks a device by answering a read challenge with an
 * AES-encrypted reply, sets its name and lock code after creation, and turns a JSON configuration
 * into an ordered list of characteristic writes. The write list is built in the shared gatt field
 * and returned as is, so overlapping gattForBeacon calls on one instance would append to whichever
 * list was assigned last.
 */
public class BMAccentBeaconHandler extends Config.BeaconHandler {
	/**
	 * Each key pairs a service and a characteristic in the dotted short form passed to Peripheral;
	 * this one holds the combined model and serial string that bodyForCreateBeacon splits.
	 */
	private final static String GATT_DEVICE_SERIAL = "180A.2A25";
	private final static String GATT_DEVICE_NAME = "FF00.FF01";
	private final static String GATT_ACCENT_TIME = "FF00.FF06";
	private final static String GATT_LOCK = "7500.7506";
	private final static String GATT_UNLOCK = "7500.7507";

	/**
	 * Both keys are 16 bytes, the AES-128 length AESEncrypt needs; doUnlockBeacon tries accent_key
	 * first and falls back to this one.
	 */
	private final static byte[] default_key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	private final static byte[] accent_key = {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f};

	/**
	 * Reassigned to a new list on each supported-model gattForBeacon call, filled by the setObject
	 * helpers, then returned as that call's result.
	 */
	private List<JSONObject> gatt;
	private JSONObject config;

	/**
	 * Travels as the object argument of doUnlockBeacon's completion so setLockCode can tell
	 * whether the accent key already opens the device.
	 */
	private enum UnlockResult {
		NotLocked,
		DefaultCode,
		AccentCode,
		Failed
	}

	/**
	 * Public entry point that keeps only the error code and drops which key, if any, unlocked the
	 * device.
	 */
	@Override
	public void unlockBeacon(final Beacon beacon, final Completion completion) {
		this.doUnlockBeacon(beacon, new Completion() {
			@Override
			public void completion(int error, Object object) {
				completion.complete(error);
			}
		});
	}

	/**
	 * Works from the cached lock value: if the device reads unlocked it completes with 0 and
	 * NotLocked without any GATT traffic. Otherwise it tries accent_key, then default_key, and
	 * after a successful unlock re-reads the characteristics with a 15 second timeout, reporting
	 * that read's error together with the key that worked.
	 */
	private void doUnlockBeacon(final Beacon beacon, final Completion completion) {
		final Peripheral peripheral = beacon.getPeripheral();

		if (!isLocked(peripheral)) {
			completion.complete(0, UnlockResult.NotLocked);
		} else {
			unlockPeripheral(peripheral, accent_key, new Completion() {
				@Override
				public void completion(int error) {
					if (error == 0) {
						peripheral.readCharacteristics(null, Util.SECONDS(15), new Completion() {
							@Override
							public void completion(int error) {
								completion.complete(error, UnlockResult.AccentCode);
							}
						});
					} else {
						// Any failure of the accent attempt, including the -1 for a device still
						// reading locked, leads here; only when the default key also fails is the
						// result Failed, with that attempt's error.
						unlockPeripheral(peripheral, default_key, new Completion() {
							@Override
							public void completion(int error) {
								if (error != 0) {
									completion.complete(error, UnlockResult.Failed);
								} else {
									peripheral.readCharacteristics(null, Util.SECONDS(15), new Completion() {
										@Override
										public void completion(int error) {
											completion.complete(error, UnlockResult.DefaultCode);
										}
									});
								}
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Challenge and response in three steps: read GATT_UNLOCK, encrypt its value under key and
	 * write it back, then re-read GATT_LOCK. Completes with the first nonzero error, or -1 when
	 * every step succeeded but the device still reads locked.
	 */
	private void unlockPeripheral(final Peripheral peripheral, final byte[] key, final Completion completion) {

		peripheral.readCharacteristic(GATT_UNLOCK, Util.SECONDS(15), new Completion() {
			@Override
			public void completion(int error) {
				if (error != 0) {
					completion.complete(error);
				} else {
					final byte[] secret = peripheral.getValue(GATT_UNLOCK);
					// The device's challenge is the plaintext and key is the AES key; with ECB and
					// no padding the challenge length must be a multiple of 16 bytes.
					final byte[] data = AESEncrypt(secret, key);

					peripheral.writeCharacteristic(GATT_UNLOCK, data, Util.SECONDS(15), new Completion() {
						@Override
						public void completion(int error) {
							if (error != 0) {
								completion.complete(error);
							} else {
								peripheral.readCharacteristic(GATT_LOCK, Util.SECONDS(15), new Completion() {
									@Override
									public void completion(int error) {
										// The re-read refreshes the value isLocked consults, so a
										// rejected answer shows up as -1 and lets doUnlockBeacon
										// try the other key.
										if (error == 0 && isLocked(peripheral)) {
											error = -1;
										}
										completion.complete(error);
									}
								});
							}
						}
					});
				}
			}
		});
	}

	/**
	 * A device counts as locked when the byte Peripheral reports for GATT_LOCK is 0; if that
	 * characteristic is absent it counts as unlocked.
	 */
	private boolean isLocked(Peripheral peripheral) {
		boolean locked = false;
		final BluetoothGattCharacteristic characteristic = peripheral.getCharacteristic(GATT_LOCK);
		if (characteristic != null) {
			final byte value = peripheral.getByteValue(GATT_LOCK);
			locked = value == 0;
		}

		return locked;
	}
	
	/**
	 * Splits the serial characteristic into a model prefix and an 11 character serial. For an 18
	 * character string, index is 7, so characters 0 to 6 form the model and 7 to 17 the serial.
	 * The length check of at least 12 leaves the model at least one character; a missing
	 * characteristic or shorter string yields null.
	 */
	@Override public JSONObject bodyForCreateBeacon(Beacon beacon) {
		JSONObject result = null;

		final BluetoothGattCharacteristic cSerial = beacon.getPeripheral().getCharacteristic(GATT_DEVICE_SERIAL);
		if (cSerial != null) {
			final String device_serial = cSerial.getStringValue(0);
			if (device_serial != null && device_serial.length() >= 12) {
				final int index = device_serial.length() - 11;
				String model = device_serial.substring(0, index);
				final String serial = device_serial.substring(index);

				// IBKS105 units whose serial starts with the given prefix are reported under the
				// IBKSUSB model instead.
				if (model.equalsIgnoreCase("IBKS105")) {
					if (serial.startsWith("0100013")) {
						model = "IBKSUSB";
					} 
				}

				result = new JSONObject(BMManager.$map("model", model, "serial_number", serial));
			}
		}

		return result;
	}

	/**
	 * Naming runs first and locking second; setLockCode receives the Beacon that setName hands
	 * back, and a naming error ends the sequence before any lock write.
	 */
	@Override
	public void postCreateBeacon(final Config.Beacon config, final Beacon beacon, final Completion completion) {
		Log.d("TEST", "accent - postCreateBeacon");
		setName(config, beacon, new Completion() {
			@Override
			public void completion(int error, Object object) {
				if (error != 0) {
					completion.complete(error);
				} else {
					setLockCode((Beacon)object, completion);
				}
			}
		});
	}

	/**
	 * The target name is "serial:" plus the configured serial; a device already carrying it
	 * completes at once with 0. Otherwise the name is written, the device disconnected with a one
	 * second wait, its cached characteristics cleared, and after 3000 ms it is reconnected with
	 * discovery and reads under a 30 second timeout, whose error is the result.
	 */
	private void setName(final Config.Beacon config, final Beacon beacon, final Completion completion) {
		final Peripheral peripheral = beacon.getPeripheral();
		final String deviceName = String.format("serial:%s", config.getSerial());
		Log.d("TEST", String.format("accent - setName: deviceName=%s, peripheral=%s", deviceName, peripheral.getName()));

		if (peripheral.getName().equals(deviceName)) {
			completion.complete(0, beacon);
		} else {
			Log.d("TEST", "accent - setName write");
			peripheral.writeCharacteristic(GATT_DEVICE_NAME, deviceName.getBytes(StandardCharsets.UTF_8), Util.SECONDS(15), new Completion() {
				@Override
				public void completion(int error) {
					Log.d("TEST", "accent - setName write: " + error);
					if (error != 0) {
						completion.complete(error, beacon);
					} else {
						Log.d("TEST", "accent - setName disconnect");
						peripheral.disconnectAndWait(Util.SECONDS(1), new Completion() {
							@Override
							public void completion(int error) {
								// The disconnect's error is only logged; the delayed reconnect
								// runs either way.
								Log.d("TEST", "accent - setName disconnect: " + error);
								// Cleared so that values cached under the old name are not reused;
								// the reconnect's discovery and reads fill them again.
								peripheral.clearCharacteristics();

								Log.d("TEST", "accent - setName waiting to re-connect");
								MainLoop.getHandler().postDelayed(new Runnable() {
									@Override
									public void run() {
										// We disconnected and reconnected in order to clear
										// the cached attributes and discover the new attributes.
										Log.d("TEST", "accent - setName re-connect beacon");
										peripheral.connectDiscoverAndReadCharacteristics(false, false, Util.SECONDS(30), MainLoop.getExecutor(), new Completion() {
											@Override
											public void completion(int error) {
												Log.d("TEST", "accent - setName re-connect beacon: " + error);
												completion.complete(error, beacon);
											}
										});
									}
								}, 3000);
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Drives the device to the accent lock code: it reads GATT_LOCK, locks an unlocked device with
	 * a single zero byte and re-enters itself to take the locked branch, and for a locked device
	 * unlocks it to learn which key is in force. An AccentCode result needs no write; any other
	 * unlock result leads to writing the new code and confirming the device reads locked again.
	 */
	private void setLockCode(final Beacon beacon, final Completion completion) {
		Log.d("TEST", "accent - setLockCode");
		final Peripheral peripheral = beacon.getPeripheral();

		// Read the current lock state.
		peripheral.readCharacteristic(GATT_LOCK, Util.SECONDS(15), new Completion() {
			@Override
			public void completion(int error) {
				Log.d("TEST", "accent - setLockCode: " + error);
				if (error != 0) {
					completion.complete(error);
				} else {
					Log.d("TEST", "setLockCode: isLocked=" + isLocked(peripheral));
					if (!isLocked(peripheral)) {
						// The device is not locked, so lock it to the default key.
						final byte[] default_code = {0};
						peripheral.writeCharacteristic(GATT_LOCK, default_code, Util.SECONDS(15), new Completion() {
							@Override
							public void completion(int error) {
								if (error != 0) {
									completion.complete(error);
								} else {
									setLockCode(beacon, completion);
								}
							}
						});
					} else {
						doUnlockBeacon(beacon, new Completion() {
							@Override
							public void completion(int error, Object object) {
								if (error != 0) {
									completion.complete(error);
								} else if (object == UnlockResult.AccentCode) {
									// Device is already locked to the accent's lock code.
									completion.complete(0);
								} else {
									// Re-lock the device to the accent's lock code.
									final ByteBuffer buffer = ByteBuffer.allocate(17);
									buffer.put((byte) 0);
									buffer.put(AESEncrypt(accent_key, default_key));

									Log.d("TEST", "accent - setLockCode write");
									peripheral.writeCharacteristic(GATT_LOCK, buffer.array(), Util.SECONDS(15), new Completion() {
										@Override
										public void completion(int error) {
											Log.d("TEST", "accent - setLockCode write: " + error);
											if (error != 0) {
												completion.complete(error);
											} else {
												// The re-read confirms the new code took effect; a
												// device reading unlocked afterwards is reported as
												// -1.
												peripheral.readCharacteristic(GATT_LOCK, Util.SECONDS(15), new Completion() {
													@Override
													public void completion(int error) {
														if (error != 0) {
															completion.complete(error);
														} else if (!isLocked(peripheral)) {
															completion.complete(-1);
														} else {
															completion.complete(0);
														}
													}
												});
											}
										}
									});
								}
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Models other than the three named below are handed to the superclass. For these three,
	 * broadcast_protocol must be non-empty and broadcast_power must be one of the mapped values,
	 * otherwise INVALID_CONFIG is returned; then entries are appended in call order, each slot
	 * group opened by its slot-select write, and the filled gatt list is returned.
	 */
	@Override
	public List<JSONObject> gattForBeacon(Config.Beacon beacon, String modelConfigVersion, JSONObject config) {
		List<JSONObject> result;

		final String model = beacon.getModel();
		final String iBeaconProtocol = "iBeacon";
		final String eddyUIDProtocol = "Eddystone-UID";
		final int advertise_interval = 100;
		final int calibrated_power = -58;

		if (model == null || (!model.equalsIgnoreCase("iBKSPlus") && !model.equalsIgnoreCase("iBKS105") && !model.equalsIgnoreCase("iBKSUSB"))) {
			result = super.gattForBeacon(beacon, modelConfigVersion, config);
		} else {
			gatt = new ArrayList<JSONObject>(30);
			this.config = config;

			// Only "-8", "-4", "0" and "4" pass through; any other value, such as "2", or a
			// missing key, for which optString gives "", maps to null and the configuration is
			// rejected.
			final Map<String, String> power_defcon = new HashMap<String, String>(20);
			power_defcon.put("-8", "-8");
			power_defcon.put("-4", "-4");
			power_defcon.put("0", "0");
			power_defcon.put("4", "4");

			// optString gives "" for a missing key, so the length check also catches an absent
			// protocol.
			final String protocol = config.optString("broadcast_protocol");
			if (protocol == null || protocol.length() == 0) {
				result = INVALID_CONFIG;
			} else {
				final String power = power_defcon.get(config.optString("broadcast_power"));
				if (power == null) {
					result = INVALID_CONFIG;
				} else {

					if (protocol.equalsIgnoreCase(iBeaconProtocol)) {
						// iBeacon.
						setIBeaconSlot(0);

						final String ibeacon_uuid = config.optString("ibeacon_uuid");
						final String ibeacon_major = config.optString("ibeacon_major");
						final String ibeacon_minor = config.optString("ibeacon_minor");
						setIBeaconUUIDMajorMinor(ibeacon_uuid, BMManager.parseInt(ibeacon_major), BMManager.parseInt(ibeacon_minor));

						setIBeaconPower(BMManager.parseInt(power));
						setIBeaconCalPower(calibrated_power);
						setIBeaconInterval(advertise_interval);
						setIBeaconExtraByte(true);

						// Clear the other iBeacon slot.
						clearIBeaconSlot(1);

						// Clear all eddy slots because we're doing iBeacon.
						clearEddySlot(0);
						clearEddySlot(1);
						clearEddySlot(2);
						clearEddySlot(3);
					} else if (protocol.equalsIgnoreCase(eddyUIDProtocol)) {
						// Eddystone-UID.

						// Write the Eddystone-UID frame to slot 0.
						setEddySlot(0);
						// Seventeen bytes: a leading 0 then the hex-decoded eddystone_uid; fewer
						// than 16 decoded bytes leave trailing zeros, and more make ByteBuffer.put
						// throw BufferOverflowException.
						final ByteBuffer eddy_uid_buffer = ByteBuffer.allocate(17);
						eddy_uid_buffer.put((byte) (0));
						eddy_uid_buffer.put(BMManager.hexToBytes(config.optString("eddystone_uid")));
						setEddyAdv(eddy_uid_buffer.array());
						setEddyPower(BMManager.parseInt(power));
						setEddyCalPower(calibrated_power);
						setEddyInterval(advertise_interval);

						// Configure eddy slot 1.
						setEddySlot(1);
						// Slot 1 gets a fixed two byte frame, the same power, and an interval of
						// 5000 instead of the 100 used for slot 0.
						final ByteBuffer zero_slot_buffer = ByteBuffer.allocate(2);
						zero_slot_buffer.put((byte) 32);
						zero_slot_buffer.put((byte) 32);
						setEddyAdv(zero_slot_buffer.array());
						setEddyPower(BMManager.parseInt(power));
						setEddyCalPower(calibrated_power);
						setEddyInterval(5000);

						// Clear the extra slots.
						clearEddySlot(2);
						clearEddySlot(3);

						// Disable both iBeacons because we're using Eddy.
						clearIBeaconSlot(0);
						clearIBeaconSlot(1);
					} else {
						// Reached before any entry is appended, so the newly assigned gatt list is
						// left empty.
						return INVALID_CONFIG;
					}

					// The administrator window is left disabled either way.
					if (config.optBoolean("enable_admin_window")) {
						setAccentConnectablePeriod(0);
						setAccentConnectableWindow(0);
					} else {
						setAccentConnectablePeriod(0);
						setAccentConnectableWindow(0);
					}

					// The sleep window is used only when enable_sleep_window is true and
					// store_hours is present; otherwise on and off hours are both 0 with time 0.
					final JSONObject store_hours = config.optJSONObject("store_hours");
					if (!config.optBoolean("enable_sleep_window") || store_hours == null) {
						// Set up an advertise window that is entirely on.
						setAccentAdvertiseOnOff(0, 0);
						setAccentTime(0);
					} else {
						// Set up the sleep window such that the accent will quit advertising
						// outside of the store hours.
						final int on_hour = (int)(secondsForTimeString(store_hours.optString("from")) / 3600);
						final int off_hour = (int)(secondsForTimeString(store_hours.optString("to")) / 3600);
						setAccentAdvertiseOnOff(on_hour, off_hour);

						// Tell the Accent the current time of day in minutes.
						final TimeZone tz = TimeZone.getDefault();
						// Local wall time in milliseconds: UTC time plus the zone's offset at that
						// instant, daylight saving included. At local 13:45:10 the seconds of day
						// are 49510, and dividing by 60 gives minute 825.
						final long now = System.currentTimeMillis() + tz.getOffset(System.currentTimeMillis());
						int seconds_per_day = 24 * 3600;
						int time = (int) (((now / 1000L) % seconds_per_day) / 60);
						setAccentTime(time);
					}

					// Disable connecting while advertising.
					setAccentRemainConnectable(false);

					Log.d("TEST", "gatt=" + gatt);
					result = gatt;
				}
			}
		}

		return result;
	}

	/**
	 * Expects "h:mm am" or "h:mm pm": the last three characters are dropped and the rest split on
	 * the colon. Hour 12 becomes 0 before pm adds 12, so "12:15 am" gives 900, "12:15 pm" gives
	 * 44100 and "1:05 pm" gives 47100; only lowercase "pm" is recognised.
	 */
	private long secondsForTimeString(String timeString) {
		String[] tokens = timeString.substring(0, timeString.length() - 3).split(":");

		int hour = BMManager.parseInt(tokens[0]);
		if (hour == 12) {
			hour = 0;
		}
		if (timeString.endsWith("pm")) {
			hour += 12;
		}

		int min = BMManager.parseInt(tokens[1]);
		return (hour * 3600) + (min * 60);
	}

	/**
	 * Int values are sent as a single byte, keeping the low eight bits, so -58 becomes 0xC6;
	 * verify defaults to true.
	 */
	private void setObject(int value, String uuid) {
		setObject(value, uuid, true);
	}

	private void setObject(int value, String uuid, boolean verify) {
		setObject(new byte[]{(byte) value}, uuid, verify);
	}

	private void setObject(byte[] value, String uuid) {
		setObject(value, uuid, true);
	}

	/**
	 * Each entry is a JSON object of characteristic key, value and verify flag, kept in insertion
	 * order.
	 */
	private void setObject(byte[] value, String uuid, boolean verify) {
		gatt.add(new JSONObject(BMManager.$map("key", uuid, "value", value, "verify", verify)));
	}

	private void setAccentAdvertiseOnOff(int on_hour, int off_hour) {
		setObject(on_hour, "FF00.FF07");
		setObject(off_hour, "FF00.FF08");
	}

	private void setAccentTime(int time) {
		// Minute of day, at most 1439, encoded in two bytes by BMManager.toBytes.
		setObject(reversedBytes(time), GATT_ACCENT_TIME);
	}

	private void setAccentRemainConnectable(boolean remain_connectable) {
		setObject(remain_connectable ? 1 : 0, "7500.750C");
	}

	private void setAccentConnectablePeriod(int period) {
	}

	private void setAccentConnectableWindow(int window) {
	}

	private void setEddySlot(int slot) {
		setObject(slot, "7500.7502");
	}

	private void setEddyAdv(byte[] adv) {
		// Advertisement frames are the one entry kind written with verify false.
		setObject(adv, "7500.750A", false);
	}

	private void setEddyPower(int power) {
		setObject(power, "7500.7504");
	}

	private void setEddyCalPower(int calPower) {
		setObject(calPower, "7500.7505");
	}

	private void setEddyInterval(int interval) {
		setObject(reversedBytes(interval), "7500.7503");
	}

	/**
	 * A slot counts as cleared after selecting it and writing an empty advertisement frame.
	 */
	private void clearEddySlot(int slot) {
		setEddySlot(slot);
		setEddyAdv(new byte[0]);
	}

	private void setIBeaconSlot(int slot) {
		setObject(slot, "FA00.FA01");
	}

	/**
	 * A null or empty UUID writes a single 0 byte. Otherwise 20 bytes: the UUID's 16 bytes
	 * big-endian, ByteBuffer's default order, then major and minor as 16-bit shorts, so values
	 * above 65535 lose their high bits; a malformed UUID makes UUID.fromString throw
	 * IllegalArgumentException.
	 */
	private void setIBeaconUUIDMajorMinor(String uuidString, int major, int minor) {
		if (uuidString == null || uuidString.length() == 0) {
			setObject(0, "FA00.FA05");
		} else {
			final UUID uuid = UUID.fromString(uuidString);
			final ByteBuffer iBeaconUUIDBuffer = ByteBuffer.allocate(20);
			iBeaconUUIDBuffer.putLong(uuid.getMostSignificantBits());
			iBeaconUUIDBuffer.putLong(uuid.getLeastSignificantBits());
			iBeaconUUIDBuffer.putShort((short) major);
			iBeaconUUIDBuffer.putShort((short) minor);

			setObject(iBeaconUUIDBuffer.array(), "FA00.FA05");
		}
	}

	private void setIBeaconPower(int power) {
		setObject(power, "FA00.FA03");
	}

	private void setIBeaconCalPower(int calPower) {
		setObject(calPower, "FA00.FA04");
	}

	private void setIBeaconInterval(int interval) {
		setObject(reversedBytes(interval), "FA00.FA02");
	}

	private void clearIBeaconSlot(int slot) {
		setIBeaconSlot(slot);
		// Clearing selects the slot and writes the single zero byte that a null UUID produces.
		setIBeaconUUIDMajorMinor(null, 0, 0);
	}

	private void setIBeaconExtraByte(boolean set) {
		setObject(set ? 1 : 0, "FA00.FA06");
	}

	/**
	 * Always two bytes, as BMManager.toBytes lays out the value.
	 */
	private byte[] reversedBytes(int value) {
		return BMManager.toBytes(value, 2);
	}

	/**
	 * Plain AES in ECB mode with no padding, each 16 byte block encrypted on its own; if the
	 * cipher throws, the method returns null.
	 */
	private static byte[] AESEncrypt(byte[] data, byte[] key) {
		byte[] encrypted = null;

		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NOPADDING");
			SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
			cipher.init(Cipher.ENCRYPT_MODE, aesKey);
			encrypted = cipher.doFinal(data);
		} catch (Exception e) {
		}

		return encrypted;
	}

	// The accent does not have a clock, so it must be given the current time
	// of day for the sleep window feature to work as expected.
	public void setTime(final Beacon beacon, final BMManager.ErrorCompletion completion) {
		// Repeats the minute-of-day calculation from gattForBeacon but writes it straight to the
		// device with a 10 second timeout, passing null and the write's error to the caller.
		final TimeZone tz = TimeZone.getDefault();
		final long now = System.currentTimeMillis() + tz.getOffset(System.currentTimeMillis());
		final int seconds_per_day = 24 * 3600;
		final int time = (int)(((now / 1000L) % seconds_per_day) / 60);
		final byte[] buffer = reversedBytes(time);
		final Peripheral peripheral = beacon.getPeripheral();
		peripheral.writeCharacteristic(GATT_ACCENT_TIME, buffer, Util.SECONDS(10), new Completion() {
			@Override
			public void completion(int error) {
				completion.run(null, error);
			}
		});
	}
}
