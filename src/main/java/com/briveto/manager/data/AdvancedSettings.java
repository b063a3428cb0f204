/*
 * Builds the list of beacon settings shown and edited for the console beacon of an AdvancedBeacon,
 * fills it from that beacon's server configuration state, and turns the edited values into a JSON
 * object for saving. The static initValues builds shared tables of allowed values from the
 * BMManager configuration models, and only while _protocolValues is null, so the tables come from
 * the model of the first instance that loads. load then creates BeaconSetting objects over those
 * tables, groups them into display and filtering lists, sets their values, and attaches change
 * listeners. Picking a named configuration copies its values into the dependent settings, while
 * editing a dependent setting switches the configuration back to Custom. settingsForEditable and
 * configValuesForSave read the current values to choose what to show and what to send.
 */
package com.briveto.manager.data;

import com.briveto.Config;
import com.briveto.manager.BMManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds one set of BeaconSetting objects per instance, plus value tables and protocol codes held
 * in static fields shared by every instance.
 */
public class AdvancedSettings {
  /**
   * Status label written by reloadReadOnlySettings when BMManager reports that the beacon needs a
   * configuration update; otherwise the status is "Placed".
   */
  public static final String STATUS_NEEDS_UPDATE = "Requires Update";

  /**
   * Used as both the value and the label of the extra "no named configuration" entry, and as that
   * table's default.
   */
  private static final String CONFIG_NAME_CUSTOM = "Custom";

  /**
   * Boolean settings store "1" or "0" as their value and show the matching Enabled or Disabled
   * label.
   */
  private static final String BOOLEAN_VALUE_TRUE = "1";
  private static final String BOOLEAN_VALUE_FALSE = "0";
  private static final String BOOLEAN_LABEL_TRUE = "Enabled";
  private static final String BOOLEAN_LABEL_FALSE = "Disabled";

  private static SettingValues _booleanValues;

  private static SettingValues _configNameValues;
  private static SettingValues _firmwareVersionValues;
  private static SettingValues _broadcastRangeValues;
  private static SettingValues _broadcastPowerValues;
  private static SettingValues _thresholdValues;
  private static SettingValues _protocolValues;
  private static SettingValues _iBeaconAllocationValues;
  private static SettingValues _iBeaconMajorValues;
  private static SettingValues _iBeaconMinorValues;
  private static SettingValues _iBeaconPingDurationValues;
  private static SettingValues _iBeaconPingIntervalValues;
  private static SettingValues _advertisingModeValues;
  /**
   * Protocol codes found by matching lowercase labels in initValues; a code stays null when no
   * label matches, and then no protocol string equals it.
   */
  private static String _protocolValueSecureCast;
  private static String _protocolValueIBeacon;
  private static String _protocolValueEddyUID;
  private static String _protocolValueEddyURL;

  /**
   * Kept in the same order as the entries added to _configNameValues, so an index found in that
   * table selects the matching configuration here; Custom is added last and has no entry in this
   * list.
   */
  private static List<Config.BeaconConfiguration> _configsForModel;

  /**
   * Kept in fields so the listeners, rangeValueChanged, settingsForEditable and
   * configValuesForSave can reach these settings after load returns.
   */
  private BeaconSetting mSetConfig;

  private BeaconSetting mSetProtocol;
  private BeaconSetting mSetFirmware;
  private BeaconSetting mSetRange;
  private BeaconSetting mSetPower;
  private BeaconSetting mSetThreshold;
  private BeaconSetting mSetStatus;
  private BeaconSetting mSetBattery;
  private BeaconSetting mSetLastDetected;

  /**
   * Settings whose values a named configuration controls; changing one of them makes the
   * configuration Custom.
   */
  private List<BeaconSetting> mConfigChildren;
  /**
   * Every setting in display order; the other lists only mark subsets of it for
   * settingsForEditable.
   */
  private List<BeaconSetting> mSettingsAll;
  private List<BeaconSetting> mSettingsFW20;
  private List<BeaconSetting> mSettingsIBeacon;
  private List<BeaconSetting> mSettingsEddyUID;
  private List<BeaconSetting> mSettingsEddyURL;

  private AdvancedBeacon mAdvancedBeacon;
  /**
   * Changed only through setModified; reloadSettings sets it to true.
   */
  private boolean        mModified;

  /**
   * Loads at once, so the AdvancedBeacon must already have its beacons and console beacon.
   */
  public AdvancedSettings(AdvancedBeacon ab) {
    mAdvancedBeacon = ab;
    load();
  }

  private void load() {
    Config.Beacon consoleBeacon = mAdvancedBeacon.getBeacons().getConsole();
    String model = consoleBeacon.getModel();

    // Must run before the settings are built, because their value tables are read from the static
    // fields it fills.
    initValues(model);

    // Settings built with a null property are never read from the server configuration; their
    // values are set directly further down.
    BeaconSetting setManufacturer = new BeaconSetting(BeaconSetting.Setting.MANUFACTURER, null, "Manufacturer", BeaconSetting.ValueType.STRING, false, null);
    BeaconSetting setModel = new BeaconSetting(BeaconSetting.Setting.MODEL, null, "Model", BeaconSetting.ValueType.STRING, false, null);
    BeaconSetting setSerialNumber = new BeaconSetting(BeaconSetting.Setting.SERIAL_NUMBER, null, "Serial Number", BeaconSetting.ValueType.STRING, false, null);
    BeaconSetting setUID = new BeaconSetting(BeaconSetting.Setting.UID, null, "UID", BeaconSetting.ValueType.STRING, false, null);
    BeaconSetting setConfig = new BeaconSetting(BeaconSetting.Setting.CONFIGURATION, "name", "Configuration", BeaconSetting.ValueType.STRING, true, _configNameValues);
    BeaconSetting setFirmware = new BeaconSetting(BeaconSetting.Setting.FIRMWARE, "firmware_version", "Firmware", BeaconSetting.ValueType.STRING, true, _firmwareVersionValues);
    BeaconSetting setRange = new BeaconSetting(BeaconSetting.Setting.RANGE, "broadcast_range", "Range", BeaconSetting.ValueType.STRING, true, _broadcastRangeValues);
    BeaconSetting setPower = new BeaconSetting(BeaconSetting.Setting.POWER, "broadcast_power", "Power", BeaconSetting.ValueType.STRING, false, _broadcastPowerValues);
    BeaconSetting setThreshold = new BeaconSetting(BeaconSetting.Setting.THRESHOLD, "threshold", "Threshold", BeaconSetting.ValueType.STRING, false, _thresholdValues);
    BeaconSetting setProtocol = new BeaconSetting(BeaconSetting.Setting.PROTOCOL, "broadcast_protocol", "Mode", BeaconSetting.ValueType.STRING, true, _protocolValues);
    BeaconSetting setIBeaconUUID = new BeaconSetting(BeaconSetting.Setting.IBEACON_UUID, "ibeacon_uuid", "- UUID", BeaconSetting.ValueType.STRING, true, null);
    BeaconSetting setIBeaconMajor = new BeaconSetting(BeaconSetting.Setting.IBEACON_MAJOR, "ibeacon_major", "- Major", BeaconSetting.ValueType.NUMBER, true, _iBeaconMajorValues);
    BeaconSetting setIBeaconMinor = new BeaconSetting(BeaconSetting.Setting.IBEACON_MINOR, "ibeacon_minor", "- Minor", BeaconSetting.ValueType.NUMBER, true, _iBeaconMinorValues);
    BeaconSetting setIBeaconAllocation = new BeaconSetting(BeaconSetting.Setting.IBEACON_ALLOCATION, "ibeacon_allocation_scheme", "- Allocation Scheme", BeaconSetting.ValueType.STRING, true, _iBeaconAllocationValues);
    BeaconSetting setIBeaconPingDuration = new BeaconSetting(BeaconSetting.Setting.IBEACON_PING_DURATION, "ibeacon_ping_duration", "- Ping Duration", BeaconSetting.ValueType.NUMBER, true, _iBeaconPingDurationValues);
    BeaconSetting setIBeaconPingInterval = new BeaconSetting(BeaconSetting.Setting.IBEACON_PING_INTERVAL, "ibeacon_ping_interval", "- Ping Interval", BeaconSetting.ValueType.NUMBER, true, _iBeaconPingIntervalValues);
    BeaconSetting setEddystoneUID = new BeaconSetting(BeaconSetting.Setting.EDDYSTONE_UID, "eddystone_uid", "- Eddystone UID", BeaconSetting.ValueType.STRING, true, null);
    BeaconSetting setEddystoneURL = new BeaconSetting(BeaconSetting.Setting.EDDYSTONE_URL, "eddystone_url_decoded", "- Eddystone URL", BeaconSetting.ValueType.STRING, true, null);
    BeaconSetting setAdvertisingMode = new BeaconSetting(BeaconSetting.Setting.ADVERTISING_MODE, "advertise_mode", "Advertising Mode", BeaconSetting.ValueType.STRING, true, _advertisingModeValues);
    BeaconSetting setAdvertiseWindowEnabled = new BeaconSetting(BeaconSetting.Setting.ADVERTISE_WINDOW_ENABLED, "advertise_window", "Store Hours", BeaconSetting.ValueType.STRING, true, _booleanValues);
    BeaconSetting setAdminWindowEnabled = new BeaconSetting(BeaconSetting.Setting.ADMIN_WINDOW_ENABLED, "admin_window", "Admin Window", BeaconSetting.ValueType.STRING, true, _booleanValues);
    BeaconSetting setMACPrefix = new BeaconSetting(BeaconSetting.Setting.MAC_PREFIX, "mac_prefix", "MAC Prefix", BeaconSetting.ValueType.STRING, true, null);
    BeaconSetting setMACMask = new BeaconSetting(BeaconSetting.Setting.MAC_MASK, "mac_mask", "MAC Mask", BeaconSetting.ValueType.STRING, true, null);

    BeaconSetting setStatus = new BeaconSetting(BeaconSetting.Setting.STATUS, null, "Status", BeaconSetting.ValueType.STRING, false, null);
    BeaconSetting setBattery = new BeaconSetting(BeaconSetting.Setting.BATTERY, null, "Battery Level", BeaconSetting.ValueType.STRING, false, null);
    BeaconSetting setLastDetected = new BeaconSetting(BeaconSetting.Setting.LAST_DETECTED, null, "Last Detected", BeaconSetting.ValueType.STRING, false, null);

    // Read by reloadReadOnlySettings, which runs below, so these assignments must happen first.
    mSetStatus = setStatus;
    mSetLastDetected = setLastDetected;
    mSetBattery = setBattery;
    mSetConfig = setConfig;
    mSetProtocol = setProtocol;
    mSetFirmware = setFirmware;
    mSetRange = setRange;
    mSetPower = setPower;
    mSetThreshold = setThreshold;

    mSettingsAll = new ArrayList<>(20);
    // Status, battery and last detected come first, so they head the displayed list.
    Collections.addAll(mSettingsAll, setStatus, setBattery, setLastDetected, setManufacturer, setModel, setSerialNumber, setUID, setConfig, setFirmware, setRange, setPower, setThreshold, setProtocol, setIBeaconUUID, setIBeaconMajor, setIBeaconMinor, setIBeaconAllocation, setIBeaconPingDuration, setIBeaconPingInterval, setEddystoneUID, setEddystoneURL, setAdvertisingMode, setAdvertiseWindowEnabled, setAdminWindowEnabled, setMACPrefix, setMACMask);

    mSettingsFW20 = new ArrayList<>(20);
    // Shown only when the firmware number is at least 20, as checked in settingsForEditable.
    Collections.addAll(mSettingsFW20, setIBeaconPingDuration, setIBeaconPingInterval, setEddystoneUID, setEddystoneURL, setAdvertiseWindowEnabled, setAdminWindowEnabled, setMACPrefix, setMACMask);
    mSettingsIBeacon = new ArrayList<>(20);
    Collections.addAll(mSettingsIBeacon, setIBeaconUUID, setIBeaconMajor, setIBeaconMinor, setIBeaconAllocation, setIBeaconPingDuration, setIBeaconPingInterval);
    mSettingsEddyUID = new ArrayList<>(20);
    Collections.addAll(mSettingsEddyUID, setEddystoneUID);
    mSettingsEddyURL = new ArrayList<>(20);
    Collections.addAll(mSettingsEddyURL, setEddystoneURL);

    mConfigChildren = new ArrayList<>(20);
    // Manufacturer, model, serial, UID, status, battery and last detected are left out, so naming
    // a configuration never overwrites them and editing them never makes it Custom.
    Collections.addAll(mConfigChildren, setFirmware, setRange, setPower, setThreshold, setProtocol, setIBeaconUUID, setIBeaconMajor, setIBeaconMinor, setIBeaconAllocation, setIBeaconPingDuration, setIBeaconPingInterval, setAdvertisingMode, setAdvertiseWindowEnabled, setAdminWindowEnabled, setMACPrefix, setMACMask, setEddystoneUID, setEddystoneURL);

    Config.Beacon beacon = mAdvancedBeacon.getBeacons().getConsole();
    JSONObject config = beacon.getServerConfigurationState();
    String manufacturer;
    String configID;
    String firmware;
    String protocol;
    String range;
    String power;
    String threshold;
    String iBeaconUUID;
    String iBeaconMajor;
    String iBeaconMinor;
    String iBeaconAllocation;
    String iBeaconPingDuration;
    String iBeaconPingInterval;
    String advertisingMode;
    String advertiseWindowEnabled;
    String adminWindowEnabled;
    String macPrefix;
    String macMask;
    String eddystoneUID;
    String eddystoneURL;

    // Needs mSetStatus, mSetBattery and mSetLastDetected, which were assigned just above.
    reloadReadOnlySettings();
    manufacturer = beacon.getManufacturer();
    // The server stores the configuration by its name, and that name is a label in
    // _configNameValues; an empty name means Custom, otherwise valueForLabel turns the name into
    // the configuration's identifier.
    configID = valueForSetting(setConfig, config);
    if (configID.length() == 0) {
      configID = CONFIG_NAME_CUSTOM;
    } else {
      configID = setConfig.getValues().valueForLabel(configID);
    }
    firmware = valueForSetting(setFirmware, config);
    protocol = valueForSetting(setProtocol, config);
    range = valueForSetting(setRange, config);
    power = valueForSetting(setPower, config);
    threshold = valueForSetting(setThreshold, config);
    iBeaconUUID = valueForSetting(setIBeaconUUID, config);
    iBeaconMajor = valueForSetting(setIBeaconMajor, config);
    iBeaconMinor = valueForSetting(setIBeaconMinor, config);
    iBeaconAllocation = valueForSetting(setIBeaconAllocation, config);
    iBeaconPingDuration = valueForSetting(setIBeaconPingDuration, config);
    iBeaconPingInterval = valueForSetting(setIBeaconPingInterval, config);
    advertisingMode = valueForSetting(setAdvertisingMode, config);
    advertiseWindowEnabled = valueForSetting(setAdvertiseWindowEnabled, config);
    adminWindowEnabled = valueForSetting(setAdminWindowEnabled, config);
    macPrefix = valueForSetting(setMACPrefix, config);
    macMask = valueForSetting(setMACMask, config);
    eddystoneUID = valueForSetting(setEddystoneUID, config);
    eddystoneURL = valueForSetting(setEddystoneURL, config);

    // Shared by every configuration child except range: any edit sets the configuration to Custom,
    // but a firmware edit keeps a named configuration unless the new firmware is lower than the
    // one it requires.
    BeaconSetting.SettingChangeListener configChildOnChange = new BeaconSetting.SettingChangeListener() {
      @Override
      public void onChange(BeaconSetting setting) {
        if (setting != mSetFirmware) {
          mSetConfig.setValue(CONFIG_NAME_CUSTOM, false);
        } else if (!mSetConfig.getValue().equals(CONFIG_NAME_CUSTOM)) {
          // Works because Custom was ruled out above, so the index falls inside _configsForModel.
          int index = mSetConfig.getValues().indexOfValue(mSetConfig.getValue());
          Config.BeaconConfiguration bc = _configsForModel.get(index);
          JSONObject beaconConfigValues = bc.getObject("values");
          if (Integer.parseInt(mSetFirmware.getValue()) < Integer.parseInt(beaconConfigValues.optString("firmware_version"))) {
            mSetConfig.setValue(CONFIG_NAME_CUSTOM, false);
          }
        }
      }
    };

    // Values are set with the one-argument setValue before any listener is attached below, so
    // loading cannot switch the configuration to Custom or copy values around.
    setManufacturer.setValue(manufacturer.toUpperCase());
    setModel.setValue(model.toUpperCase());
    setSerialNumber.setValue(beacon.getSerial());
    setUID.setValue(beacon.getServerConfigurationState().optString("securecast_uid"));
    setConfig.setValue(configID);
    setFirmware.setValue(firmware);
    setPower.setValue(power);
    setThreshold.setValue(threshold);
    setRange.setValue(range);
    // Replaces the power and threshold just read from the server with the table values for the
    // loaded range.
    rangeValueChanged();
    setProtocol.setValue(protocol);
    setIBeaconUUID.setValue(iBeaconUUID);
    setIBeaconMajor.setValue(iBeaconMajor);
    setIBeaconMinor.setValue(iBeaconMinor);
    setIBeaconAllocation.setValue(iBeaconAllocation);
    setIBeaconPingDuration.setValue(iBeaconPingDuration);
    setIBeaconPingInterval.setValue(iBeaconPingInterval);
    setAdvertisingMode.setValue(advertisingMode);
    setAdvertiseWindowEnabled.setValue(advertiseWindowEnabled);
    setAdminWindowEnabled.setValue(adminWindowEnabled);
    setMACPrefix.setValue(macPrefix);
    setMACMask.setValue(macMask);
    setEddystoneUID.setValue(eddystoneUID);
    setEddystoneURL.setValue(eddystoneURL);

    // Only the displayed text becomes "n/a"; the stored value stays empty.
    if (setIBeaconUUID.getValue().length() == 0) {
      setIBeaconUUID.setDisplayValue("n/a");
    }
    if (setEddystoneUID.getValue().length() == 0) {
      setEddystoneUID.setDisplayValue("n/a");
    }
    if (setEddystoneURL.getValue().length() == 0) {
      setEddystoneURL.setDisplayValue("n/a");
    }

    // Range is skipped here because it gets its own listener below, which calls the shared one and
    // then recomputes power and threshold.
    for (BeaconSetting setting : mConfigChildren) {
      if (setting.getSetting() != BeaconSetting.Setting.RANGE) {
        setting.setChangeListener(configChildOnChange);
      }
    }
    setRange.setChangeListener(new BeaconSetting.SettingChangeListener() {
      @Override
      public void onChange(BeaconSetting setting) {
        configChildOnChange.onChange(setting);
        rangeValueChanged();
      }
    });

    // Choosing a named configuration copies its stored values into every child except power and
    // threshold; choosing Custom changes nothing.
    setConfig.setChangeListener(new BeaconSetting.SettingChangeListener() {
      @Override
      public void onChange(BeaconSetting setting) {
        if (mSetConfig.getValue().equals(CONFIG_NAME_CUSTOM)) {
          return;
        }

        int index = mSetConfig.getValues().indexOfValue(mSetConfig.getValue());
        Config.BeaconConfiguration bc = _configsForModel.get(index);
        JSONObject beaconConfigValues = bc.getObject("values");

        for (BeaconSetting child : mConfigChildren) {
          // Power and threshold follow the range, so rangeValueChanged sets them after the loop
          // instead.
          if (child.getSetting() != BeaconSetting.Setting.POWER && child.getSetting() != BeaconSetting.Setting.THRESHOLD) {
            // Reads the child's property name from the configuration's "values" object.
            String configValue = beaconConfigValues.optString(child.getProperty());
            if (configValue != null) {
              child.setValue(configValue, false);
            } else if (child.getValues() != null) {
              child.setValue(child.getValues().getDefaultValue(), false);
            }
          }
        }
        // Runs after the loop so it sees the range value just copied from the configuration.
        rangeValueChanged();
      }
    });
  }

  /**
   * The range, power and threshold tables are filled in one loop in initValues with the same keys
   * and order, so the index of the current range selects the matching power and threshold. For
   * example, with range keys 1, 2 and 3, range "2" is at index 1 and picks the power and threshold
   * stored at index 1.
   */
  private void rangeValueChanged() {
    int index = mSetRange.getValues().indexOfValue(mSetRange.getValue());
    //default to value at zero index
    if (index == -1) {
      index = 0;
    }
    String powerValueForIndex = mSetPower.getValues().valueAtIndex(index);
    String thresholdValueForIndex = mSetThreshold.getValues().valueAtIndex(index);
    mSetPower.setValue(powerValueForIndex, false);
    mSetThreshold.setValue(thresholdValueForIndex, false);
  }

  /**
   * Passes no fallback, so a missing property gives the empty string.
   */
  private String valueForSetting(BeaconSetting setting, JSONObject config) {
    return valueForSetting(setting, config, null);
  }

  /**
   * optString returns an empty string for a missing key; a non-empty fallback replaces only an
   * empty result.
   */
  private String valueForSetting(BeaconSetting setting, JSONObject config, String usingFallback) {
    String value = config.optString(setting.getProperty());
    if (usingFallback != null && usingFallback.length() != 0 && value.length() == 0) {
      value = usingFallback;
    }
    return value;
  }

  /**
   * Set to true by reloadSettings.
   */
  public void setModified(boolean modified) {
    mModified = modified;
  }

  public boolean isModified() {
    return mModified;
  }

  /**
   * Everything in this block is built only when _protocolValues is null; later calls return at
   * once, whatever model they pass.
   */
  private static void initValues(String _model) {
    if (_protocolValues == null) {
      _configsForModel = new ArrayList<>(20);
      _configNameValues = new SettingValues();
      // Keeps only configurations whose "model" equals this model; each adds its identifier as the
      // value and its name as the label.
      List<Config.BeaconConfiguration> configs = BMManager.shared().getBeaconConfigs();
      for (Config.BeaconConfiguration bc : configs) {
        if (bc.getString("model").equals(_model)) {
          _configNameValues.addValue(bc.getIdentifier(), bc.getName());
          _configsForModel.add(bc);
        }
      }
      _configNameValues.addValue(CONFIG_NAME_CUSTOM, CONFIG_NAME_CUSTOM);
      _configNameValues.setDefaultValue(CONFIG_NAME_CUSTOM);

      // The model entry must have an "attributes" object, and every attribute read below except
      // the two ping attributes is used without a null check.
      JSONObject configForModel = (JSONObject) BMManager.shared().getConfigModels().get(_model);
      JSONObject configAttributes = configForModel.optJSONObject("attributes");
      JSONObject protocolsAttribute = configAttributes.optJSONObject("broadcast_protocol");
      _protocolValues = valuesForAttribute(protocolsAttribute, Sort.VALUE);

      Map<String, Object> protocolValues = attributeValuesToMap(protocolsAttribute);
      // Labels are compared in lower case, and both the hyphen and space forms are accepted, so
      // "Eddystone UID" and "eddystone-uid" both set _protocolValueEddyUID.
      for (Map.Entry<String, Object> entry : protocolValues.entrySet()) {
        String label = ((String) entry.getValue()).toLowerCase();
        if (label.equals("securecast")) {
          _protocolValueSecureCast = entry.getKey();
        } else if (label.equals("ibeacon")) {
          _protocolValueIBeacon = entry.getKey();
        } else if (label.equals("eddystone-uid") || label.equals("eddystone uid")) {
          _protocolValueEddyUID = entry.getKey();
        } else if (label.equals("eddystone-url") || label.equals("eddystone url")) {
          _protocolValueEddyURL = entry.getKey();
        }
      }

      _firmwareVersionValues = valuesForAttribute(configAttributes.optJSONObject("firmware_version"), Sort.VALUE);
      _iBeaconAllocationValues = valuesForAttribute(configAttributes.optJSONObject("ibeacon_allocation_scheme"), Sort.VALUE);
      _advertisingModeValues = valuesForAttribute(configAttributes.optJSONObject("advertise_mode"), Sort.VALUE);

      _broadcastRangeValues = new SettingValues();
      _broadcastPowerValues = new SettingValues();
      _thresholdValues = new SettingValues();
      JSONObject broadcastRange = configAttributes.optJSONObject("broadcast_range");
      Map<String, Object> brValues = attributeValuesToMap(broadcastRange);
      // Range keys are parsed and sorted as integers, so "10" comes after "9"; a non-integer key
      // throws NumberFormatException.
      List<Integer> brKeys = new ArrayList<>(20);
      for (String key : brValues.keySet()) {
        brKeys.add(Integer.parseInt(key));
      }
      Collections.sort(brKeys, new Comparator<Integer>() {
        @Override
        public int compare(Integer s1, Integer s2) {
          return s1.compareTo(s2);
        }
      });
      for (Integer key : brKeys) {
        String keyIndex = key.toString();
        // Each range entry is an object that holds the label, power and threshold for that range
        // key.
        JSONObject brEntry = (JSONObject) brValues.get(keyIndex);
        String rangeLabel = brEntry.optString("label");
        String rangePower = brEntry.optString("power");
        String rangeThreshold = brEntry.optString("threshold");
        _broadcastRangeValues.addValue(keyIndex, rangeLabel);
        _broadcastPowerValues.addValue(keyIndex, rangePower);
        // An empty threshold, or the text "null" that optString gives for a JSON null, is shown as
        // "n/a".
        rangeThreshold = (rangeThreshold == null || rangeThreshold.length() == 0) || rangeThreshold.equals("null") ? "n/a" : rangeThreshold;
        _thresholdValues.addValue(keyIndex, rangeThreshold);
      }
      _broadcastRangeValues.setDefaultValue(broadcastRange.optString("default_value"));

      _booleanValues = new SettingValues();
      _booleanValues.addValue(BOOLEAN_VALUE_TRUE, BOOLEAN_LABEL_TRUE);
      _booleanValues.addValue(BOOLEAN_VALUE_FALSE, BOOLEAN_LABEL_FALSE);
      _booleanValues.setDefaultValue(BOOLEAN_VALUE_FALSE);

      // Major and minor are limited to 0–32767 with default "0"; ping duration has the same limits
      // but takes its default from the model only when that attribute exists.
      _iBeaconMajorValues = new SettingValues();
      _iBeaconMajorValues.setMinNumberValue(0);
      _iBeaconMajorValues.setMaxNumberValue(32767);
      _iBeaconMajorValues.setDefaultValue("0");
      _iBeaconMinorValues = new SettingValues();
      _iBeaconMinorValues.setMinNumberValue(0);
      _iBeaconMinorValues.setMaxNumberValue(32767);
      _iBeaconMinorValues.setDefaultValue("0");
      _iBeaconPingDurationValues = new SettingValues();
      _iBeaconPingDurationValues.setMinNumberValue(0);
      _iBeaconPingDurationValues.setMaxNumberValue(32767);
      JSONObject iBeaconPingDuration = configAttributes.optJSONObject("ibeacon_ping_duration");
      if (iBeaconPingDuration != null) {
        _iBeaconPingDurationValues.setDefaultValue(iBeaconPingDuration.optString("default_value"));
      }
      _iBeaconPingIntervalValues = new SettingValues();
      _iBeaconPingIntervalValues.setMinNumberValue(0);
      // Ping interval has no upper limit below Integer.MAX_VALUE, and its default also comes from
      // the model only when the attribute exists.
      _iBeaconPingIntervalValues.setMaxNumberValue(Integer.MAX_VALUE);
      JSONObject iBeaconPingInterval = configAttributes.optJSONObject("ibeacon_ping_interval");
      if (iBeaconPingInterval != null) {
        _iBeaconPingIntervalValues.setDefaultValue(iBeaconPingInterval.optString("default_value"));
      }
    }
  }

  /**
   * VALUE is the only member, so the unsorted branch of valuesForAttribute is reached only when
   * null is passed.
   */
  private enum Sort {
    VALUE
  }

  /**
   * Sorting compares keys as strings, so "10" comes before "9"; the unsorted branch follows
   * HashMap order, which has no fixed order.
   */
  private static SettingValues valuesForAttribute(JSONObject attribute, Sort sort) {
    SettingValues values = new SettingValues();
    if (sort == Sort.VALUE) {
      Map<String, Object> attributeValues = attributeValuesToMap(attribute);
      List<String> sortedKeys = new ArrayList<>(attributeValues.keySet());
      Collections.sort(sortedKeys, new Comparator<String>() {
        @Override
        public int compare(String s1, String s2) {
          return s1.compareTo(s2);
        }
      });
      for (String key : sortedKeys) {
        values.addValue(key, (String) attributeValues.get(key));
      }
    } else {
      Map<String, Object> attributeValues = attributeValuesToMap(attribute);
      for (Map.Entry<String, Object> entry : attributeValues.entrySet()) {
        values.addValue(entry.getKey(), (String) entry.getValue());
      }
    }
    // Sets the table default from the attribute's "default_value".
    if (attribute.optString("default_value") != null) {
      values.setDefaultValue(attribute.optString("default_value"));
    }
    return values;
  }

  /**
   * Copies the attribute's "values" object into a map of raw values, which can be label strings or
   * nested objects as for broadcast_range; the attribute must have a "values" object.
   */
  private static Map<String, Object> attributeValuesToMap(JSONObject attribute) {
    JSONObject attributeValues = attribute.optJSONObject("values");
    Map<String, Object> map = new HashMap<>(attributeValues.length());
    Iterator<String> it = attributeValues.keys();
    while (it.hasNext()) {
      String key = it.next();
      map.put(key, attributeValues.opt(key));
    }
    return map;
  }

  /**
   * Each gate is checked in turn until one fails, so a setting in several lists is shown only if
   * it passes all of them. For example, ping duration is in both the firmware-20 and iBeacon
   * lists, so with firmware 22 and a non-iBeacon protocol it is hidden. The firmware value must
   * parse as an integer.
   */
  public List<BeaconSetting> settingsForEditable(boolean editable) {
    String fwVersion = mSetFirmware.getValue();
    String protocol = mSetProtocol.getValue();
    boolean fw20Selected = Integer.parseInt(fwVersion) >= 20;
    boolean iBeaconSelected = protocol.equals(_protocolValueIBeacon);
    boolean eddyUIDSelected = protocol.equals(_protocolValueEddyUID);
    boolean eddyURLSelected = protocol.equals(_protocolValueEddyURL);

    List<BeaconSetting> enabledSettings = new ArrayList<>(mSettingsAll.size());
    for (BeaconSetting setting : mSettingsAll) {
      boolean fw20Only = mSettingsFW20.contains(setting);
      boolean iBeaconOnly = mSettingsIBeacon.contains(setting);
      boolean eddyUIDOnly = mSettingsEddyUID.contains(setting);
      boolean eddyURLOnly = mSettingsEddyURL.contains(setting);
      boolean settingEnabled = true;
      if (fw20Only && !fw20Selected) {
        settingEnabled = false;
      } else if (iBeaconOnly && !iBeaconSelected) {
        settingEnabled = false;
      } else if (eddyUIDOnly && !eddyUIDSelected) {
        settingEnabled = false;
      } else if (eddyURLOnly && !eddyURLSelected) {
        settingEnabled = false;
      }
      if (settingEnabled) {
        enabledSettings.add(setting);
      }
    }
    return enabledSettings;
  }

  /**
   * Sends config_id only for a named configuration. Power and threshold are never sent, and the
   * iBeacon UUID, major, minor and allocation are sent only when the protocol is iBeacon; ping
   * duration and interval are not in that check, so they are always sent. An exception stops the
   * loop and returns only the keys put so far.
   */
  public JSONObject configValuesForSave() {
    JSONObject configValues = new JSONObject();
    try {
      if (!mSetConfig.getValue().equals(CONFIG_NAME_CUSTOM)) {
        configValues.put("config_id", mSetConfig.getValue());
      }
      boolean isIBeacon = mSetProtocol.getValue().equals(_protocolValueIBeacon);
      for (BeaconSetting setting : mConfigChildren) {
        BeaconSetting.Setting kind = setting.getSetting();
        if (kind == BeaconSetting.Setting.POWER || kind == BeaconSetting.Setting.THRESHOLD) {
          continue;
        }
        boolean isIBeaconSetting = kind == BeaconSetting.Setting.IBEACON_UUID
            || kind == BeaconSetting.Setting.IBEACON_MAJOR
            || kind == BeaconSetting.Setting.IBEACON_MINOR
            || kind == BeaconSetting.Setting.IBEACON_ALLOCATION;
        if (!isIBeacon && isIBeaconSetting) {
          continue;
        }
        configValues.put(setting.getProperty(), setting.getValue());
      }
    } catch (Exception e) {
    }

    return configValues;
  }

  /**
   * Also called from outside to refresh status, battery and last detected without rebuilding the
   * other settings.
   */
  public void reloadReadOnlySettings() {
    Config.Beacon consoleBeacon = mAdvancedBeacon.getBeacons().getConsole();
    String status = BMManager.shared().beaconNeedsConfigUpdate(consoleBeacon) ? STATUS_NEEDS_UPDATE : "Placed";
    String lastDetected = consoleBeacon.getString("date_last_seen");
    if (lastDetected == null || lastDetected.length() == 0) {
      lastDetected = "Unknown";
    } else {
      try {
        // The date is parsed in the default time zone; any parse error falls back to "Unknown", as
        // a missing value does.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = sf.parse(lastDetected);
        double secsDiff = (System.currentTimeMillis() - date.getTime()) / 1000.0;
        lastDetected = BMManager.timeAgoStringForSeconds(secsDiff);
      } catch (Exception e) {
        lastDetected = "Unknown";
      }
    }
    String battery = mAdvancedBeacon.getBeacons().getBatteryPercent();
    if (battery != null && battery.length() != 0) {
      // A battery value of "85" is shown as "85%".
      battery = String.format("%s%%", battery);
    } else {
      battery = "Unknown";
    }

    mSetBattery.setValue(battery);
    mSetStatus.setValue(status);
    mSetLastDetected.setValue(lastDetected);
  }

  /**
   * Builds new settings, lists and listeners from the current server state, but leaves the static
   * tables as they are; the instance is then marked modified.
   */
  public void reloadSettings() {
    load();
    setModified(true);
  }
}
