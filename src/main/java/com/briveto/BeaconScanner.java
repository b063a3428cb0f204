package com.briveto;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

//
//	Ranged beacon detection class
//
public class BeaconScanner extends Manager
{
	/**
	 * Set by the constructor, so it stays null until one instance exists and then refers to the
	 * most recently constructed one.
	 */
	private static BeaconScanner INSTANCE = null;
	private Context context;
	private EventBus events;
	private ScheduledExecutorService executor;
	private volatile boolean scanRequested = false;
	/**
	 * Zero means no platform scan is running; startScan starts one only while this is zero, and
	 * stopScan resets it.
	 */
	private volatile long scanStarted = 0;
	private volatile ScheduledFuture<?> timer = null;
	private BluetoothLeScanner scanner = null;
	private boolean canFilter = false;
	private List<ScanFilter> scanFilters = null;
	private List<String> namespaceFilters = null;
	private ScanCallback scanCallback = null;
	private Cache<String, Object> squelched = null;
	private Cache<String, String> infocache = null;
	private Cache<String, BluetoothDevice> devices = null;
	private long lastDetection = 0;
	private int powerMode = 0;
	/**
	 * Advertisements weaker than this are dropped before parsing; the value is re-read from
	 * settings each time a scan starts.
	 */
	private int minRssi = Settings.getInt("beacon_threshold", -105);

	/**
	 *  Number of milliseconds to cache devices and advertisement info
	 */
	private static final long CACHE_EXPIRATION = Util.SECONDS(60);

	/**
	 *  Alarm identifier for the scanner wakeup
	 */
	private static final int SCANNER_WAKEUP = 0xFEEB;

	/**
	 * 	Registers this object as the singleton instance
	 */
	public BeaconScanner()
	{
		INSTANCE = this;
	}

	/**
	 * 	Get a singleton reference to this object
	 */
	public static BeaconScanner getInstance()
	{
		return INSTANCE;
	}

	@Override
	public void init(Context context, EventBus events, ScheduledExecutorService executor)
	{
		this.context = context;
		this.events = events;
		this.executor = executor;
	}

	@Override
	public void start()
	{
		squelched = new Cache<String, Object>();
		infocache = new Cache<String, String>();

		// Devices are only remembered when config_enabled is set; otherwise newPeripheral always
		// returns null.
		if(Settings.getBoolean("config_enabled", false))
			devices = new Cache<String, BluetoothDevice>();
		// In manual scanner mode nothing scans at start; scanning begins only through startScanning,
		// such as on a permission or region change.
		if(getScannerMode() != Settings.SCAN_MODE_MANUAL) startScanning();
		Log.i(this, "started");
	}

	@Override
	public void stop()
	{
		stopScanning();
		Log.i(this, "stopped");
	}

	public synchronized void squelch(BeaconAdvertisement info, long duration)
	{
		// The stored value is null, but contains checks for the entry, so the prefix stays
		// squelched until its expiry passes and removeExpired drops it.
		squelched.add(info.uniquePrefix(), null, System.currentTimeMillis() + duration);
	}

	public synchronized Peripheral newPeripheral(BeaconAdvertisement info)
	{
		// retrieve the device from cache if it exists
		if(devices != null)
		{
			BluetoothDevice device = devices.get(info.device);
			if(device != null)
				return new Peripheral(context, device);
		}

		// the device isn't in the cache
		return null;
	}

	/**
	 * 	Get a reference to the scanner object, if bluetooth is enabled.
	 */
	private BluetoothLeScanner getScanner()
	{
		// The scanner is looked up once; while Bluetooth is off or absent this returns null, and
		// the lookup is retried on the next call.
		if(scanner == null)
		{
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if(adapter != null && adapter.isEnabled())
			{
				canFilter = adapter.isOffloadedFilteringSupported();
				scanner = adapter.getBluetoothLeScanner();
				Log.i(this, "offloaded filtering supported : " + canFilter);
			}
		}

		return scanner;
	}

	/**
	 * 	Filters the incoming packets in software
	 * @param sr
	 *
	 * @return false if no matching filter is found
	 */
	private boolean checkFilters(ScanResult sr)
	{
		// Software filtering uses every filter, while hardware filtering gets at most
		// android_max_filters. A null list lets everything through.
		List<ScanFilter> filters = getScanFilters();
		if(filters != null)
		{
			for(ScanFilter f : filters)
			{
				if(f.matches(sr))
					return true;
			}
			return false;
		}
		return true;
	}

	private void clearFilters()
	{
		scanFilters = null;
		namespaceFilters = null;
	}

	private List<ScanFilter> getScanFilters()
	{
		if(scanFilters == null)
		{
			// Both lists load together; checkFilters runs before filtered, so namespaceFilters is
			// loaded by the time it is consulted.
			scanFilters = BeaconAdvertisement.getScanFilters(Integer.MAX_VALUE);
			namespaceFilters = BeaconAdvertisement.getNamespaces();
		}
		return scanFilters;
	}

	private boolean filtered(BeaconAdvertisement info)
	{
		// if we have namespace filters then only notify for those
		if(namespaceFilters != null)
		{
			String namespace = info.getNamespaceString();
			// An advertisement with no namespace is never rejected by the namespace list.
			if(namespace != null && !Util.listContainsString_nocase(namespaceFilters, namespace)) return true;
		}

		// apply any dynamic squelch
		return squelched.contains(info.uniquePrefix());
	}

	/**
	 * 	Process a scan result
	 *
	 * 	@param sr
	 */
	private void processScanResult(android.bluetooth.le.ScanResult sr)
	{
		if(sr.getRssi() < minRssi) return;
		if(!checkFilters(sr))
		{
			BeaconAdvertisement info = BeaconAdvertisement.fromScanRecord(sr.getScanRecord(), sr.getRssi(), Device.getTimeFromElapsedNanos(sr.getTimestampNanos()), sr.getDevice().getAddress());
			Log.w(this, "filtering advertisement: " + info);
			return;
		}

		// use the bluetooth address as an identifier for the beacon advertisement
		BeaconAdvertisement info = BeaconAdvertisement.fromScanRecord(sr.getScanRecord(), sr.getRssi(), Device.getTimeFromElapsedNanos(sr.getTimestampNanos()), sr.getDevice().getAddress());

		// purge expired
		squelched.removeExpired();
		// Expired entries go first, so a squelch or cached extra past its time no longer applies
		// to this result.
		infocache.removeExpired();
		if(info == null || filtered(info))
		{
			Log.w(this, "filtered: " + info);
			return;
		}

		// record device in case we need it later
		if(devices != null)
		{
			devices.add(sr.getDevice().getAddress(), sr.getDevice(), System.currentTimeMillis() + CACHE_EXPIRATION);
			devices.removeExpired();
		}

		// record
		lastDetection = info.detected;

		// if it's a complete advertisement, send it now. if not, cache it
		if(info.identifier != null)
		{
			// A complete advertisement takes the extra cached for the same device address, or null
			// if none arrived in the last 60 seconds.
			info.extra = infocache.get(info.device);
			events.post(info);
		}
		else if(info.extra != null)
		{
			// Partial advertisements are never posted; their extra waits here for the complete
			// one.
			infocache.add(info.device, info.extra, System.currentTimeMillis() + CACHE_EXPIRATION);
		}
	}

	/**
	 * 	Get (and possible create) the ble scan callback object
	 */
	private ScanCallback getCallback()
	{
		if(scanCallback == null)
		{
			// One callback instance is kept because stopScan must receive the same object that was
			// passed to startScan.
			scanCallback = new ScanCallback()
			{
				@Override
				public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result)
				{
					// Exceptions are logged rather than thrown back into the Bluetooth callback.
					try { processScanResult(result); }
					catch(Throwable e)
					{
						Log.d(this, Log.getStackTraceString(e));
					}
				}

				@Override
				public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results)
				{
					// One failure skips the remaining results in this batch.
					try { for(android.bluetooth.le.ScanResult result : results) processScanResult(result); }
					catch(Throwable e)
					{
						Log.d(this, Log.getStackTraceString(e));
					}
				}

				@Override
				public void onScanFailed(int errorCode)
				{
					Log.e(this, "Error:" + errorCode);
				}
			};
		}
		return scanCallback;
	}

	/**
	 * 	Start scanning for beacons
	 */
	private synchronized boolean startScan()
	{
		// Starts only when Bluetooth is available, a scanner is available and no scan is running.
		if(Device.getBluetoothStatus() == Device.STATUS_AVAILABLE && getScanner() != null && scanStarted == 0)
		{
			try
			{
				// Re-read on every start, so setting changes apply from the next scan cycle.
				minRssi = Settings.getInt("beacon_threshold", -105);
				powerMode = getPowerMode();
				// Marked before the call and reset to 0 if it throws, so a failed start can be
				// retried.
				scanStarted = System.currentTimeMillis();
				scanner.startScan(getAndroidFilters(), getAndroidScanSettings(), getCallback());
				return true;
			}
			catch(Throwable e)
			{
				Log.e(this, Log.getStackTraceString(e));
				scanStarted = 0;
			}
		}
		return false;
	}

	/**
	 * 	Stop scanning for beacons
	 */
	private synchronized void stopScan()
	{
		if(scanner != null)
		{
			if(scanStarted != 0)
			{
				scanner.stopScan(getCallback());
				scanStarted = 0;
			}
		}
	}

	/**
	 * Get the desired scanner behavior.
	 */
	private int getScannerMode()
	{
		return Settings.getInt("beacon_scan_mode", Settings.SCAN_MODE_ALWAYS);
	}

	/**
	 * Get the desired scanner power behavior.
	 */
	private int getPowerMode()
	{
		// Mode 0 is automatic and resolves to 1, 2 or 3. With region scanning on, mode 2 needs
		// background, 30 minutes since setting_reset_time, and no detection within
		// beacon_active_interval; a beacon seen 10 seconds ago with the 30 second default gives 3.
		int mode = Settings.getInt("beacon_power_mode", Settings.POWER_MODE_AUTO);

		// auto mode handling
		if(mode == Settings.POWER_MODE_AUTO)
		{
			if(Settings.getBoolean("beacon_scan_region", false))
			{
				long now = System.currentTimeMillis();
				if(	BackgroundMonitor.isBackground() &&
					now >= Settings.getLong("setting_reset_time", 0) + Util.MINUTES(30) &&		// 30 minutes after settings reset
					now >= lastDetection + Settings.getLong("beacon_active_interval", Util.SECONDS(30)))

					mode = Settings.POWER_MODE_BALANCED;
				else
					mode = Settings.POWER_MODE_ACTIVE;
			}
			else
			{
				mode = Settings.POWER_MODE_LOW;
			}
		}

		return mode;
	}

	/**
	 * 	Whether the scanner mode allows scanning in the background
	 */
	private boolean backgroundScanAllowed()
	{
		int mode = getScannerMode();

		switch(mode)
		{
		case Settings.SCAN_MODE_MANUAL:
		case Settings.SCAN_MODE_INUSE:
			return false;

		case Settings.SCAN_MODE_REGION:
		case Settings.SCAN_MODE_ALWAYS:
			return true;

		default:
			return false;
		}
	}

	/**
	 * 	Whether the scanner mode allows scanning right now
	 */
	private boolean scanAllowed()
	{
		// Modes 1 and 2 scan only outside background mode, 3 only with region scanning enabled, 4
		// always; unknown modes never.
		int mode = getScannerMode();

		switch(mode)
		{
		case Settings.SCAN_MODE_MANUAL:
		case Settings.SCAN_MODE_INUSE:
			return !Settings.isBackgroundMode();

		case Settings.SCAN_MODE_REGION:
			return Settings.getBoolean("beacon_scan_region", false);

		case Settings.SCAN_MODE_ALWAYS:
			return true;

		default:
			return false;
		}
	}

	private List<ScanFilter> getAndroidFilters()
	{
		// Without offloaded filtering the platform scans unfiltered and checkFilters does all
		// filtering in software.
		return canFilter ? BeaconAdvertisement.getScanFilters(Settings.getInt("android_max_filters", 5)) : null;
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void addAndroidScanSettings_M(ScanSettings.Builder b)
	{
		int n;

		// Zero or negative values leave the platform default in place.
		n = Settings.getInt("android_match_num", 0);
		if(n > 0) b.setNumOfMatches(n);

		n = Settings.getInt("android_match_mode", 0);
		if(n > 0) b.setMatchMode(n);

		long delay = Settings.getLong("android_report_delay", 0);
		if(delay > 0) b.setReportDelay(delay);
	}

	private ScanSettings getAndroidScanSettings()
	{
		ScanSettings.Builder b = new ScanSettings.Builder();
		// android_scan_mode overrides the default of low power for power mode 1 and balanced
		// otherwise.
		b.setScanMode(Settings.getInt("android_scan_mode", powerMode == Settings.POWER_MODE_LOW ?
				ScanSettings.SCAN_MODE_LOW_POWER : ScanSettings.SCAN_MODE_BALANCED));
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) addAndroidScanSettings_M(b);
		return b.build();
	}

	/**
	 *	Set a back up alarm in case the app is backgrounded and the scanner is inactive
	 */
	private void setWakeupAlarmIfNeeded()
	{
		if(backgroundScanAllowed())
		{
			int flags;
			long interval;

			// Power modes 2 and 3 wake every 3 minutes, others every 5; beacon_wakeup_interval
			// overrides all three.
			switch(powerMode)
			{
			case Settings.POWER_MODE_BALANCED:
				flags = Device.FLAG_ALARM_REPEATING;
				interval = Util.MINUTES(3);
				break;

			case Settings.POWER_MODE_ACTIVE:
				flags = Device.FLAG_ALARM_EXACT | Device.FLAG_ALARM_REPEATING;
				interval = Util.MINUTES(3);
				break;

			default:
				flags = Device.FLAG_ALARM_REPEATING;
				interval = Util.MINUTES(5);
				break;
			}

			// schedule an alarm to restart the scanner if it stops running
			Device.scheduleAlarm(Swirl.DeviceChanged.class, SCANNER_WAKEUP, Settings.getLong("beacon_wakeup_interval", interval), flags);
		}
	}

	private long getScanInterval()
	{
		long interval;

		// Scan this long, then rest for getRestInterval: by default 8 s + 3 s in mode 2, 6 s + 1 s
		// in mode 3, 15 s + 5 s otherwise.
		switch(powerMode)
		{
		case Settings.POWER_MODE_BALANCED:
			interval = Settings.getLong("beacon_scan_interval", Util.SECONDS(8));
			break;

		case Settings.POWER_MODE_ACTIVE:
			interval = Settings.getLong("beacon_scan_interval_active", Util.SECONDS(6));
			break;

		default:
			interval = Settings.getLong("beacon_scan_interval_low", Util.SECONDS(15));
			break;
		}

		return interval;
	}

	private long getRestInterval()
	{
		long interval;

		switch(powerMode)
		{
		case Settings.POWER_MODE_BALANCED:
			interval = Settings.getLong("beacon_rest_interval", Util.SECONDS(3));
			break;

		case Settings.POWER_MODE_ACTIVE:
			interval = Settings.getLong("beacon_rest_interval_active", Util.SECONDS(1));
			break;

		default:
			interval = Settings.getLong("beacon_rest_interval_low", Util.SECONDS(5));
			break;
		}

		return interval;
	}

	/**
	 * 	Either scan for beacons, or sleep
	 */
	private synchronized void startScanningIfRequested()
	{
		// Each cycle scans, stops, rests, then returns here, so scanRequested and scanAllowed are
		// re-checked before every scan.
		if(scanRequested && scanAllowed())
		{
			// The result is ignored: a declined start still schedules the cycle, and the next
			// round tries again.
			startScan();
			setWakeupAlarmIfNeeded();
			if(timer != null) timer.cancel(false);
			timer = executor.schedule(new SafeRunnable()
			{
				@Override public void safeRun()
				{
					try { stopScan(); }
					catch(Throwable e) {}

					timer = executor.schedule(new Runnable()
					{
						@Override public void run()
						{
							try { startScanningIfRequested(); }
							catch(Throwable e) {}
						}
					}, getRestInterval(), TimeUnit.MILLISECONDS);
				}
			}, getScanInterval(), TimeUnit.MILLISECONDS);
		}
		else
		{
			// Clears scanRequested, so cycling ends until startScanning is called again.
			stopScanning();
		}
	}

	/**
	 * 	Begin checking for beacons periodically
	 */
	public synchronized void startScanning()
	{
		scanRequested = true;
		startScanningIfRequested();
	}

	/**
	 * 	Stop checking for beacons
	 */
	public synchronized void stopScanning()
	{
		// Cleared first so a restart already queued on the executor sees it and stops instead of
		// scanning.
		scanRequested = false;
		stopScan();
		Device.cancelAlarm(Swirl.DeviceChanged.class, SCANNER_WAKEUP);
		if(timer != null)
		{
			timer.cancel(true);
			timer = null;
		}
	}

	//
	//	Get system events
	//

	@EventBus.Subscribe public void onPermissionsChanged(Device.PermissionsChangedEvent event)
	{
		startScanning();
	}

	@EventBus.Subscribe public void onRegionsChanged(RegionManager.RegionsChangedEvent event)
	{
		// Filters rebuild on next use; hardware filters change only when a scan restarts.
		clearFilters();
		startScanning();
	}
}
